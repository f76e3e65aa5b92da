/*
 * Lists the posters of the current sync entity held by ZASState, filtered by a search text and by
 * a checkbox that hides collected posters, and leads to PosterActivity. buildList refills the
 * shared rows list read by the SimpleAdapter, and refreshAdapter redraws it. A barcode scan passes
 * through onActivityResult, isCodeValid and getNumCode to onCodeScanned, which writes the number
 * into the search field. One matching row then opens that poster, and no match opens
 * PosterActivity in not-found mode. Posters already collected need confirmation in a dialog before
 * opening.
 */
package com.meltanex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.meltanex.entities.PosterEntity;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PosterListActivity extends BaseListActivity {
        
	private ListAdapter adapter = null;
	/**
	 * This same instance is handed to the SimpleAdapter, so buildList must clear and refill it
	 * rather than replace it.
	 */
	private ArrayList<Hashtable<String,String>> rows = new ArrayList<Hashtable<String,String>>();
	
	private String currentFilter = "";
	
	/**
	 * Holds the last confirmation dialog shown, so that onResume can dismiss it when the user
	 * comes back.
	 */
	private AlertDialog currentAlertDialog = null;
	
	private CheckBox checkBox = null;
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.postersactivity);                
        
        checkBox = (CheckBox)findViewById(R.id.checkBox);
	    boolean hideCollected = ZASToolkit.getBooleanProperty(PosterListActivity.this, "bezOdebranych");
	    checkBox.setChecked(hideCollected);
	    // The listener is attached after setChecked, so restoring the saved value does not rebuild
	    // while adapter is still null.
	    checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				buildList();
				refreshAdapter();	
				ZASToolkit.setBooleanProperty(PosterListActivity.this, "bezOdebranych", checked);
			}
	    });
        
        buildList();
        adapter = new SimpleAdapter(this, rows, R.layout.tasklistitem, 
		new String[] {"label", "labelRed", "labelGreen", "labelBlue", "indicatorTitle", "distance", "locnumber", "pagenumber"},
		new int[] {R.id.taskLabel, R.id.taskLabelRed, R.id.taskLabelGreen, R.id.taskLabelBlue, R.id.taskIndicatorTitle, R.id.taskDistance, R.id.locNumber, R.id.pageNumber});
        setListAdapter(adapter);
        refreshAdapter();
                
        //bind the text query field: on change
        final EditText search = (EditText)findViewById(R.id.searchTextField);
        search.addTextChangedListener(new TextWatcher() {
            
            public void afterTextChanged(Editable s) {
            } 
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchTextChanged();				
			}            
        });
                                			
    }
    
    public void buildList() {
    	
    	boolean hideCollected = checkBox.isChecked();
    	
    	
    	rows.clear();
    	
    	// Without a sync entity, rows stays empty and the activity closes.
    	if (ZASState.getInstance(PosterListActivity.this).getCurrentSyncEntity() == null) {
    		this.finish();
    		return;
    	}
    	
    	Vector<PosterEntity> posters = ZASState.getInstance(PosterListActivity.this).getCurrentSyncEntity().getPosters();
    	// A null getIlosc_odeb counts as not collected. Such posters are never hidden by the
    	// checkbox and keep their plain label.
    	for (int k=0;k<posters.size();++k) {
    		
    		// with the checkbox set, only posters not yet collected are listed
    		if (hideCollected == true && posters.get(k).getIlosc_odeb() != null &&
    			Integer.parseInt(posters.get(k).getIlosc_odeb()) != 0) continue;

    		String label = posters.get(k).getNowy_motyw();
        	String labelR = "";
        	String labelG = "";
        	String labelB = "";
        	String idf = posters.get(k).getMobile_id();
        	String status = posters.get(k).getIlosc();
        	// Joins getRezerwa and getIlosc_odeb with a fixed text; string concatenation shows
        	// "null" when getIlosc_odeb is null.
        	String page = posters.get(k).getRezerwa() + " odebrane: "+posters.get(k).getIlosc_odeb();
        	
        	// Collected posters show getNowy_motyw in the green label and leave the plain label
        	// empty. For example, getIlosc_odeb "2" gives a green row, while "0" or null gives a
        	// plain one.
        	if (posters.get(k).getIlosc_odeb() != null && Integer.parseInt(posters.get(k).getIlosc_odeb()) > 0) {
        		labelG = label;
        		label = "";
        	}
        	
        	Hashtable<String,String> next = new Hashtable<String,String>();
        	next.put("label", label);
        	String idn = posters.get(k).getOpis();
        	next.put("indicatorTitle", idn);
        	next.put("distance", "");
        	next.put("meters", "-1");
        	// The row id is getMobile_id, which onListItemClick uses to map the row back to its
        	// PosterEntity.
        	next.put("id", idf);
        	next.put("locnumber", status);
        	next.put("pagenumber", page);
        	next.put("labelRed", labelR);
        	next.put("labelGreen", labelG);
        	next.put("labelBlue", labelB);        	
        	
        	if (currentFilter.trim().equals(""))
        		rows.add(next);
        	else {
        		String combined = idn.toLowerCase()+" "+posters.get(k).getNowy_motyw().toLowerCase()+" ";
        		String motywID = posters.get(k).getMotyw_id();
        		// Besides the substring test, a row also matches when getMotyw_id equals the
        		// filter exactly. A scanned "1234_..." sets the filter to "1234", which selects
        		// the poster with getMotyw_id "1234" and also any whose text contains 1234.
        		if (combined.contains(currentFilter) || motywID.equals(currentFilter))
        			rows.add(next);
        	}
    	}       	
    }

    public void onDestroy() {
    	super.onDestroy();
    }
    
    public Hashtable<String,String> findRowByID(ArrayList<Hashtable<String,String>> rows, String id) {
    	for (int i=0;i<rows.size();++i) {
    		if (rows.get(i).get("id").equals(id)) return rows.get(i);
    	}
    	return null;
    }
      
    public void clearButtonClicked(View view) {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
        search.setText("");
        searchTextChanged();
    }
    
    /**
     * Without camera permission this only requests it and returns, so scanning starts on a later
     * tap once permission is granted.
     */
    public void scanButtonClicked(View view) {
        if (!ZASToolkit.hasCameraPermission(PosterListActivity.this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

    	IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }  
    
    public void searchTextChanged() {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
    	
    	String filter = search.getText().toString().toLowerCase();
    	currentFilter = filter;
    	
    	buildList();
    	refreshAdapter();
    }
    
    public void showAll() {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
    	  
    	search.setText("");
    	findViewById(R.id.searchTextField).setEnabled(true);
    	findViewById(R.id.clearButton).setEnabled(true);
    	currentFilter = "";
    	
    	buildList();
    	refreshAdapter();
    }
    
    public void refreshAdapter() {
    	((SimpleAdapter)adapter).notifyDataSetChanged();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Closes a confirmation dialog left open from before the user moved away, since the list
    	// it belongs to is rebuilt below.
    	if (currentAlertDialog != null) {
    		currentAlertDialog.dismiss();
    	}
    	buildList();
        refreshAdapter();
    }
    
    protected void onPause() {
    	super.onPause();
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Rows carry only strings, so the clicked row is matched back to its PosterEntity by
    	// mobile_id. When nothing matches, the click does nothing.
    	Vector<PosterEntity> pe = ZASState.getInstance(PosterListActivity.this).getCurrentSyncEntity().getPosters();
    	Hashtable<String,String> p = rows.get(position);
    	PosterEntity res = null;
    	for (int i=0;i<pe.size();++i) {
    		if (pe.get(i).getMobile_id().equals(p.get("id"))) {
    			res = pe.get(i);
    			break;
    		}
    	}
    	
    	if (res == null)
    		return; 
    	    	
    	// A poster with a positive getIlosc_odeb was already confirmed, so the user must agree in
    	// a dialog first.
    	if (res.getIlosc_odeb() != null && Integer.parseInt(res.getIlosc_odeb())>0) {
    		showConfirmDialog(this, res);
    	}
    	else selectItem(res);
    }
    
    /**
     * Passes the poster's fields to PosterActivity in found-scanned mode. A getMobile_id of "0"
     * shows a toast instead of opening; otherwise the search is cleared first, so the full list is
     * shown on return.
     */
    public void selectItem(PosterEntity res) {
    	String label = res.getNowy_motyw();
    	String id = res.getMobile_id();
    	String idr = res.getTyp_spr_id();
    	String ide = res.getOpis();
    	String image = res.getZdjecie();
    	String uwagi = res.getUwagi();
    	
    	Intent tti = new Intent(PosterListActivity.this, PosterActivity.class);
    	tti.putExtra("mode", PosterActivity.MODE_FOUND_SCANNED);
    	tti.putExtra("motyw_id", res.getMotyw_id());
    	tti.putExtra("nowy_motyw", label);
    	tti.putExtra("mobile_id", id);
    	tti.putExtra("typ_spr_id", idr);
    	tti.putExtra("opis", ide);
    	tti.putExtra("zdjecie", image);
    	tti.putExtra("uwagi", uwagi);
    	if (id.equals("0")) {
    		Toast.makeText(PosterListActivity.this, "Obiekt w trakcie synchronizacji...\nBrak możliwości edycji", Toast.LENGTH_SHORT).show();
    	}    	
		else {
			clearButtonClicked(null);   
			startActivity(tti);
		}
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    	// parseActivityResult returns null for results that did not come from the scanner, so
    	// those are ignored. Null contents, as on a cancelled scan, get the same error toast as an
    	// unreadable code.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    	
    	if (scanResult != null) {
    		String contents = scanResult.getContents();
    		if (contents != null) {    				
    			if (isCodeValid(contents)) {
    				int codeNum = getNumCode(contents);
    				onCodeScanned(codeNum, contents);
    			}
    			else {
    				Toast toast = Toast.makeText(PosterListActivity.this, "Błąd odczytu kodu", Toast.LENGTH_SHORT);
    				toast.show();
    			}
    		}
    		else {
    			Toast toast = Toast.makeText(PosterListActivity.this, "Błąd odczytu kodu", Toast.LENGTH_SHORT);
    			toast.show();
    		}
    	}
    }
    
    /**
     * Accepts a code only if it contains an underscore and the part before the first underscore
     * parses as an int. "42_Foo" and "42_" pass, "abc_1" fails, and "_5" fails because that part
     * is empty.
     */
    public boolean isCodeValid(String code) {
    	if (!code.contains("_")) return false;
    	
    	String[] arr = code.split("_");
    	
    	try {
    		Integer.parseInt(arr[0]);
    	}
    	catch (Exception ex) {
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Assumes isCodeValid has already accepted code; otherwise parseInt throws.
     */
    public int getNumCode(String code) {
    	String[] arr = code.split("_");    	
    	return Integer.parseInt(arr[0]);
    }
    
    /**
     * Setting the search text filters rows to the scanned number before rows.size is checked. One
     * row is opened as if tapped. No rows opens not-found mode with the number as motyw_id and the
     * rest as opis, so "1234_Sale" gives "1234" and "Sale". With several rows, the filtered list
     * is left for the user to choose from.
     */
    public void onCodeScanned(int codeNum, String code) {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
        search.setText(""+codeNum);
        searchTextChanged();
        
        if (rows.size() == 1) {
        	onListItemClick(null, null, 0, 0);  
        }
        else 
        if (rows.size() == 0) {        	
        	String opis = code.replace(codeNum+"_", "");        	
        	String id = ""+codeNum;
        	Intent tti = new Intent(PosterListActivity.this, PosterActivity.class);
	    	tti.putExtra("mode", PosterActivity.MODE_NOT_FOUND_SCANNED);
	    	tti.putExtra("motyw_id", id);
	    	tti.putExtra("opis", opis);
	    	tti.putExtra("zdjecie", "");
	    	clearButtonClicked(null);
	    	startActivity(tti);
        }
    }
    
    /**
     * Opens PosterActivity in add-new mode with no poster data.
     */
    public void addButtonClicked(View view) {
    	Intent tti = new Intent(PosterListActivity.this, PosterActivity.class);
    	tti.putExtra("mode", PosterActivity.MODE_ADD_NEW);
    	startActivity(tti);
    }
    
    /**
     * The dialog cannot be cancelled with back. The positive button continues to selectItem and
     * the negative one just closes it.
     */
    public void showConfirmDialog(Context context, PosterEntity res) {    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(PosterListActivity.this);
    	builder.setMessage("Plakat był już potwierdzany. Chcesz kontynuować?").setCancelable(false)
    	.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.dismiss();
    			selectItem(res);
    		}
    	})
    	.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();        	                
    		}
    	});
    	AlertDialog alert = builder.create();
    	
		currentAlertDialog = alert;
		
		alert.show();
    }
    
    private static final int REQUEST_CAMERA_PERMISSION = 200;
}
