/*
 * Shows the current sync entity's checks as a searchable list. The list can be filtered to the
 * nearest entries or to corrections, and sorted by distance or address. buildList turns each check
 * into a row map in allRows, keeping only rows that match the lowercased search text.
 * calcDistances fills in the distance fields from a location, and reapplySortOrder copies the
 * chosen subset of allRows, in the chosen order, into rows, which is the list the SimpleAdapter
 * displays. Location updates feed calcDistances while the activity is resumed, a 60-second handler
 * task rebuilds everything, and spinner choices are saved as preferences and restored on creation.
 */
package com.meltanex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.meltanex.entities.CheckEntity;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CheckListActivity extends BaseListActivity {
	/**
	 * Cast to SimpleAdapter in refreshAdapter and built over rows, so rows must be changed in
	 * place and never replaced by a new list.
	 */
	private ListAdapter adapter = null;
	/**
	 * Rows currently displayed, a filtered and sorted subset of allRows; each map holds label,
	 * indicatorTitle, distance, meters, id, locnumber and pagenumber.
	 */
	private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
	/**
	 * Every check matching the search text, in entity order; each filter and sort pass starts from
	 * this list.
	 */
	private ArrayList<Hashtable<String, String>> allRows = new ArrayList<Hashtable<String, String>>();
	/**
	 * Number of checks in the sync entity before any search or filter, shown as the second count
	 * in the title.
	 */
	private int totalCount = 0;

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * Set on the first GPS fix; after that, fixes from other providers no longer replace the
	 * stored location. onResume resets it.
	 */
	private boolean wasGPS = false;
	/**
	 * Lowercased search text; an empty value lists every check.
	 */
	private String currentFilter = "";

	private Spinner sortOrderSpinner;
	private Spinner filterModeSpinner;

	/**
	 * Indexed by the sort spinner position, so its order must match R.array.sort_order_options;
	 * these strings are what the preference stores.
	 */
	private static final String[] SORT_ORDER_VALUES = { "default", "distance", "address" };
	/**
	 * Indexed by the filter spinner position in the same way, against R.array.filter_mode_options.
	 */
	private static final String[] FILTER_MODE_VALUES = { "all", "nearest", "corrections" };

	// Periodic sort refresh every 60 seconds
	private Handler sortTimer = new Handler();
	/**
	 * Reposts itself after each run; onDestroy removes it.
	 */
	private Runnable sortTimerTask = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.listactivity);

		// Runs before the adapter and spinners exist, so its nested reapplySortOrder returns early
		// and rows stays empty until a later pass, such as the one in onResume.
		buildList();
		adapter = new SimpleAdapter(this, rows, R.layout.checklistitem, new String[] { "label", "indicatorTitle", "distance", "locnumber", "pagenumber" }, new int[] { R.id.taskLabel, R.id.taskIndicatorTitle,
			R.id.taskDistance, R.id.locNumber, R.id.pageNumber });
		this.setListAdapter(adapter);
		refreshAdapter();

		EditText et = (EditText) findViewById(R.id.searchTextField);
		// Each text change rebuilds the whole list through searchTextChanged.
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchTextChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The two keys name where this screen's sort and filter choices are stored.
		setupSortControls("listSortOrder_checks", "listFilterMode_checks");

		// Periodic list refresh
		sortTimerTask = new Runnable() {

			@Override
			public void run() {
				refreshList(false);
				sortTimer.postDelayed(this, 60000);
			}
		};
		sortTimer.postDelayed(sortTimerTask, 60000);
	}

	/**
	 * Binds the spinners to their option arrays and restores each saved choice by finding its
	 * stored string in the matching values array. Selecting an option saves it and refreshes the
	 * list, scrolled to the top.
	 */
	private void setupSortControls(final String sortOrderPref, final String filterModePref) {
		View filterControls = findViewById(R.id.filterControlsBlock);
		filterControls.setVisibility(View.VISIBLE);

		sortOrderSpinner = (Spinner) findViewById(R.id.sortOrderSpinner);
		filterModeSpinner = (Spinner) findViewById(R.id.filterModeSpinner);

		ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this, R.array.sort_order_options, android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortOrderSpinner.setAdapter(sortAdapter);

		ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this, R.array.filter_mode_options, android.R.layout.simple_spinner_item);
		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterModeSpinner.setAdapter(filterAdapter);

		// Restore saved preferences
		String savedSort = ZASToolkit.getStringProperty(this, sortOrderPref);
		// A saved value that is missing or not in SORT_ORDER_VALUES leaves position 0, "default".
		int sortIndex = 0;

		for (int i = 0; i < SORT_ORDER_VALUES.length; i++) {
			if (SORT_ORDER_VALUES[i].equals(savedSort))
				sortIndex = i;
		}

		sortOrderSpinner.setSelection(sortIndex);

		String savedFilter = ZASToolkit.getStringProperty(this, filterModePref);
		int filterIndex = 0;

		for (int i = 0; i < FILTER_MODE_VALUES.length; i++) {
			if (FILTER_MODE_VALUES[i].equals(savedFilter))
				filterIndex = i;
		}

		filterModeSpinner.setSelection(filterIndex);

		sortOrderSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				ZASToolkit.setStringProperty(CheckListActivity.this, sortOrderPref, SORT_ORDER_VALUES[position]);
				refreshList(true);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		filterModeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				ZASToolkit.setStringProperty(CheckListActivity.this, filterModePref, FILTER_MODE_VALUES[position]);
				refreshList(true);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		// Forces a rebuild and re-sort even when neither option has changed.
		View forceSortBtn = findViewById(R.id.forceSortButton);
		forceSortBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshList(true);
			}
		});
	}

	/**
	 * Rebuilds allRows from the sync entity, then recomputes distances if a last known location
	 * exists, then re-filters and re-sorts. The timer passes false to keep the scroll position.
	 */
	private void refreshList(boolean scrollToTop) {
		buildList();
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());
		reapplySortOrder(scrollToTop);
	}

	/**
	 * Rebuilds rows from allRows by applying the filter mode and then the sort mode. It notifies
	 * the adapter only if the displayed id sequence changed or scrollToTop is set. Position 0 of
	 * either spinner leaves allRows unfiltered and in entity order.
	 */
	public void reapplySortOrder(boolean scrollToTop) {
		if (sortOrderSpinner == null || filterModeSpinner == null)
			return;

		// Id order before the change, compared afterwards to skip adapter refreshes when nothing
		// moved.
		ArrayList<String> oldIds = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++)
			oldIds.add(rows.get(i).get("id"));

		List<Hashtable<String, String>> filtered = new ArrayList<Hashtable<String, String>>(allRows);
		int filterMode = filterModeSpinner.getSelectedItemPosition();

		if (filterMode == 1) {
			// Kept when the setting is missing or not a number; Integer.parseInt throws
			// NumberFormatException for null as well.
			int nearestCount = 1;
			try {
				nearestCount = Integer.parseInt(ZASToolkit.getStringProperty(this, "settings_nearestCount"));
			} catch (NumberFormatException e) {
			}

			// The nearest rows are picked from a distance-sorted copy, but the result keeps
			// allRows order so the sort mode still applies. For example, with count 2 and meters
			// 300, 50, 900, the rows at 300 and 50 remain in that order.
			List<Hashtable<String, String>> sortedByDist = new ArrayList<Hashtable<String, String>>(allRows);
			sortByDistance(sortedByDist);

			java.util.HashSet<String> nearestIds = new java.util.HashSet<String>();
			for (int i = 0; i < nearestCount && i < sortedByDist.size(); i++)
				nearestIds.add(sortedByDist.get(i).get("id"));

			filtered = new ArrayList<Hashtable<String, String>>();
			for (int i = 0; i < allRows.size(); i++) {
				if (nearestIds.contains(allRows.get(i).get("id")))
					filtered.add(allRows.get(i));
			}
		} else if (filterMode == 2) {
			filtered = new ArrayList<Hashtable<String, String>>();
			for (int i = 0; i < allRows.size(); i++) {
				// Corrections mode keeps rows whose labelRed value is present and not blank.
				String labelRed = allRows.get(i).get("labelRed");
				if (labelRed != null && !labelRed.trim().equals(""))
					filtered.add(allRows.get(i));
			}
		}

		int sortMode = sortOrderSpinner.getSelectedItemPosition();
		if (sortMode == 1)
			sortByDistance(filtered);
		else if (sortMode == 2)
			sortByAddress(filtered);

		// Mutates the list the adapter holds rather than assigning a new one.
		rows.clear();
		rows.addAll(filtered);

		ArrayList<String> newIds = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++)
			newIds.add(rows.get(i).get("id"));

		updateTitle();

		// An unchanged order skips the refresh, so a change only in text, such as new distances,
		// needs the caller to refresh, as calcDistances does.
		if (scrollToTop || !oldIds.equals(newIds))
			refreshAdapter();
		if (scrollToTop)
			this.getListView().setSelection(0);
	}

	/**
	 * For example, 4 rows shown out of 12 checks gives the check_list title followed by " (4 z
	 * 12)".
	 */
	private void updateTitle() {
		this.setTitle(getString(R.string.check_list) + " (" + rows.size() + " z " + totalCount + ")");
	}

	/**
	 * Ascending by the meters field, parsed as a number after any decimal comma becomes a point;
	 * rows still at "-1", with no distance yet, come first.
	 */
	private void sortByDistance(List<Hashtable<String, String>> list) {
		Collections.sort(list, new Comparator<Hashtable<String, String>>() {

			@Override
			public int compare(Hashtable<String, String> lhs, Hashtable<String, String> rhs) {
				if (lhs.get("meters").equals(getString(R.string.calculating)))
					return 0;

				return Double.compare(Double.parseDouble(lhs.get("meters").replace(",", ".")), Double.parseDouble(rhs.get("meters").replace(",", ".")));
			}
		});
	}

	/**
	 * Case-insensitive order of the address stored as indicatorTitle.
	 */
	private void sortByAddress(List<Hashtable<String, String>> list) {
		Collections.sort(list, new Comparator<Hashtable<String, String>>() {

			@Override
			public int compare(Hashtable<String, String> lhs, Hashtable<String, String> rhs) {

				return lhs.get("indicatorTitle").compareToIgnoreCase(rhs.get("indicatorTitle"));
			}
		});
	}

	/**
	 * Recreates every row from the current sync entity's checks, so earlier distances are lost
	 * until calcDistances runs again. It closes the activity when there is no sync entity. It ends
	 * with reapplySortOrder, which moves the result into rows.
	 */
	public void buildList() {
		allRows.clear();

		if (ZASState.getInstance(this).getCurrentSyncEntity() == null) {
			finish();
			return;
		}

		Vector<CheckEntity> checks = ZASState.getInstance(this).getCurrentSyncEntity().getChecks();
		totalCount = checks.size();

		for (int i = 0; i < checks.size(); i++) {
			Hashtable<String, String> row = new Hashtable<String, String>();
			row.put("label", checks.get(i).getNowy_mot());
			row.put("indicatorTitle", checks.get(i).getAdres());
			// Placeholder text shown until calcDistances replaces it; meters "-1" marks the same
			// state for sorting.
			row.put("distance", getString(R.string.calculating));
			row.put("meters", "-1");
			row.put("id", checks.get(i).getId_nosnika());
			row.put("locnumber", checks.get(i).getNr_lokal());
			row.put("pagenumber", checks.get(i).getStrona());

			if (currentFilter.trim().equals("")) {
				allRows.add(row);
			} else {
				// Name, address and "nr/page" are lowercased to match the lowercased filter.
				String searchString = (checks.get(i).getNowy_mot() + " " + checks.get(i).getAdres() + " " + checks.get(i).getNr_lokal()
					+ "/" + checks.get(i).getStrona()).toLowerCase();

				// Substring match on the combined text; for example, filter "12/3" matches a check
				// with nr 12 on page 3.
				if (searchString.contains(currentFilter))
					allRows.add(row);
			}
		}

		reapplySortOrder(false);
	}

	/**
	 * Creates the manager and listener on first use and registers the listener with every
	 * provider, asking for all updates with no time or distance threshold. Without permission it
	 * returns after creating the listener. Later calls then register nothing until
	 * removeLocationListeners clears the listener, as onPause does.
	 */
	public void startLocationTracking() {
		if (locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (locationListener == null) {
			locationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {

					// A GPS fix always becomes the stored location; a fix from another provider is
					// stored only while no GPS fix has arrived since the last onResume.
					if (!location.getProvider().equals(LocationManager.GPS_PROVIDER) && !wasGPS)
						ZASState.getInstance(CheckListActivity.this).setLastKnownLocation(location);

					if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						ZASState.getInstance(CheckListActivity.this).setLastKnownLocation(location);
						wasGPS = true;
					}

					// Runs for every fix but uses the stored location, which may be an earlier GPS
					// fix rather than this one.
					calcDistances(ZASState.getInstance(CheckListActivity.this).getLastKnownLocation());
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};

			// Listeners are attached only once location permission is granted
			if (!ZASToolkit.hasLocationPermission(this))
				return;

			Iterator<String> it = locationManager.getAllProviders().iterator();

			while (it.hasNext()) {
				String provider = it.next();

				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	/**
	 * Nulls both fields so the next startLocationTracking builds and registers a fresh listener.
	 */
	public void removeLocationListeners() {
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);

		locationListener = null;
		locationManager = null;
	}

	public void onDestroy() {
		removeLocationListeners();
		// Stops the periodic refresh from firing once the activity is destroyed.
		sortTimer.removeCallbacks(sortTimerTask);
		super.onDestroy();
	}

	/**
	 * Does nothing without a current sync entity; a gps_xy value without a numeric part on each
	 * side of ":" throws.
	 */
	public void calcDistances(Location location) {
		if (ZASState.getInstance(this).getCurrentSyncEntity() == null) return;
		// Walks the entity's checks rather than allRows; checks hidden by the search have no row
		// and are skipped at findRowByID.
		Vector<CheckEntity> checks = ZASState.getInstance(this).getCurrentSyncEntity().getChecks();

		for (int i = 0; i < checks.size(); i++) {
			String gpsEntity = checks.get(i).getGps_xy();
			// Stored as "longitude:latitude"
			String[] entityCoords = gpsEntity.split(":");
			String entityID = checks.get(i).getId_nosnika();

			double entityLong = Double.parseDouble(entityCoords[0]);
			double entityLat = Double.parseDouble(entityCoords[1]);

			float results[] = new float[1];
			// The stored order is longitude then latitude, so the values are passed to
			// distanceBetween latitude first.
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), entityLat, entityLong, results);

			float rawDistance = results[0];
			// Truncates to two decimals; for example, 523.456 gives 523.45. This value feeds the
			// distance sort.
			float meters = ((int) (rawDistance * 100)) / (float) 100;
			float distance = meters;
			String unit = "m";

			// Above 1000 m the label switches to km with two truncated decimals: 1234.567 m gives
			// "1.23km" while meters stays 1234.56. Exactly 1000 stays in metres.
			if (Float.compare(rawDistance, 1000) > 0) {
				distance = ((int) (rawDistance / 10.0f)) / (float) 100;

				unit = "km";
			}

			Hashtable<String, String> row = findRowByID(allRows, entityID);

			if (row != null) {
				row.put("distance", Float.toString(distance) + unit);
				row.put("meters", Float.toString(meters));
			}
		}
		// Re-filters and re-sorts now that distances are known.
		reapplySortOrder(false);
		// The sort notifies only when the order changed; the new distances are shown either way.
		refreshAdapter();
	}

	/**
	 * Linear search by the id key; returns null when no row matches. Every row must carry an id.
	 */
	public Hashtable<String, String> findRowByID(ArrayList<Hashtable<String, String>> rows, String id) {
		for (int i = 0; i < rows.size(); i++) {
			Hashtable<String, String> currentRow = rows.get(i);

			if (currentRow.get("id").equals(id))
				return currentRow;
		}
		return null;
	}

	/**
	 * Click handler for the clear button; empties the search box and rebuilds the list for an
	 * empty filter.
	 */
	public void clearButtonClicked(View v) {
		EditText et = (EditText) findViewById(R.id.searchTextField);
		et.setText("");
		searchTextChanged();
	}

	/**
	 * Stores the text lowercased so it compares with the lowercased search strings in buildList,
	 * then rebuilds the rows and distances.
	 */
	public void searchTextChanged() {
		currentFilter = ((EditText) findViewById(R.id.searchTextField)).getText().toString().toLowerCase();
		buildList();
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());
		refreshAdapter();
	}

	/**
	 * Tells the list that the rows already bound to the adapter have changed.
	 */
	public void refreshAdapter() {
		((SimpleAdapter) adapter).notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int selection, long id) {

	}

	@Override
	protected void onResume() {
		// Lets fixes from other providers update the location again until GPS reports after this
		// resume.
		wasGPS = false;

		startLocationTracking();

		((EditText) findViewById(R.id.searchTextField)).setText("");
		findViewById(R.id.searchTextField).setEnabled(true);
		findViewById(R.id.clearButton).setEnabled(true);

		currentFilter = "";
		buildList();
		refreshAdapter();

		// Fills in distances right away from the stored location instead of waiting for a new fix.
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops location updates while the screen is in the background; onResume registers them
		// again.
		removeLocationListeners();
		super.onPause();
	}
}
