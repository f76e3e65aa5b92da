/*
 * Tests the poster distribution screens and the checks screens after a synced start against the
 * test server. One test follows a main-row tap to company groups and then to one company's items,
 * checking row values, the hide-received box and search. Another opens the checks list for an
 * account of a different vendor and exercises search, GPS distances, the sort and filter spinners,
 * and state remembered across visits. The last test feeds results straight into the check screen's
 * onActivityResult to show how picked files, rates and a vanished job are handled. Rows are read
 * through AppTestBase's column helper.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltanex.entities.JobEntity;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

public class DistributionAndChecksTest extends AppTestBase {

	/**
	 * Registered under the photo URI below; the check screen accepts these bytes as a picture,
	 * unlike the other stream.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0 };

	/**
	 * Runs what is due on the main looper, such as work queued by spinner selections or location
	 * updates, before assertions.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void distributionGroupsOpenTheItemsOfOneCompany() throws Exception {
		// Row 3 of this account's main list leads to the distribution groups.
		Intent i = openMainRow("jan", "tajne1", "meltanex", 3);
		assertEquals(PosterDistGroupsActivity.class.getName(), i.getComponent().getClassName());
		PosterDistGroupsActivity groups = Robolectric.buildActivity(PosterDistGroupsActivity.class, i).setup().get();
		ListView g = groups.getListView();
		assertEquals(List.of("Drukarnia Wis\u0142a", "Poligrafia Odra"), column(g, "label"));
		// The icon column holds a drawable id as a string, so it is compared with String.valueOf.
		assertEquals(List.of("65", "15"), column(g, "indicator"));
		assertEquals(String.valueOf(R.drawable.uwagi), column(g, "icon").get(0));

		shadowOf(g).performItemClick(0);
		Intent d = nextStartedActivity(groups);
		assertEquals(PosterDistActivity.class.getName(), d.getComponent().getClassName());
		// Tapping the first group passes that company's id as the firma_id extra.
		assertEquals("21", d.getStringExtra("firma_id"));
		PosterDistActivity items = Robolectric.buildActivity(PosterDistActivity.class, d).setup().get();
		assertEquals("Plakaty dystrybucja: Drukarnia Wis\u0142a", items.getTitle().toString());
		ListView lv = items.getListView();
		assertEquals(List.of("Kawa Poranek 12m2", "Sok Jab\u0142kowy 12m2"), column(lv, "indicatorTitle"));
		assertEquals(List.of("40", "25"), column(lv, "locnumber"));
		assertEquals(List.of("12", "0"), column(lv, "pagenumber"));
		assertEquals(List.of("Kawa Poranek", ""), column(lv, "labelGreen"));

		// the box hides items already received, and is remembered
		CheckBox box = items.findViewById(R.id.checkBox);
		box.setChecked(true);
		assertEquals(List.of("Sok Jab\u0142kowy 12m2"), column(lv, "indicatorTitle"));
		// Checking the box filters at once and stores the choice under bezOdebranychDist.
		assertTrue(ZASToolkit.getBooleanProperty(ctx, "bezOdebranychDist"));
		box.setChecked(false);
		((EditText) items.findViewById(R.id.searchTextField)).setText("KAWA");
		// The search ignores case: the upper-case term still matches the mixed-case row, and the
		// box is unchecked first so it hides nothing.
		assertEquals(List.of("Kawa Poranek 12m2"), column(lv, "indicatorTitle"));
		items.findViewById(R.id.clearButton).performClick();
		// Clearing the search brings back both items.
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void checksRowForKontroleVendorListsChecksWithSearchSortFilterAndDistances() throws Exception {
		// Granted before the screen is built, because the GPS part of this test relies on it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// For this vendor's account, row 4 opens the checks list.
		Intent i = openMainRow("kontrola", "tajne3", "kontrole_pl", 4);
		assertEquals(CheckListActivity.class.getName(), i.getComponent().getClassName());
		CheckListActivity checks = Robolectric.buildActivity(CheckListActivity.class, i).setup().get();
		ListView lv = checks.getListView();
		assertEquals(List.of("901", "902", "903"), column(lv, "id"));
		// The title shows visible checks out of all checks, here 3 of 3.
		assertEquals("Kontrole (3 z 3)", checks.getTitle().toString());
		// The GPS label stays empty until a fix arrives.
		assertEquals("", ((TextView) checks.findViewById(R.id.gpsStatusLabel)).getText().toString());
		assertEquals("Sok Jab\u0142kowy", column(lv, "label").get(1));

		((EditText) checks.findViewById(R.id.searchTextField)).setText("\u015bwi\u0119toja\u0144ska");
		// A term with diacritics narrows the list to one check, and the title drops to 1 of 3.
		assertEquals(List.of("903"), column(lv, "id"));
		assertEquals("Kontrole (1 z 3)", checks.getTitle().toString());
		((EditText) checks.findViewById(R.id.searchTextField)).setText("2001/b");
		// A search term with a slash and mixed case still finds the matching check.
		assertEquals(List.of("902"), column(lv, "id"));
		checks.findViewById(R.id.clearButton).performClick();

		// a fix in Gdynia: the Świętojańska check is nearest
		simulateFix(54.5185, 18.5355);
		List<String> dist = column(lv, "distance");
		// After the fix the first check is kilometres away and the third is close enough to be
		// shown in metres.
		assertTrue(dist.toString(), dist.get(0).endsWith("km") && dist.get(2).endsWith("m") && !dist.get(2).endsWith("km"));
		// the rows on screen show them too, though the order stayed
		assertEquals(dist.get(0), ((TextView) lv.getChildAt(0).findViewById(R.id.taskDistance)).getText().toString());
		// a later, coarser network fix does not replace the GPS one
		Location net = new Location(LocationManager.NETWORK_PROVIDER);
		net.setLatitude(54.35);
		net.setLongitude(18.65);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(net);
		idle();
		assertEquals(LocationManager.GPS_PROVIDER, ZASState.getInstance(ctx).getLastKnownLocation().getProvider());

		((Spinner) checks.findViewById(R.id.sortOrderSpinner)).setSelection(1);
		idle();
		// Sort position 1 orders by distance, nearest first, and is saved as listSortOrder_checks.
		assertEquals(List.of("903", "901", "902"), column(lv, "id"));
		assertEquals("distance", ZASToolkit.getStringProperty(ctx, "listSortOrder_checks"));
		((Spinner) checks.findViewById(R.id.filterModeSpinner)).setSelection(1);
		idle();
		// With filter mode 1 only check 903 remains.
		assertEquals(List.of("903"), column(lv, "id"));
		((Spinner) checks.findViewById(R.id.filterModeSpinner)).setSelection(0);
		((Spinner) checks.findViewById(R.id.sortOrderSpinner)).setSelection(2);
		idle();
		// With the filter back at 0 and sort position 2, the list returns to id order.
		assertEquals(List.of("901", "902", "903"), column(lv, "id"));

		// remembered on the next visit
		CheckListActivity again = Robolectric.buildActivity(CheckListActivity.class, i).setup().get();
		// A new screen reads the saved order and starts at sort position 2.
		assertEquals(2, ((Spinner) again.findViewById(R.id.sortOrderSpinner)).getSelectedItemPosition());

		// with no current list (another account chosen) the screen just closes
		ZASState.getInstance(ctx).setCurrentSyncEntity(null);
		assertTrue(Robolectric.buildActivity(CheckListActivity.class, i).setup().get().isFinishing());
	}

	@Test
	public void checkScreenKeepsItsPhotoWhenThePickIsNoPhotoAndOutlivesItsJob() throws Exception {
		startServer();
		addAccount("kontrola", "tajne3", "kontrole_pl");
		startSynced();
		ActivityController<CheckActivity> c = Robolectric.buildActivity(CheckActivity.class,
				new Intent(ctx, CheckActivity.class).putExtra("jobEntity", "201")).setup();
		CheckActivity a = c.get();
		// Same job object the screen edits, so its fields show what each result did.
		JobEntity job = ZASToolkit.findJobByID(ctx, "201");
		Uri photo = Uri.parse("content://com.example.host/images/1");
		Uri notPhoto = Uri.parse("content://com.example.host/images/2");
		shadowOf(ctx.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(JPEG));
		shadowOf(ctx.getContentResolver()).registerInputStream(notPhoto, new ByteArrayInputStream("GIF89a".getBytes()));
		// Results are passed straight to onActivityResult, without starting a picker.
		a.onActivityResult(CheckActivity.ACTION_TAKE_PICTURE_FROM_FILE, Activity.RESULT_OK, new Intent().setData(photo));
		String attached = job.getPictureFileName();
		// An accepted photo is attached under a temporary name that carries the job id.
		assertTrue(attached, attached.startsWith("JATMPZASPIC_201_"));

		// a picked file that is no photo is refused and the attached photo stays
		a.onActivityResult(CheckActivity.ACTION_TAKE_PICTURE_FROM_FILE, Activity.RESULT_OK, new Intent().setData(notPhoto));
		assertEquals("Nieobslugiwany format pliku - wybierz zdjecie", ShadowToast.getTextOfLatestToast());
		// The refused file leaves the earlier name and file untouched.
		assertEquals(attached, job.getPictureFileName());
		assertTrue(new File(ZASToolkit.getActivePicturesDir(ctx), attached).isFile());

		// a rate and comment that come back to a recreated screen, before its onResume, are kept
		CheckActivity re = Robolectric.buildActivity(CheckActivity.class, c.getIntent()).create(new Bundle()).start().get();
		// The rate id arrives as the string "3" and is stored on the job as the int 3, even though
		// the recreated screen has not resumed.
		re.onActivityResult(CheckActivity.ACTION_SET_RATE, Activity.RESULT_OK, new Intent().putExtra("rateID", "3").putExtra("comment", "Zasłonięty"));
		assertEquals(3, job.getRateID());
		assertEquals("Zasłonięty", job.getComment());

		// the job gone from the list meanwhile: the screen comes back with nothing to do
		ZASState.getInstance(ctx).getCurrentSyncEntity().getJobs().remove(job);
		// The job was removed from the current list, so on resume the screen disables its rate
		// button.
		c.pause().resume();
		assertFalse(a.findViewById(R.id.jaSetRateButton).isEnabled());
	}
}
