/*
 * Robolectric tests of JobListActivity, the job list screen. They cover row contents and the
 * "shown of total" title, the long-press info toast, and a tap that opens JobActivity. They also
 * cover the sort and filter spinners, the search field and its clear button, and distances that
 * follow a simulated location fix. The last checks are that a new screen instance restores the
 * saved spinner choices, and that NFC location and side extras either open one job or narrow the
 * list. The private helpers row and text build a fresh row view through the adapter and read one
 * TextView from it. The helper select sets a spinner and idles the main looper so the list is
 * refreshed before the next assertion.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class JobListTest extends GluingTestBase {

	@Test
	public void listShowsTheSyncedJobsAndOpensTheTappedOne() throws Exception {
		JobListActivity a = openJobList().get();
		// The title reads "<shown> z <total>", so with no search or filter both counts are 6.
		assertEquals("Klejenia (6 z 6)", a.getTitle().toString());
		assertEquals(List.of("101", "102", "103", "104", "105", "106"), column(a.getListView(), "id"));
		View first = row(a, 0);
		assertEquals("Kawa Poranek", text(first, R.id.taskLabel));
		assertEquals("ul. Marszałkowska 10", text(first, R.id.taskIndicatorTitle));
		assertEquals("1001", text(first, R.id.locNumber));
		assertEquals("A", text(first, R.id.pageNumber));
		// symb_oceny OD / SL / US moves the motif into the red / green / blue label
		assertEquals("Kawa Poranek", text(row(a, 3), R.id.taskLabelRed));
		assertEquals("", text(row(a, 3), R.id.taskLabel));
		assertEquals("Sok Jabłkowy", text(row(a, 4), R.id.taskLabelGreen));
		assertEquals("Bank Lato", text(row(a, 5), R.id.taskLabelBlue));

		ListView lv = a.getListView();
		// The listener must return true to consume the long press. The toast's text view then
		// holds the motif and the address on two lines, which are compared after trimming.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, first, 0, 0));
		String info = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
		assertEquals("Kawa Poranek\nul. Marszałkowska 10", info.trim());

		tapRow(a, 2);
		// Row 2 is the third job, so the JobActivity intent carries "103" as its jobEntity extra.
		assertEquals("103", started(a, JobActivity.class.getName()).getStringExtra("jobEntity"));
	}

	@Test
	public void searchSortFilterAndDistancesFollowTheUserAndAreRemembered() throws Exception {
		Intent start = syncAndTapJobs();
		// The permission is granted before the activity is built, so the screen can ask for
		// location updates during setup.
		shadowOf((android.app.Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		JobListActivity a = Robolectric.buildActivity(JobListActivity.class, start).setup().get();
		Location lodz = new Location(LocationManager.GPS_PROVIDER);
		lodz.setLatitude(51.7650);
		lodz.setLongitude(19.4560);
		lodz.setAccuracy(12);
		// the distances are shown although the row order stays
		int[] shown = { 0 };
		a.getListAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() { shown[0]++; }
		});
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(lodz);
		// Idling runs the delivered fix on the main looper. A positive observer count then proves
		// the adapter announced a change, even though the row order below is the same.
		idle();
		assertTrue(shown[0] > 0);
		// Row 5 shows "0.0m", so it lies at the simulated fix. Row 4 is far enough away to switch
		// to the km unit; its text is the assertion message.
		assertEquals("0.0m", text(row(a, 5), R.id.taskDistance));
		assertTrue(text(row(a, 4), R.id.taskDistance), text(row(a, 4), R.id.taskDistance).endsWith("km"));

		// With the fix in place, sort position 1 puts 106, the row at 0.0m, first and 105 last.
		select(a, R.id.sortOrderSpinner, 1);
		assertEquals("106", column(a.getListView(), "id").get(0));
		assertEquals("105", column(a.getListView(), "id").get(5));
		select(a, R.id.filterModeSpinner, 1);
		assertEquals(List.of("106"), column(a.getListView(), "id"));
		// The title's first count follows the filter, so one row shown out of six reads "1 z 6".
		assertEquals("Klejenia (1 z 6)", a.getTitle().toString());
		select(a, R.id.filterModeSpinner, 2);
		assertEquals(List.of("104"), column(a.getListView(), "id"));
		// The filter goes back to 0 before the sort changes, so all six rows appear in sort
		// position 2's order.
		select(a, R.id.filterModeSpinner, 0);
		select(a, R.id.sortOrderSpinner, 2);
		assertEquals(List.of("104", "105", "101", "102", "103", "106"), column(a.getListView(), "id"));

		EditText search = a.findViewById(R.id.searchTextField);
		search.setText("floria");
		assertEquals(List.of("105"), column(a.getListView(), "id"));
		// A "location/side" query matches a single job: 1001 with side B is 102, the same job the
		// NFC test opens.
		search.setText("1001/B");
		assertEquals(List.of("102"), column(a.getListView(), "id"));
		a.findViewById(R.id.clearButton).performClick();
		assertEquals(6, column(a.getListView(), "id").size());

		select(a, R.id.filterModeSpinner, 2);
		// This instance has no extras, so the sort 2 and filter 2 it shows must come from the
		// stored choices of the earlier screen.
		JobListActivity again = Robolectric.buildActivity(JobListActivity.class, new Intent(ctx, JobListActivity.class)).setup().get();
		assertEquals(2, ((Spinner) again.findViewById(R.id.sortOrderSpinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) again.findViewById(R.id.filterModeSpinner)).getSelectedItemPosition());
		assertEquals(List.of("104"), column(again.getListView(), "id"));

		// the list gone (e.g. a refused login deleted it): a search closes the screen
		ZASState.getInstance(ctx).setCurrentSyncEntity(null);
		((EditText) again.findViewById(R.id.searchTextField)).setText("1002");
		// With the current sync entity cleared, the next search change finds no list and finishes
		// the activity.
		assertTrue(again.isFinishing());
	}

	@Test
	public void nfcQueryOpensTheMatchingJobOrSearches() throws Exception {
		Intent start = syncAndTapJobs();
		// A location plus a side identifies one job, which is opened directly while the list stays
		// unfiltered at six rows.
		JobListActivity a = Robolectric.buildActivity(JobListActivity.class, new Intent(start)
				.putExtra("NFCQueryLocation", "1001").putExtra("NFCQuerySide", "B")).setup().get();
		assertEquals("102", openedJob(a));
		assertEquals(6, column(a.getListView(), "id").size());

		// With a location but no side, no job is started. Instead the search field is filled with
		// "1001", which narrows the list to that location's three jobs.
		a = Robolectric.buildActivity(JobListActivity.class, new Intent(start).putExtra("NFCQueryLocation", "1001")).setup().get();
		assertNull(openedJob(a));
		assertEquals(List.of("101", "102", "103"), column(a.getListView(), "id"));
		assertEquals("1001", ((EditText) a.findViewById(R.id.searchTextField)).getText().toString());

		// An unknown location gives the not-found toast, the full list and an empty search field.
		a = Robolectric.buildActivity(JobListActivity.class, new Intent(start).putExtra("NFCQueryLocation", "9999")).setup().get();
		assertEquals("Nie znaleziono nośnika na liście klejeń!", ShadowToast.getTextOfLatestToast());
		assertEquals(6, column(a.getListView(), "id").size());
		assertEquals("", ((EditText) a.findViewById(R.id.searchTextField)).getText().toString());
	}

	/**
	 * Returns null when the activity has not started a JobActivity.
	 */
	private String openedJob(JobListActivity a) {
		Intent i = started(a, JobActivity.class.getName());
		return i == null ? null : i.getStringExtra("jobEntity");
	}

	private void select(JobListActivity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		// Idling lets the spinner's selection callback run, so the list is re-sorted or
		// re-filtered before the caller reads it.
		idle();
	}

	private static View row(JobListActivity a, int pos) {
		ListView lv = a.getListView();
		// Passing a null convertView makes the adapter inflate a new row, so the row can be read
		// without a laid-out list.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
