/*
 * Shows the repairs of the current sync entity as a list. buildList turns each repair into a
 * Hashtable row in allRows, keeping only rows that match the search text. reapplySortOrder then
 * filters and sorts allRows into rows, which backs the SimpleAdapter, using the two spinners whose
 * choices are saved as string properties. Location updates from every provider reach
 * calcDistances, which writes distance and meters into the shared row objects and sorts the list
 * again. A handler calls refreshList every minute until onDestroy. Search text, NFC intent extras
 * and nearby location or billboard callbacks narrow the list through currentFilter.
 */
package com.meltanex;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanex.entities.RepairEntity;
import com.meltanex.tools.ZASToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class RepairListActivity extends NearByActivity implements AdapterView.OnItemLongClickListener {
	/**
	 * Spinner position i is read as entry i here, both when a choice is saved and when a saved
	 * value is restored; reapplySortOrder acts on positions 1 and 2.
	 */
	private static final String[] SORT_ORDER_VALUES  = { "default", "distance", "address" };
	private static final String[] FILTER_MODE_VALUES = { "all", "nearest", "corrections" };

	private Spinner sortOrderSpinner;
	private Spinner filterModeSpinner;

	/**
	 * Built over the rows list object itself, so rows must only be changed in place
	 * (clear/addAll), never reassigned.
	 */
	private ListAdapter  adapter = null;
	private ArrayList<Hashtable<String, String>> rows = new ArrayList();
	/**
	 * calcDistances writes distances into these same Hashtable objects, so rows sees the new
	 * values without a rebuild.
	 */
	private ArrayList<Hashtable<String, String>> allRows = new ArrayList();	//lista wszystkich wierszy - do sortowania

	/**
	 * Number of repairs loaded before the text filter; shown as the second number in the title.
	 */
	private int totalCount = 0;

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * While true, search and searchTextChanged return at once, and each new beacon location
	 * narrows the list to nearby beacon locations.
	 */
	private boolean isBeaconsShowing = false;

	/**
	 * Once a gps fix has arrived, fixes from other providers no longer replace the stored
	 * location; onResume resets it.
	 */
	private boolean wasGPS = false;

	/**
	 * Lowercased search text; blank means every row is kept.
	 */
	private String currentFilter = "";

	/**
	 * When set, buildList puts getNr_ewid() and a slash in front of the shown address.
	 */
	private boolean addEvidNumber = false;

	private Handler handler = new Handler();
	private Handler sortTimer = new Handler();
	private Runnable sortTimerTask = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity);

		addEvidNumber = ZASToolkit.getBooleanProperty(this, "settings_addEvidNumber");

		// The spinners do not exist yet, so the reapplySortOrder call at the end of buildList
		// returns at once and rows stays empty until a later rebuild.
		buildList(null); //this sets labels and indicator titles
		
		// Keys left out of this mapping (meters, id, addressSortKey, strona) are not shown but are
		// used for sorting, lookup and matching.
		this.setListAdapter(adapter = new SimpleAdapter (this,
								rows,
								R.layout.tasklistitem,
								new String[] {"label",
										"labelRed",
										"labelGreen",
										"labelBlue",
										"indicatorTitle",
										"distance",
										"locnumber",
										"pagenumber"},
								new int[] {R.id.taskLabel,
										R.id.taskLabelRed,
										R.id.taskLabelGreen,
										R.id.taskLabelBlue,
										R.id.taskIndicatorTitle,
										R.id.taskDistance,
										R.id.locNumber,
										R.id.pageNumber}
		));

		refreshAdapter();

		((EditText)findViewById (R.id.searchTextField)).addTextChangedListener (
				new TextWatcher() {
					public void afterTextChanged (Editable s) {}
					public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each keystroke rebuilds the rows and recalculates distances.
						searchTextChanged();
					}
				}
		);

		getListView().setOnItemLongClickListener(this);
		
		// kontrolki sortowania
		setupSortControls("listSortOrder_repairs", "listFilterMode_repairs");
		
		// Uruchom timer automatycznego odświeżania listy co minutę.
		sortTimerTask = new Runnable() {
			@Override
			public void run() {
				refreshList (false);
				// Posting itself again makes the task repeat every 60000 ms. With false, the list
				// only refreshes when the order of ids changes, and the scroll position is kept.
				sortTimer.postDelayed (this, 60000);
			}
		};
		// The first run comes one minute after creation; onDestroy removes the task.
		sortTimer.postDelayed (sortTimerTask, 60000);
	}

	/**
	 * Shows the sort and filter block, fills both spinners from array resources and selects the
	 * saved values. Each change saves its value string under the given key and rebuilds the list,
	 * scrolling to the top.
	 */
	private void setupSortControls (final String sortPrefKey, final String filterPrefKey) {
		findViewById (R.id.filterControlsBlock).setVisibility (View.VISIBLE);

		sortOrderSpinner  = (Spinner) findViewById (R.id.sortOrderSpinner);
		filterModeSpinner = (Spinner) findViewById (R.id.filterModeSpinner);

		// spinner: sort order
		ArrayAdapter<CharSequence> sortOrderAdapter = ArrayAdapter.createFromResource (
				this, R.array.sort_order_options, android.R.layout.simple_spinner_item
		);
		sortOrderAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		sortOrderSpinner.setAdapter (sortOrderAdapter);

		// spinner: filter mode
		ArrayAdapter<CharSequence> filterModeAdapter = ArrayAdapter.createFromResource (
				this, R.array.filter_mode_options, android.R.layout.simple_spinner_item
		);
		filterModeAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		filterModeSpinner.setAdapter (filterModeAdapter);

		// przywróć zapamiętane ustawienia
		String savedSort = ZASToolkit.getStringProperty (this, sortPrefKey);
		// A missing or unknown saved value falls back to index 0; a saved "address" gives sortIdx
		// 2.
		int sortIdx = 0;
		for (int i = 0; i < SORT_ORDER_VALUES.length; i++)
			if (SORT_ORDER_VALUES[i].equals (savedSort)) { sortIdx = i; break; }
		sortOrderSpinner.setSelection (sortIdx);

		String savedFilter = ZASToolkit.getStringProperty (this, filterPrefKey);
		int filterIdx = 0;
		for (int i = 0; i < FILTER_MODE_VALUES.length; i++)
			if (FILTER_MODE_VALUES[i].equals (savedFilter)) { filterIdx = i; break; }
		filterModeSpinner.setSelection (filterIdx);

		// listenery
		sortOrderSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int pos, long id) {
				ZASToolkit.setStringProperty (RepairListActivity.this, sortPrefKey, SORT_ORDER_VALUES[pos]);
				refreshList (true);
			}
			@Override public void onNothingSelected (AdapterView<?> parent) {}
		});

		filterModeSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int pos, long id) {
				ZASToolkit.setStringProperty (RepairListActivity.this, filterPrefKey, FILTER_MODE_VALUES[pos]);
				refreshList (true);
			}
			@Override public void onNothingSelected (AdapterView<?> parent) {}
		});

		findViewById (R.id.forceSortButton).setOnClickListener (new View.OnClickListener() {
			@Override public void onClick (View v) { refreshList (true); }
		});
	}

	/**
	 * Rebuilds allRows and recalculates distances if a location is known. buildList and
	 * calcDistances each already call reapplySortOrder(false); this last call passes scrollToTop
	 * so the adapter is notified and the list jumps to the top.
	 */
	private void refreshList (boolean scrollToTop) {
		buildList (null);
		if (ZASState.getInstance (this).getLastKnownLocation() != null)
			calcDistances (ZASState.getInstance (this).getLastKnownLocation());
		reapplySortOrder (scrollToTop);
	}

	// przebudowuje rows i notyfikuje adapter, respektuje sort order i filter mode
	public void reapplySortOrder (boolean forceRebuild) {
		// Returns when called before setupSortControls, as happens from the first buildList in
		// onCreate.
		if (sortOrderSpinner == null || filterModeSpinner == null) return;


		// The id order before and after is compared to decide whether the adapter must be
		// notified.
		ArrayList<String> idsBefore = new ArrayList<>();
		for(int i=0; i<rows.size(); i++)
			idsBefore.add(rows.get(i).get("id"));

		// buduj listę do sortowania/filtrowania od nowa z allRows
		ArrayList<Hashtable<String, String>> workList;

		int filterPos = filterModeSpinner.getSelectedItemPosition();
		// "nearest": n comes from settings_nearestCount and stays 1 if that value is not a number.
		// Rows whose meters are still "-1" sort before measured ones. With n=2 and meters A=500,
		// B=20, C=90, B and C are kept, shown in allRows order.
		if (filterPos == 1) {
			// tylko N najbliższych (N z ustawień, wybierane po odległości)
			int n = 1;
			try { n = Integer.parseInt (ZASToolkit.getStringProperty (this, "settings_nearestCount")); }
			catch (NumberFormatException e) {}

			// znajdź ID N najbliższych wierszy po odległości (nie po sortowaniu wyświetlania)
			ArrayList<Hashtable<String, String>> tmpForDist = new ArrayList<>(allRows);
			sortByDistance(tmpForDist);

			HashSet<String> nearestIds = new HashSet<>();
			for (int i = 0; i < n && i < tmpForDist.size(); i++)
				nearestIds.add(tmpForDist.get(i).get("id"));

			// filtruj allRows - zachowaj kolejność oryginału
			workList = new ArrayList<>();
			for (int i = 0; i < allRows.size(); i++)
				if (nearestIds.contains(allRows.get(i).get("id")))
					workList.add(allRows.get(i));

		} else if (filterPos == 2) {
			// "corrections": buildList sets labelRed only for rating symbol "OD", so only those
			// rows are kept.
			workList = new ArrayList<>();
			for (int i = 0; i < allRows.size(); i++)
				if (!allRows.get(i).get("labelRed").trim().equals(""))
					workList.add(allRows.get(i));
		} else {
			workList = new ArrayList<>(allRows);
		}

		// zastosuj sortowanie wyświetlania
		int sortPos = sortOrderSpinner.getSelectedItemPosition();
		if (sortPos == 1) {
			sortByDistance (workList);
		} else if (sortPos == 2) {
			sortByAddress (workList);
		}
		// sortPos == 0: domyślne - allRows w kolejności ładowania

		rows.clear();
		rows.addAll (workList);

		ArrayList<String> idsAfter = new ArrayList<>();
		for(int i=0; i<rows.size(); i++)
			idsAfter.add(rows.get(i).get("id"));

		updateTitle();

		// Only a change in the id sequence, or a forced rebuild, notifies the adapter; new
		// distance text alone is pushed by calcDistances.
		if (forceRebuild || !idsBefore.equals(idsAfter)) {
			refreshAdapter();
		}

		if (forceRebuild)
			getListView().setSelection (0);
	}

	private void updateTitle() {
		// For 5 shown rows out of 12 repairs, the title ends in " (5 z 12)".
		setTitle (getString (R.string.repair_list) + " (" + rows.size() + " z " + totalCount + ")");
	}

	// sortuj listę po rosnącej odległości
	private void sortByDistance (List<Hashtable<String,String>> list) {
		Collections.sort (list, new Comparator<Hashtable<String,String>>() {
			@Override
			public int compare (Hashtable<String,String> a, Hashtable<String,String> b) {
				if (a.get("meters").equals (getString (R.string.calculating))) return 0;
				return Double.compare (Double.parseDouble (a.get("meters").replace(",",".")),
									   Double.parseDouble (b.get("meters").replace(",",".")));
			}
		});
	}

	// sortuj listę alfabetycznie wg adresu
	private void sortByAddress (List<Hashtable<String,String>> list) {
		Collections.sort (list, new Comparator<Hashtable<String,String>>() {
			@Override
			public int compare (Hashtable<String,String> a, Hashtable<String,String> b) {
				return a.get("addressSortKey").compareToIgnoreCase (b.get("addressSortKey"));
			}
		});
	}

	/**
	 * A null argument loads all repairs; otherwise only repairs for the given beacon location ids
	 * are loaded. Without a current sync entity the activity finishes. The method ends by calling
	 * reapplySortOrder(false).
	 */
	public void buildList (Vector<String> filterBeaconLocationIds) {
		this.allRows.clear();

		if (ZASState.getInstance(this).getCurrentSyncEntity() == null) {
			this.finish();
			return;
		}

		Vector<RepairEntity> repairs = null;

		if (filterBeaconLocationIds == null) {
			repairs = ZASState.getInstance (this).getCurrentSyncEntity().getRepairs();
		} else {
			repairs = ZASState.getInstance (this).getCurrentSyncEntity().getRepairsByLocationIds (filterBeaconLocationIds);
		}

		this.totalCount = repairs.size();

		for (int i = 0; i < repairs.size(); i++) {
			Hashtable<String, String> row = new Hashtable();
			row.put ("label", repairs.get(i).getOcena_kontroli() + "\n" + repairs.get(i).getNowy_motyw());

			String address = repairs.get(i).getAdres() + ", " + repairs.get(i).getMiejsc();
			if (addEvidNumber)
				address = repairs.get(i).getNr_ewid() + "/" + address;
			row.put ("indicatorTitle", address);
			row.put ("addressSortKey", repairs.get(i).getAdres());
			// Until calcDistances runs, the distance shows the "calculating" text and meters holds
			// "-1".
			row.put ("distance", this.getString (R.string.calculating));
			row.put ("meters", "-1");
			row.put ("id", repairs.get(i).getNaprawa_id());
			row.put ("locnumber", repairs.get(i).getNr_lokal());
			row.put ("pagenumber", repairs.get(i).getStrona()+"  "+repairs.get(i).getData_kontroli());
			row.put ("strona", repairs.get(i).getStrona());
			// The coloured labels start empty so that they are never null; reapplySortOrder trims
			// labelRed and onItemLongClick joins all three.
			row.put ("labelRed","");
			row.put ("labelGreen","");
			row.put ("labelBlue","");
			
			String symb_oceny = repairs.get(i).getSymb_oceny();
			String opis = repairs.get(i).getOcena_kontroli() + "\n" + repairs.get(i).getNowy_motyw();
			// The rating symbol moves the description into one coloured label and empties the
			// plain label; other symbols keep the plain label.
			if (symb_oceny.equals("OD")) {
				row.put ("labelRed",opis);
				row.put ("label","");
			} else if (symb_oceny.equals("SL")) {
				row.put ("labelGreen",opis);
				row.put ("label","");
			} else if (symb_oceny.equals("US")) {
				row.put ("labelBlue",opis);
				row.put ("label","");
			}
			
			if (currentFilter.trim().equals ("")) {
				this.allRows.add (row);
			} else {
				// The rating, address, local number and dates are lowercased to match the lowercased
				// filter.
				String filterableString = (repairs.get(i).getOcena_kontroli() + " " + address + " " + 
										  repairs.get(i).getNr_lokal() + " " + repairs.get(i).getData_kontroli() + "/" + repairs.get(i).getData_naprawy()).toLowerCase();
				// currentFilter is already lowercased by its callers. A filter such as "12"
				// matches a local number, an address or a date that contains it; the address
				// includes the evidence prefix when addEvidNumber is set.
				if (filterableString.contains (currentFilter)) {
					this.allRows.add (row);
				}
			}
		}

		reapplySortOrder (false);
	}

	/**
	 * Creates the manager and listener only when they are null, then asks every provider for
	 * updates with no minimum time or distance. Without permission it returns after creating the
	 * listener, so no updates are registered until removeLocationListeners clears the listener and
	 * a later call runs again.
	 */
	public void startLocationTracking() {
		if (locationManager == null)
			locationManager = (LocationManager)getSystemService (Context.LOCATION_SERVICE);
		if (locationListener == null) {
			locationListener = new LocationListener() {
				public void onLocationChanged (Location l) {
					// Every GPS fix is stored as the last known location; a fix from another
					// provider only until a GPS fix has arrived (wasGPS).
					if (!l.getProvider().equals ("gps") && !wasGPS) {
						ZASState.getInstance (RepairListActivity.this).setLastKnownLocation (l);
					}
					if (l.getProvider().equals ("gps")) {
						ZASState.getInstance (RepairListActivity.this).setLastKnownLocation (l);
						wasGPS = true;
					}
					((TextView) RepairListActivity.this.findViewById (R.id.gpsStatusLabel)).setText (ZASToolkit.formatGpsStatusLabel (RepairListActivity.this, l.getAccuracy()));

					// Distances use the stored last-known location, which can be an earlier gps
					// fix rather than l.
					calcDistances (ZASState.getInstance (RepairListActivity.this).getLastKnownLocation());
				}
				public void onProviderDisabled (String s) {}
				public void onProviderEnabled (String s) {}
				public void onStatusChanged (String s, int i, Bundle u) {}
			};

			if (!ZASToolkit.hasLocationPermission(this)) return;
			List<String> providers = locationManager.getAllProviders();
			for (String provider : providers)
				locationManager.requestLocationUpdates (provider, 0, 0, locationListener);
		}
	}
	
	public void removeLocationListeners() {
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates (locationListener);
		// Both are cleared so that the next startLocationTracking registers again.
		locationManager = null;
		locationListener = null;
	}

	@Override
	public void onDestroy() {
		removeLocationListeners();
		// Stops the one-minute refresh so it does not run after the activity is gone.
		sortTimer.removeCallbacks(sortTimerTask);
		super.onDestroy();
	}


	/** Przelicza odległości do napraw i zapisuje je (distance, meters) w pierwszym wierszu allRows o danym id. */
	public void calcDistances (Location location) {
		if (ZASState.getInstance (this).getCurrentSyncEntity() == null) return;
		Hashtable<String, String> row = null;
		Vector<RepairEntity> repairs = ZASState.getInstance (this).getCurrentSyncEntity().getRepairs();
		// Loops over every repair, not only the filtered ones; repairs with no row in allRows are
		// skipped.
		for (int i = 0; i < repairs.size(); i++) {
			String geolocation = repairs.get(i).getGps_xy();
			String[] xy = geolocation.split(":");
			String id = repairs.get(i).getNaprawa_id();
			// getGps_xy() holds "longitude:latitude", split on the colon.
			double longitude = Double.parseDouble(xy[0]);
			double latitude = Double.parseDouble(xy[1]);
			float[] results = new float[1];
			Location.distanceBetween (location.getLatitude(), location.getLongitude(), latitude, longitude, results);

			// odległość w metrach z dokładnością do dwóch miejsc po przecinku
			float rounded = (int)(results[0] * 100) / 100.0F;
			float shownDistance = rounded;
			
			String measure = "m";
			if (Float.compare(results[0], 1000) > 0) {
				shownDistance = (int)(results[0] / 10) / 100.0F;
				measure = "km";
			}

			row = findRowByID (this.allRows, id);
			if (row != null) {
				String distance = Float.toString(shownDistance) + measure;
				String meters = Float.toString(rounded);
				row.put ("distance", distance);
				row.put ("meters", meters);
			}
		}
		// Re-sorts by the new distances, then always notifies the adapter because the distance
		// text has changed even if the order has not.
		reapplySortOrder (false);
		// reapplySortOrder notyfikuje tylko przy zmianie kolejności; nowe odległości pokazujemy zawsze
		refreshAdapter();
	}

	
	/**
	 * Linear search that returns the first row with an equal id, or null.
	 */
	public Hashtable<String,String> findRowByID (ArrayList <Hashtable<String,String>> arr, String id) {
		for (int i = 0; i < arr.size(); i++) {
			if (arr.get(i).get("id").equals (id)) {
				return arr.get(i);
			}
		}
		return null;
	}


	public void clearButtonClicked (View sender) {
		((EditText)findViewById (R.id.searchTextField)).setText ("");
		// setText fires the watcher only when the text changes; this call also covers a field that
		// was already empty.
		searchTextChanged();
	}
	
	public void narrowDownToNearbyBeaconLocations() {
		// Runs later on the handler's thread, then reloads only the repairs at the beacon
		// locations returned by getBeaconLocations().
		handler.post (new Runnable() {
			public void run() {
				Vector<String> beaconLocationIds = RepairListActivity.this.getBeaconLocations();

				RepairListActivity.this.buildList (beaconLocationIds);
				refreshAdapter();
			}
		});
	}
	
	public void searchTextChanged() {
		if (isBeaconsShowing) return;

		currentFilter = ((EditText)findViewById (R.id.searchTextField)).getText().toString().toLowerCase();
		buildList (null);
		if (ZASState.getInstance (this).getLastKnownLocation() != null) calcDistances (ZASState.getInstance (this).getLastKnownLocation());
		refreshAdapter();
	}

	
	public void refreshAdapter() {
		((SimpleAdapter)adapter).notifyDataSetChanged();
	}


	/**
	 * Reloads settings and location tracking and resets the search on each resume, so returning
	 * from a detail screen shows the full list.
	 */
	protected void onResume() {
		addEvidNumber = ZASToolkit.getBooleanProperty(this, "settings_addEvidNumber");

		wasGPS = false;
		startLocationTracking();
		((EditText)findViewById(R.id.searchTextField)).setText("");
		findViewById(R.id.searchTextField).setEnabled(true);
		findViewById(R.id.clearButton).setEnabled(true);
		currentFilter = "";
		buildList (null);
		refreshAdapter();
		if (ZASState.getInstance (this).getLastKnownLocation() != null) calcDistances (ZASState.getInstance (RepairListActivity.this).getLastKnownLocation());
		
		String addrToQuery = getIntent().getStringExtra("NFCQueryLocation");
		String sideToQuery = getIntent().getStringExtra("NFCQuerySide");
		// The extras are removed so that a later resume does not run the same NFC query again.
		getIntent().removeExtra("NFCQueryLocation");
		getIntent().removeExtra("NFCQuerySide");
		// With a side, goToLoc opens the matching repair; without one, the list is only filtered.
		if (addrToQuery != null) {
			if (sideToQuery == null)
				search(addrToQuery);
			else
				goToLoc(addrToQuery, sideToQuery);
		}
		
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		this.removeLocationListeners();
		super.onPause();
	}	
	
	
	/** lista naciśnięcie+przytrzymanie */
	public boolean onItemLongClick (AdapterView<?> adapterview, View view, int position, long id) {
		// position indexes rows, the list that is shown after filtering and sorting.
		String label = rows.get (position).get ("label");
		// Rows with a rating symbol hold the description in their one coloured label.
		if (label.equals ("")) label = rows.get(position).get ("labelRed") + rows.get(position).get ("labelGreen") + rows.get(position).get ("labelBlue");
		// Commas and slashes in the address become line breaks, so "7/Main 1, Town" shows on three
		// lines.
		String jobInfo = rows.get(position).get ("indicatorTitle").replaceAll (",", "<br>").replaceAll("/","<br>");
		
		Toast toast = Toast.makeText (this,
			Html.fromHtml ("<big><font color=\"#e9d424\"><b>" + label + "</b></font>"
			+ "<br/>" + jobInfo + "</big>"),
			Toast.LENGTH_LONG
		);
		toast.setGravity (Gravity.CENTER, 0, 0);
		
		// Toast Custom layout
		View toastLayout = getLayoutInflater().inflate (
			R.layout.toast,
			(ViewGroup) findViewById (R.id.toast_layout_root)
		);
		TextView toastTextView = (TextView) toastLayout.findViewById (R.id.text);
		toastTextView.setText (Html.fromHtml (
			"<big><font color=\"#000000\"><b>" + label + "</b></font>"
			+ "<br/><font color=\"#666666\">" + jobInfo + "</font></big>"
		));
		// The custom view replaces the default toast view, so the text shown is the one set on
		// toastTextView.
		toast.setView (toastLayout);
		
		toast.show();
		return true;	//potrzebne, aby zignorować pojedyncze kliknięcie
	}

	
	/**
	* Open item details window
	*/
	protected void onListItemClick (ListView list, View view, int position, long idx) {
		String id = rows.get(position).get ("id");
		Intent intent = new Intent(RepairListActivity.this, RepairActivity.class);
		// The repair id is passed under the "jobEntity" extra.
		intent.putExtra ("jobEntity", id);
		startActivity (intent);
	}

	protected void onNearbyLocationFound (String location) {
		super.onNearbyLocationFound (location);
		search (location);
	}
	protected void onNearbyBillboardFound (String number, String side) {
		super.onNearbyBillboardFound (number, side);
		goToLoc (number, side);
	}
	
	/**
	 * Filters the list by query. If no row matches, it clears the field, restores the full list
	 * and shows a short toast.
	 */
	public void search (String query) {
		if (isBeaconsShowing) return;

		EditText edittext = (EditText) findViewById (R.id.searchTextField);
		edittext.setText (query);
		currentFilter = edittext.getText().toString().toLowerCase();
		buildList (null);
		if (ZASState.getInstance (this).getLastKnownLocation() != null) calcDistances (ZASState.getInstance (this).getLastKnownLocation());
		refreshAdapter();
		if (rows.size() == 0) {
			edittext.setText ("");
			searchTextChanged();
			Toast.makeText (this, "Nie znaleziono nośnika na liście napraw!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Searches by number, then opens the first row whose local number and side match exactly,
	 * clearing the search first. If nothing matched, search has already restored the full list, so
	 * the loop checks every row.
	 */
	private void goToLoc (String number, String side) {
		search (number);
		if(rows.size()==0) 
			return;
		
		for (int i = 0; i < rows.size(); i++) {
			Hashtable<String, String> row = rows.get(i);
			Log.v ("JobListActivity",row.get("locnumber")+"/"+row.get("strona"));
			
			if (row.get("locnumber").equals (number) && row.get("strona").equals (side)) {
				String id = row.get("id");
				
				((EditText)findViewById(R.id.searchTextField)).setText("");
				searchTextChanged();
				
				Intent intent = new Intent(RepairListActivity.this, RepairActivity.class);
				intent.putExtra ("jobEntity", id);
				startActivity(intent);
				return;
			}
		}
	}

	@Override
	protected void onNewBeaconLocationFound (String location) {
		super.onNewBeaconLocationFound (location);
		
		// Only while beacon mode is on does a new beacon location narrow the list again.
		if (isBeaconsShowing) narrowDownToNearbyBeaconLocations();
	}

}
