/*
 * Shows the current sync entity's jobs as a list that the user can narrow by typed text, limit by
 * filter mode ("all", "nearest", "corrections") and reorder by distance or address. buildList
 * turns each job into a string Hashtable in allRows and applies the text filter. calcDistances
 * fills in distances from the last known location. reapplySortOrder then copies a filtered, sorted
 * selection of allRows into rows, which the SimpleAdapter displays. Location fixes, a 60-second
 * timer, the spinners, the search field and NFC or nearby-location callbacks all feed that rebuild
 * path. A tap opens JobActivity for the row's job id, and a long press shows the row in a toast.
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
import android.view.LayoutInflater;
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

import com.meltanex.entities.JobEntity;
import com.meltanex.tools.ZASToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class JobListActivity extends NearByActivity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Stored preference values, indexed by spinner position, so their order must match the entries
	 * of R.array.sort_order_options; reapplySortOrder treats position 1 as distance and 2 as
	 * address.
	 */
	private static final String[] SORT_ORDER_VALUES = {"default", "distance", "address"};
	/**
	 * Same position rule as above against R.array.filter_mode_options; reapplySortOrder treats
	 * position 1 as nearest-N and 2 as red-labelled rows only.
	 */
	private static final String[] FILTER_MODE_VALUES = {"all", "nearest", "corrections"};
	private Spinner sortOrderSpinner;
	private Spinner filterModeSpinner;

	/**
	 * Bound to the rows list object itself, so rows must only be changed in place (clear/addAll)
	 * and never reassigned, or the list view would keep showing the old list.
	 */
	private ListAdapter adapter = null;
	/**
	 * What the list shows, rebuilt by reapplySortOrder from allRows; it holds the very same
	 * Hashtable objects, so distance updates written into allRows appear here too.
	 */
	private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
	/**
	 * Every job row that passes the current text filter, before filter mode and sort order are
	 * applied.
	 */
	private ArrayList<Hashtable<String, String>> allRows = new ArrayList<Hashtable<String, String>>();

	/**
	 * Number of jobs fetched in buildList before text filtering, shown as the total in the title.
	 */
	private int totalCount = 0;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private boolean isBeaconsShowing = false;
	/**
	 * Set once a GPS fix has arrived, after which fixes from other providers no longer replace the
	 * stored location; onResume resets it.
	 */
	private boolean wasGPS = false;
	/**
	 * Always stored lowercased, because buildList matches it against a lowercased target.
	 */
	private String currentFilter = "";
	/**
	 * Re-read in onResume so a change made in settings shows on return.
	 */
	private boolean addEvidNumber = false;

	private Handler sortTimer = new Handler();
	private Runnable sortTimerTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// buildList runs before setupSortControls, so reapplySortOrder returns early here and rows
		// stays empty until a spinner callback or onResume rebuilds with the spinners in place.
		setContentView(R.layout.listactivity);
		addEvidNumber = ZASToolkit.getBooleanProperty(this,
				"settings_addEvidNumber");
		this.buildList(null);

		adapter = new SimpleAdapter(this, rows, R.layout.tasklistitem,
				new String[] { "label", "labelRed", "labelGreen", "labelBlue",
						"indicatorTitle", "distance", "locnumber", "pagenumber" },
				new int[] { R.id.taskLabel, R.id.taskLabelRed,
						R.id.taskLabelGreen, R.id.taskLabelBlue,
						R.id.taskIndicatorTitle, R.id.taskDistance,
						R.id.locNumber, R.id.pageNumber });
		setListAdapter(adapter);
		refreshAdapter();
		((EditText) findViewById(R.id.searchTextField))
				.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						searchTextChanged();
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
					}
				});
		getListView().setOnItemLongClickListener(this);
		setupSortControls("listSortOrder_jobs", "listFilterMode_jobs");

		// Re-arms itself every run, so distances and sort order refresh each minute until
		// onDestroy removes the callback.
		sortTimerTask = new Runnable() {
			@Override
			public void run() {
				forceRefresh(false);
				sortTimer.postDelayed(this, 60000);
			}
		};
		sortTimer.postDelayed(sortTimerTask, 60000); // 60s * 1000ms
	}

	/**
	 * Reads the saved sort and filter values; a missing or unknown value falls back to position 0.
	 * Each spinner change persists its value and forces a full rebuild.
	 */
	private void setupSortControls(final String sortPrefKey, final String filterPrefKey) {
		final View block = findViewById(R.id.filterControlsBlock);
		block.setVisibility(View.VISIBLE);
		sortOrderSpinner = (Spinner) findViewById(R.id.sortOrderSpinner);
		filterModeSpinner = (Spinner) findViewById(R.id.filterModeSpinner);

		ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this,
				R.array.sort_order_options, android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortOrderSpinner.setAdapter(sortAdapter);

		ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this,
				R.array.filter_mode_options, android.R.layout.simple_spinner_item);
		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterModeSpinner.setAdapter(filterAdapter);

		String savedSortOrder = ZASToolkit.getStringProperty(this, sortPrefKey);
		int sortIndex = 0;
		for (int i = 0; i < SORT_ORDER_VALUES.length; i++) {
			if (SORT_ORDER_VALUES[i].equals(savedSortOrder)) sortIndex = i;
		}
		sortOrderSpinner.setSelection(sortIndex);

		String savedFilterMode = ZASToolkit.getStringProperty(this, filterPrefKey);
		int filterIndex = 0;
		for (int i = 0; i < FILTER_MODE_VALUES.length; i++) {
			if (FILTER_MODE_VALUES[i].equals(savedFilterMode)) filterIndex = i;
		}
		filterModeSpinner.setSelection(filterIndex);

		sortOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				ZASToolkit.setStringProperty(JobListActivity.this, sortPrefKey, SORT_ORDER_VALUES[pos]);
				forceRefresh(true);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		filterModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				ZASToolkit.setStringProperty(JobListActivity.this, filterPrefKey, FILTER_MODE_VALUES[pos]);
				forceRefresh(true);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		findViewById(R.id.forceSortButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forceRefresh(true);
			}
		});
	}

	/**
	 * Full rebuild: fresh rows from the sync entity, distances from the last fix when one exists,
	 * then filter and sort; forceRedraw makes the adapter redraw even when the row order is
	 * unchanged.
	 */
	private void forceRefresh(boolean forceRedraw) {
		buildList(null);
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());
		reapplySortOrder(forceRedraw);
	}

	/**
	 * Derives rows from allRows by filter mode, then sort order, and notifies the adapter only
	 * when something visible may have changed.
	 */
	public void reapplySortOrder(boolean forceRedraw) {
		if (sortOrderSpinner == null || filterModeSpinner == null) return;

		// Snapshot IDs before change for change detection
		ArrayList<String> oldIds = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++)
			oldIds.add(rows.get(i).get("id"));

		// apply filter mode
		int filterMode = filterModeSpinner.getSelectedItemPosition();
		ArrayList<Hashtable<String, String>> source;
		// Nearest N works on a distance-sorted copy only to pick ids, then keeps those rows in
		// allRows order; e.g. with settings_nearestCount 3 and 10 rows, the 3 lowest "meters"
		// values survive. A non-numeric setting falls back to 1.
		if (filterMode == 1) {
			// Nearest N — use allRows to get full set, sort to find nearest
			int n = 1;
			try { n = Integer.parseInt(ZASToolkit.getStringProperty(this, "settings_nearestCount")); }
			catch (NumberFormatException e) { n = 1; }
			ArrayList<Hashtable<String, String>> sorted = new ArrayList<Hashtable<String, String>>(allRows);
			sortByDistance(sorted);
			HashSet<String> nearestIds = new HashSet<String>();
			for (int i = 0; i < n && i < sorted.size(); i++)
				nearestIds.add(sorted.get(i).get("id"));
			source = new ArrayList<Hashtable<String, String>>();
			for (int i = 0; i < allRows.size(); i++)
				if (nearestIds.contains(allRows.get(i).get("id")))
					source.add(allRows.get(i));
		} else if (filterMode == 2) {
			// corrections only — labelRed is non-empty for OD entries
			source = new ArrayList<Hashtable<String, String>>();
			// labelRed is filled only for jobs whose symb_oceny is "OD", so this keeps exactly
			// those rows.
			for (int i = 0; i < allRows.size(); i++)
				if (!allRows.get(i).get("labelRed").trim().equals(""))
					source.add(allRows.get(i));
		} else {
			source = new ArrayList<Hashtable<String, String>>(allRows);
		}

		// sort
		int sortMode = sortOrderSpinner.getSelectedItemPosition();
		// Position 0 leaves the rows in sync-entity order.
		if (sortMode == 1) {
			sortByDistance(source);
		} else if (sortMode == 2) {
			sortByAddress(source);
		}

		rows.clear();
		rows.addAll(source);

		// Compare new IDs against old snapshot
		ArrayList<String> newIds = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++)
			newIds.add(rows.get(i).get("id"));

		updateTitle();

		// Rows are the same Hashtable objects as in allRows, so a distance update that keeps the
		// same order is pushed to the adapter only with forceRedraw, which calcDistances sets.
		if (forceRedraw || !oldIds.equals(newIds)) {
			refreshAdapter();
		}
	}

	private void updateTitle() {
		// Shows visible rows against the total before text filtering, e.g. 4 shown of 20 jobs
		// gives " (4 z 20)".
		setTitle(getString(R.string.job_list) + " (" + rows.size() + " z " + totalCount + ")");
	}

	/**
	 * Sorts ascending by the "meters" string parsed as a double, with commas read as decimal
	 * points; rows with no distance yet hold "-1" and so come first.
	 */
	private void sortByDistance(List<Hashtable<String, String>> list) {
		Collections.sort(list, new Comparator<Hashtable<String, String>>() {
			@Override
			public int compare(Hashtable<String, String> a, Hashtable<String, String> b) {
				if (a.get("meters").equals(getString(R.string.calculating))) return 0;
				return Double.compare(
						Double.parseDouble(a.get("meters").replace(",", ".")),
						Double.parseDouble(b.get("meters").replace(",", ".")));
			}
		});
	}

	/**
	 * Uses the plain address rather than the displayed one, so the evid prefix never affects
	 * address order.
	 */
	private void sortByAddress(List<Hashtable<String, String>> list) {
		Collections.sort(list, new Comparator<Hashtable<String, String>>() {
			@Override
			public int compare(Hashtable<String, String> a, Hashtable<String, String> b) {
				return a.get("addressSortKey").compareToIgnoreCase(b.get("addressSortKey"));
			}
		});
	}

	/**
	 * Rebuilds allRows from the jobs, or from only the jobs whose ids are in prac_idFilter when it
	 * is given, resetting every distance to the "calculating" text; callers run calcDistances
	 * afterwards to fill them in.
	 */
	public void buildList(Vector<String> prac_idFilter) {
		allRows.clear();
		// Nothing to list without a current sync entity, so the screen closes. calcDistances then
		// returns without measuring.
		if (ZASState.getInstance(this).getCurrentSyncEntity() == null) {
			finish();
			return;
		}
		Vector<JobEntity> jobEntityVector = null;
		if (prac_idFilter == null)
			jobEntityVector = ZASState.getInstance(this).getCurrentSyncEntity()
					.getJobs();
		else {
			jobEntityVector = ZASState.getInstance(this).getCurrentSyncEntity()
					.getJobsByIds(prac_idFilter);
		}
		totalCount = jobEntityVector.size();

		for (int i = 0; i < jobEntityVector.size(); i++) {
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("label", jobEntityVector.get(i).getNowy_mot());
			String addr = jobEntityVector.get(i).getAdres();
			// addEvidNumber prefixes the displayed address with the evid number, e.g. "123/address".
			if (addEvidNumber)
				addr = jobEntityVector.get(i).getNumer_ewid() + "/" + addr;
			hash.put("indicatorTitle", addr);
			hash.put("addressSortKey", jobEntityVector.get(i).getAdres());
			hash.put("distance", getString(R.string.calculating));
			hash.put("meters", "-1");
			hash.put("id", jobEntityVector.get(i).getPraca_id());
			hash.put("locnumber", jobEntityVector.get(i).getNr_lokal());
			hash.put("pagenumber", jobEntityVector.get(i).getStrona());

			hash.put("labelRed", "");
			hash.put("labelGreen", "");
			hash.put("labelBlue", "");
			// A job's text moves from "label" into the coloured column for OD, SL or US, so each
			// row has text in at most one of the four label keys.
			String symb_oceny = jobEntityVector.get(i).getSymb_oceny();
			if (symb_oceny.equals("OD")) {
				hash.put("labelRed", jobEntityVector.get(i).getNowy_mot());
				hash.put("label", "");
			} else if (symb_oceny.equals("SL")) {
				hash.put("labelGreen", jobEntityVector.get(i).getNowy_mot());
				hash.put("label", "");
			} else if (symb_oceny.equals("US")) {
				hash.put("labelBlue", jobEntityVector.get(i).getNowy_mot());
				hash.put("label", "");
			}

			if (currentFilter.trim().equals(""))
				allRows.add(hash);
			else { // filtering
				// The whole target, "locnumber/page" included, is lowercased to match the lowercased filter.
				String filterTarget = (jobEntityVector.get(i).getNowy_mot()
						+ " " + addr
						+ " " + jobEntityVector.get(i).getNr_lokal() + "/"
						+ jobEntityVector.get(i).getStrona()).toLowerCase();
				// Plain substring match, e.g. filter "12/" matches a job with locnumber "12" on
				// any page.
				if (filterTarget.contains(currentFilter))
					allRows.add(hash);
			}
		}
		reapplySortOrder(false);
	}

	/**
	 * Creates the manager and listener only when missing and registers the listener with every
	 * provider, asking for updates with no minimum time or distance. Without location permission
	 * the listener is kept unregistered; since it is then non-null, later calls skip registration
	 * until removeLocationListeners clears it.
	 */
	public void startLocationTracking() {
		if (locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationListener == null) {
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Network or other fixes are used only until the first GPS fix; from then on
					// only GPS fixes replace the stored location.
					if (!location.getProvider().equals(
							LocationManager.GPS_PROVIDER) && !wasGPS) {
						ZASState.getInstance(JobListActivity.this)
								.setLastKnownLocation(location);
					}
					if (location.getProvider().equals(
							LocationManager.GPS_PROVIDER)) {
						ZASState.getInstance(JobListActivity.this)
								.setLastKnownLocation(location);
						wasGPS = true;
					}

					((TextView) findViewById(R.id.gpsStatusLabel))
							.setText(ZASToolkit.formatGpsStatusLabel(
									JobListActivity.this, location.getAccuracy()));

					// Distances always come from the stored location, which may be an earlier GPS
					// fix rather than this update.
					calcDistances(ZASState.getInstance(JobListActivity.this)
							.getLastKnownLocation());
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};

			// Register the listener with the Location Manager to receive
			// location updates
			if (!ZASToolkit.hasLocationPermission(this))
				return;

			List<String> providers = locationManager.getAllProviders();
			for (String provider : providers)
				locationManager.requestLocationUpdates(provider, 0, 0,
						locationListener);
		}
	}

	/**
	 * Nulls both fields so the next startLocationTracking builds and registers a fresh listener.
	 */
	public void removeLocationListeners() {
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
		locationManager = null;
		locationListener = null;
	}

	@Override
	public void onDestroy() {
		removeLocationListeners();
		sortTimer.removeCallbacks(sortTimerTask);
		super.onDestroy();
	}

	/**
	 * Computes each job's distance from loc and writes the display text and numeric meters into
	 * the matching allRows entry; jobs filtered out of allRows are skipped. Always ends with a
	 * forced redraw.
	 */
	public void calcDistances(Location loc) {
		if (ZASState.getInstance(this).getCurrentSyncEntity() == null) return;
		Vector<JobEntity> jobEntityVector = ZASState.getInstance(this)
				.getCurrentSyncEntity().getJobs();

		for (int i = 0; i < jobEntityVector.size(); i++) {
			// gps_xy is read as "x:y" with x passed as longitude and y as latitude.
			String[] gpsXY = jobEntityVector.get(i).getGps_xy().split(":");

			String id = jobEntityVector.get(i).getPraca_id();
			double locationX = Double.parseDouble(gpsXY[0]);
			double locationY = Double.parseDouble(gpsXY[1]);

			float[] dist = new float[1];
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
					locationY, locationX, dist);
			float rawMeters = dist[0];

			// Truncates to two decimals, e.g. 850.129 becomes 850.12 and shows as "850.12m".
			float meters = ((int) (rawMeters * 100)) / ((float) 100);
			String distanceText = "";
			float distanceInUnit = 0;
			// Only distances above 1000 m switch to km, truncated to two decimals: 1234.567 m
			// gives (int)123.4567 = 123, then 1.23, shown as "1.23km"; exactly 1000 stays
			// "1000.0m".
			if (Float.compare(rawMeters, 1000) > 0) {
				distanceText = "km";
				distanceInUnit = ((int) (rawMeters / 10)) / ((float) 100);
			} else {
				distanceText = "m";
				distanceInUnit = meters;
			}
			distanceText = Float.toString(distanceInUnit) + distanceText;

			Hashtable<String, String> rentry = findRowByID(allRows, id);
			if (rentry != null) {
				rentry.put("distance", distanceText);
				rentry.put("meters", Float.toString(meters));
			}
		}
		reapplySortOrder(true);
	}

	/**
	 * Linear scan returning the first row with this id, or null when none matches.
	 */
	public Hashtable<String, String> findRowByID(
			ArrayList<Hashtable<String, String>> set, String id) {
		for (int i = 0; i < set.size(); i++) {
			Hashtable<String, String> rentry = set.get(i);
			if (rentry.get("id").equals(id)) {
				return rentry;
			}
		}
		return null;
	}

	public void clearButtonClicked(View v) {
		((EditText) findViewById(R.id.searchTextField)).setText("");
		// Rebuilds the list with an empty text filter.
		searchTextChanged();
	}

	private Handler handler = new Handler();

	/**
	 * Posted to the handler so the rebuild runs on the thread that created the activity, the one
	 * allowed to touch the views, even when the beacon callback arrives elsewhere.
	 */
	public void narrowDownToNearbyBeaconLocations() {
		handler.post(new Runnable() {
			public void run() {
				Vector<String> prac_idFilter = getBeaconLocations();
				buildList(prac_idFilter);
				refreshAdapter();
			}
		});
	}

	/**
	 * Puts textSearch into the search field and rebuilds with it as the filter. When nothing
	 * matches, the field is cleared, the full list comes back and a short toast is shown.
	 */
	public void search(final String textSearch) {
		if (isBeaconsShowing)
			return;
		EditText et = (EditText) findViewById(R.id.searchTextField);
		et.setText(textSearch);
		currentFilter = et.getText().toString().toLowerCase();
		this.buildList(null);
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());
		refreshAdapter();
		if (rows.size() == 0) {
			et.setText("");
			searchTextChanged();
			Toast.makeText(this, "Nie znaleziono nośnika na liście klejeń!",
					Toast.LENGTH_SHORT).show();

		}
	}

	public void searchTextChanged() {
		if (isBeaconsShowing)
			return;
		currentFilter = ((EditText) findViewById(R.id.searchTextField))
				.getText().toString().toLowerCase();
		this.buildList(null);
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());

		refreshAdapter();

	}

	/**
	 * Needed after every change to rows, because the SimpleAdapter reads rows directly.
	 */
	public void refreshAdapter() {
		((SimpleAdapter) adapter).notifyDataSetChanged();
	}

	protected void onResume() {
		addEvidNumber = ZASToolkit.getBooleanProperty(this,
				"settings_addEvidNumber");
		// Lets non-GPS fixes update the location again until a new GPS fix arrives.
		this.wasGPS = false;
		startLocationTracking();
		((EditText) findViewById(R.id.searchTextField)).setText("");
		findViewById(R.id.searchTextField).setEnabled(true);
		findViewById(R.id.clearButton).setEnabled(true);
		currentFilter = "";
		buildList(null);
		refreshAdapter();
		if (ZASState.getInstance(this).getLastKnownLocation() != null)
			calcDistances(ZASState.getInstance(this).getLastKnownLocation());
		String textSearch = getIntent().getStringExtra("NFCQueryLocation");
		String textSide = getIntent().getStringExtra("NFCQuerySide");
		// Removing the extras makes each NFC query run once instead of again on every later
		// resume.
		getIntent().removeExtra("NFCQueryLocation");
		getIntent().removeExtra("NFCQuerySide");
		if (textSearch != null) {
			// With a side the matching job opens directly; without one the list is only filtered.
			if (textSide == null)
				search(textSearch);
			else
				goToLoc(textSearch, textSide);
		}
		super.onResume();
	}

	protected void onPause() {
		removeLocationListeners();
		super.onPause();
	}

	// long click on row shows a Popup with info
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		// At most one of the four label keys holds text, so this yields the job's text whatever
		// its colour.
		String rowlabel = rows.get(pos).get("label") + rows.get(pos).get("labelRed")
				+ rows.get(pos).get("labelGreen") + rows.get(pos).get("labelBlue");
		String rowsub = rows.get(pos).get("indicatorTitle");
		// replace , and / with <br>
		rowsub = rowsub.replaceAll(",", "<br>").replaceAll("/", "<br>");
		Toast toast = Toast
				.makeText(
						this,
						Html.fromHtml("<big>"
								+ "<font color=\"#e9d424\"><b>" + rowlabel
								+ "</b></font>" + "<br/>" + rowsub + "</big>"),
						Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(Html.fromHtml("<big>" + "<font color=\"#000000\"><b>"
				+ rowlabel + "</b></font>" + "<br/>"
				+ "<font color=\"#666666\">" + rowsub + "</font>" + "</big>"));
		// The inflated layout replaces the text view made by makeText, so only the black and grey
		// styled text is shown.
		toast.setView(layout);
		toast.show();
		// Returning true consumes the long press so it does not also count as a normal click.
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		String jobID = rows.get(pos).get("id");
		Intent myIntent = new Intent(this, JobActivity.class);
		myIntent.putExtra("jobEntity", jobID);
		this.startActivity(myIntent);
	}

	@Override
	protected void onNewBeaconLocationFound(String newBeaconLocation) {
		super.onNewBeaconLocationFound(newBeaconLocation);
		// Beacon updates narrow the list only while beacon mode is showing.
		if (isBeaconsShowing)
			narrowDownToNearbyBeaconLocations();
	}
	

	@Override
	protected void onNearbyLocationFound(final String textSearch) {
		super.onNearbyLocationFound(textSearch);
		search(textSearch);
	}

	@Override
	protected void onNearbyBillboardFound(final String textSearch, String side) {
		super.onNearbyBillboardFound(textSearch, side);
		goToLoc(textSearch, side);
	}
	
	/**
	 * Filters by textSearch, then opens the first visible row whose locnumber equals textSearch
	 * and whose pagenumber equals side exactly; when none matches, the filtered list stays on
	 * screen.
	 */
	private void goToLoc(final String textSearch, String side) {
		search(textSearch);
		if (rows.size() == 0)
			return;
		for (int i = 0; i < rows.size(); i++) {
			Hashtable<String, String> rentry = rows.get(i);
			Log.v("JobListActivity", rentry.get("locnumber") + "/" + rentry.get("pagenumber"));
			if (rentry.get("locnumber").equals(textSearch) && rentry.get("pagenumber").equals(side)) {
				// The id is read before searchTextChanged, because that rebuild replaces the
				// contents of rows.
				String jobID = rentry.get("id");
				((EditText) findViewById(R.id.searchTextField)).setText("");
				searchTextChanged();
				Intent myIntent = new Intent(this, JobActivity.class);
				myIntent.putExtra("jobEntity", jobID);
				this.startActivity(myIntent);
				return;
			}
		}
	}
}
