/*
 * Base activity that collects nearby location numbers from two sources: iBeacon ranging through
 * the AltBeacon BeaconManager, and plain-text NFC tags. Beacon results flow from the range
 * notifier registered in onBeaconServiceConnect into onBeaconFound. That method resolves each
 * beacon through ZASToolkit.findBeacon, records each location number once in the devices table and
 * reports new ones through onNewBeaconLocationFound. NFC tags arrive as intents, either at
 * creation or through foreground dispatch while resumed. NdefReaderTask reads them in the
 * background, and onNFCTagRead splits the text into a location or a location plus billboard. The
 * empty protected hooks receive these results and are left for subclasses to override.
 */
package com.meltanex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.meltanex.entities.IBeacon;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class NearByActivity extends BaseListActivity implements BeaconConsumer {

	// Informacje diagnostyczne dla cyklu odkrywania beaconów
	protected static final String BEACON_LOG_PREFIX="BEACONDET: ";
	
	
	// kod żądania uprawnień do bluetooth
	protected static final int REQUEST_BEACON_PERMISSIONS = 101;
	
	// Żądanie włączenia bluetooth
	public  static final int REQUEST_ENABLE_BT = 100;
	
	// NFC
	public static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Stays null on devices without NFC hardware, so every foreground-dispatch call is guarded by
     * a null check.
     */
    private NfcAdapter mNfcAdapter;
    
	// Tag informacji w logcat
	protected final static String TAG = "NearByActivity";
	
	private BeaconManager beaconManager;
	/**
	 * Kept in a field so onDestroy can remove the same notifier instance that
	 * onBeaconServiceConnect added.
	 */
	private RangeNotifier rangeNotifier;
	
	/**
	 * All three identifiers are null, so the region matches every beacon the registered parsers
	 * can decode.
	 */
	private Region discoveryRegion = new Region("AMSiBeacons", null, null, null);
	
	/**
	 * Keyed by the location number from IBeacon.getNrLokNos, so several beacons at one location
	 * count once; cleared at each ranging start.
	 */
	private Hashtable<String, IBeacon> devices = new Hashtable<String, IBeacon>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Konfiguracja NFC
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Missing NFC only shows a toast; beacon setup below still runs.
        if (mNfcAdapter == null) {
        	Toast.makeText(this, "Brak NFC!!!", Toast.LENGTH_LONG).show();
        	// no NFC - aplikacja powinna kontynuować działanie, ale bez
        	// możliwości obsługi
        } else { // Jest NFC, sprawdzić, czy włączone
        	if (!mNfcAdapter.isEnabled()) {
        		/*
        		 * Uwaga:
        		 * Użytkownik może włączyć NFC w ustawieniach
        		 */
        		Toast.makeText(this, "NFC Wyłączone!!!", Toast.LENGTH_SHORT).show();
        	}
        }
        
        //inicjacja Beacons
        String [] perms=ZASToolkit.getRuntimePermissionsToRequest(this);
    	// The request is asynchronous; the answer comes back in onRequestPermissionsResult, which
    	// retries ranging.
    	if(perms.length>0){
    		ActivityCompat.requestPermissions(this, perms, 
    				REQUEST_BEACON_PERMISSIONS);
    	}
    	// The iBeacon parser is added before bind so that ranging started after the service
    	// connects can decode iBeacon frames.
    	beaconManager = BeaconManager.getInstanceForApplication(this);
    	//iBeacon mode 
        beaconManager.getBeaconParsers().add(new BeaconParser().
                 setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        //inicjacja za pomocą usługi - połączone ze startDiscoveringNearbyBeacons
    	beaconManager.bind(this);
        
    	// bind returns before the service is connected; ranging is started from
    	// onBeaconServiceConnect once the connection exists.
    	Log.v(TAG, BEACON_LOG_PREFIX + "Got beacon manager");
    	//NFC
        handleIntent(getIntent());
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The notifier is removed before unbinding so no range callback reaches the destroyed
		// activity.
		beaconManager.removeRangeNotifier(rangeNotifier);
		beaconManager.unbind(this);
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // Tags caught by foreground dispatch come back here, because the pending intent targets
        // this activity with FLAG_ACTIVITY_SINGLE_TOP.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch may only be active while resumed, so it is switched off here and on
        // in onResume; beacon ranging likewise.
        if (mNfcAdapter != null)
        	stopForegroundDispatch(this, mNfcAdapter);
        stopDiscoveringNearbyBeacons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null)
        	setupForegroundDispatch(this, mNfcAdapter);
        // onBeaconServiceConnect also starts ranging, so ranging still begins if the service
        // connects after this resume.
        startDiscoveringNearbyBeacons();
    }

    public void stopDiscoveringNearbyBeacons(){
    	try {
			// A RemoteException is only printed; callers are not told that stopping failed.
			beaconManager.stopRangingBeaconsInRegion(discoveryRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

    }

    public void startDiscoveringNearbyBeacons(){
    	// Without scan permissions, nothing is cleared or started; the permission callback or a
    	// later resume calls this again.
    	if(!ZASToolkit.hasBeaconScanPermissions(this)){
    		Log.w(TAG, BEACON_LOG_PREFIX + "Missing location/bluetooth permissions, skipping beacon ranging");
    		return;
    	}
    	// Clearing here makes locations seen before a pause count as new, so they are reported
    	// again after resume.
    	devices.clear();

    	try {
			beaconManager.startRangingBeaconsInRegion(discoveryRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Grant results are not inspected here because startDiscoveringNearbyBeacons re-checks the
    	// permissions itself.
    	switch (requestCode) {
	    	case REQUEST_BEACON_PERMISSIONS: 
	    	{
	    		startDiscoveringNearbyBeacons();
	    		break;
	    	}
		}
    	
    }

    protected void onBeaconDiscoveryStarted() {
    }
    
	protected void onBeaconDiscoveryFinished() {
	}

	/**
	 * An unknown uid/major/minor is logged as DEVN. A known beacon at a location already in
	 * devices is logged as DEVV-. Only the first beacon for a location reaches
	 * onNewBeaconLocationFound; for example, two beacons that both map to location 35 trigger the
	 * hook once per ranging session.
	 */
	protected void onBeaconFound(String sn, String uid, String vmajor, String vminor) {
    	IBeacon iBeacon = ZASToolkit.findBeacon(this, uid, vmajor, vminor);
    	if(iBeacon!=null){
    		if(devices.get(iBeacon.getNrLokNos())==null){
    			devices.put(iBeacon.getNrLokNos(), iBeacon);
    			onNewBeaconLocationFound(iBeacon.getNrLokNos());
    			
    			Log.v("DEV", "DEVV+");
    		}
    		else
    			Log.v("DEV", "DEVV-");
    	}
    	else
    		Log.v("DEV", "DEVN");
    }

	protected void onNewBeaconLocationFound(String nrLok) {
		
	}

    /**
     * Returns a snapshot of the keys, so later changes to devices do not alter it; the order
     * follows Hashtable enumeration, which is unspecified.
     */
    protected Vector<String> getBeaconLocations() {
    	return new Vector<String>(Collections.list(devices.keys()));
    }

	protected void onNearbyLocationsFound(String[] nrloks) {
		
	}

	protected void onNearbyLocationFound(String nrlok) {
		
	}

	protected void onNearbyBillboardFound(String nrlok, String nazstr) {
		
	}


    /**
     * Reads the tag off the UI thread and hands the text to onNFCTagRead on the UI thread through
     * onPostExecute.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
             
            Ndef ndef = Ndef.get(tag);
            // Ndef.get returns null for tags that do not support NDEF.
            if (ndef == null) {
                // NDEF czyta tylko tekst
                return null;
            }
             
            // Uses the message cached when the tag was discovered, so no further I/O with the tag
            // happens here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
 
            NdefRecord[] records = ndefMessage.getRecords();
            // The first well-known text record that decodes wins; a record whose encoding fails is
            // logged, and the loop moves on to the next one.
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("NdefReaderTask", "Unsupported Encoding", e);
                    }
                }
            }
             
            return null;
        }
         
         /**
          * An NDEF text record payload is one status byte, then the language code, then the text.
          * For example, status byte 0x02 gives UTF-8 with a 2-byte language code, so the text
          * starts at index 3.
          */
         private String readText(NdefRecord record) throws UnsupportedEncodingException {
	        	/*
	        	 * Pobranie identyfikatora Text Encoding i Payload
	        	 * (dokumentacja/źródła Android SDK):
	        	 */
	
	        	byte[] payload = record.getPayload();
	
	        	/*
	        	 * Ustawienie TextEncoding na základě bitu 7.
	        	 */
	        	String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
	
	        	/*
	        	 * Pobranie długości kodu języka na základě bitów 0-5
	        	 */
	        	int languageCodeLength = payload[0] & 0077;

          // The offset skips the status byte plus the language code, and the length covers
          // everything after them.
          return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
       }
 
         @Override
        protected void onPostExecute(String result) {
            // A null result means no readable text record was found, and it is dropped silently.
            if (result != null) {
            	onNFCTagRead(result);
            }
        }
    }

	/**
	 * Only text of the form AMS-<location> or AMS-<location>_<billboard> is accepted; anything
	 * else shows the format toast.
	 */
	protected void onNFCTagRead(String data) {
		if(data==null)
			return;
		/*
		 * Format TAGa np. AMS-35 lub AMS-35_B7
		 * Separator - 
		 * Pierwsza część - kod firmowy AMS
		 * Druga część - NrLok lub Nrlok_BNrStr
		 */
		String [] tagParts = data.split("-");
		// The text must contain exactly one dash with text after it: "AMS-35-1" splits into three
		// parts and "AMS" into one, and both are rejected.
		if(tagParts.length!=2){
			unknownTAG();
			return;
		}
		if(!tagParts[0].equals("AMS")){
			unknownTAG();
			return;
		}
		
		/*
		 * Druga część zawiera NrLok lub NrLok_BNrStr
		 * Separator - znak podkreślenia
		 */
		String [] sub = tagParts[1].split("_");
		String nrlok = null;
		String nazstr = null;
		// "AMS-35_B7" gives location "35" and billboard "B7". "AMS-35" or "AMS-35_B_7" give no
		// billboard, so the whole second part ("35" or "35_B_7") is passed on as the location.
		if(sub.length==2){
			nrlok = sub[0];
			nazstr = sub[1];
		}
		else {
			nrlok = tagParts[1];
		}
		if(nazstr==null)
			onNearbyLocationFound(nrlok);
		else
			onNearbyBillboardFound(nrlok, nazstr);
	}

    
    /**
     * Starts a read for NDEF intents only when the MIME type is text/plain, and for tech intents
     * only when the tag lists Ndef; any other intent, such as a normal launch, does nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
             
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                 
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask().execute(tag);
                 
            } else {
                Log.d("MeltaNex", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
             
            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();
             
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask().execute(tag);
                    break;
                }
            }
        }
    }
    
    /**
     * Routes NFC NDEF text/plain discoveries to this activity while it is in the foreground.
     * FLAG_MUTABLE lets the system add the tag extras to the pending intent, and the empty tech
     * list adds no tech-based matching.
     */
    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter[] filters = new IntentFilter[1];
        String[][] techList = new String[][]{};
         
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a constant, so this exception is raised only if that constant
            // cannot be parsed.
            throw new RuntimeException("Mime type error");
        }
         
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }
    
    private void unknownTAG(){
    	Toast.makeText(this, "Zły format TAG'a, użyj: AMS-NrLok lub AMS-NrLok_Str", Toast.LENGTH_SHORT).show();
    }
    
	/**
	 * Registers the range notifier and starts ranging once the beacon service is bound; it is the
	 * counterpart of bind in onCreate.
	 */
	@Override
	public void onBeaconServiceConnect() {
	    Log.i(TAG, BEACON_LOG_PREFIX + "Service connected");
	    beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
	    	

	        @Override 
	        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.v(TAG, BEACON_LOG_PREFIX + "++++++");
	            // Beacons without a Bluetooth name or any of the three identifiers are skipped,
	            // since the code below dereferences all four.
	            for (Beacon beacon: beacons) {
	            	if(beacon==null)
	            		continue;
	            	
	            	if(beacon.getBluetoothName()==null)
	            		continue;
	            	if(beacon.getId1()==null)
	            		continue;
	            	if(beacon.getId2()==null)
	            		continue;
	            	if(beacon.getId3()==null)
	            		continue;
	            	
	            	String sn = beacon.getBluetoothName();
	            	// The uid is passed on as the UUID string, and major and minor as decimal
	            	// strings, which is the form onBeaconFound hands to ZASToolkit.findBeacon.
	            	String uid = beacon.getId1().toUuid().toString();
	            	String major = beacon.getId2().toInt()+"";
	            	String minor = beacon.getId3().toInt()+"";
	                
	                Log.v(TAG, BEACON_LOG_PREFIX + "Device: "+beacon.getBluetoothName());
	                Log.v(TAG, BEACON_LOG_PREFIX + "id0: "+beacon.getId1().toUuid().toString());
	                Log.v(TAG, BEACON_LOG_PREFIX + "id1: "+beacon.getId2().toInt());
	                Log.v(TAG, BEACON_LOG_PREFIX + "id2: "+beacon.getId3().toInt());
	            	onBeaconFound(sn, uid, major, minor);
	            }
                Log.v(TAG, BEACON_LOG_PREFIX + "------");
	        }

	    });
	    startDiscoveringNearbyBeacons();
	}
}
