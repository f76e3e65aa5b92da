/*
 * Robolectric tests of the repair screens, reached through the NAPRAWY row after a start-up sync.
 * RepairListActivity lists repairs with search, sort and filter spinners, distances from a
 * location fix, a long-press info toast and NFC queries. RepairActivity attaches a photo (system
 * camera, CameraX screen or gallery), takes a rate from RepairRateListActivity, and shows a map,
 * an info list and light switches. Sending a repair removes it from the current list and queues a
 * REPAIR transfer event; running the started services uploads the event and its photo. Helpers
 * open screens, install activities that answer implicit intents, rate through the rate list, and
 * count queued events by type.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltanex.entities.RepairEntity;
import com.meltanex.entities.TransferEvent;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class RepairTest extends AppTestBase {

	/**
	 * This content is written wherever a test needs a photo file. The gallery path accepts it, but
	 * refuses the GIF89a text.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0 };

	/** App start as jan, the start-up sync run, then the NAPRAWY row: the repair list screen. */
	private RepairListActivity openRepairs() throws Exception {
		// Row index 1 of the main list is NAPRAWY.
		Intent i = openMainRow("jan", "tajne1", "meltanex", 1);
		assertEquals(RepairListActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RepairListActivity.class, i).setup().get();
	}

	private RepairActivity openRepair(RepairListActivity list, String id) {
		// The row index is found through the "id" column, so an id that is not listed gives -1 to
		// performItemClick.
		shadowOf(list.getListView()).performItemClick(column(list.getListView(), "id").indexOf(id));
		Intent i = nextStartedActivity(list);
		assertEquals(RepairActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RepairActivity.class, i).setup().get();
	}

	/** A host app registered for {@code action} (with data type {@code mime} when given). */
	private void installApp(String action, String mime) throws Exception {
		// The activity is added under the given action with the DEFAULT category, so an implicit
		// intent for that action resolves. With a MIME type it also needs OPENABLE and the data
		// type, as the gallery's GET_CONTENT intent does.
		ComponentName c = new ComponentName("com.example.host", "com.example.host." + action);
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		if (mime != null) {
			f.addCategory(Intent.CATEGORY_OPENABLE);
			f.addDataType(mime);
		}
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** Rates through RepairRateListActivity: picks the row named {@code rate}, types the comment. */
	private void rate(RepairActivity a, String rate, String comment) {
		a.findViewById(R.id.jaSetRateButton).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RepairRateListActivity.class.getName(), i.getComponent().getClassName());
		RepairRateListActivity r = Robolectric.buildActivity(RepairRateListActivity.class, i).setup().get();
		ListView lv = r.getListView();
		for (int k = 0; k < lv.getAdapter().getCount(); k++)
			if (rate.equals(((Map<?, ?>) lv.getAdapter().getItem(k)).get("label"))) shadowOf(lv).performItemClick(k);
		((EditText) r.findViewById(R.id.commentTextField)).setText(comment);
		// The commit handler is called directly with a null view. Its result code and intent are
		// then handed back to the repair screen as if the rate screen had returned.
		r.commitButtonClicked(null);
		assertTrue(r.isFinishing());
		shadowOf(a).receiveResult(i, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
	}

	private int queued(String type) {
		int n = 0;
		for (TransferEvent e : ZASToolkit.getTransferEvents(ctx))
			if (type.equals(e.getType()) && !e.isDone()) n++;
		return n;
	}

	@Test
	public void rateChosenWhileTheRepairScreenWasRecreatedIsKept() throws Exception {
		RepairActivity a = openRepair(openRepairs(), "502");
		// recreated meanwhile: the rate list's answer comes before onResume
		ActivityController<RepairActivity> again = Robolectric.buildActivity(RepairActivity.class, a.getIntent()).create(new Bundle()).start();
		again.get().onActivityResult(RepairActivity.ACTION_SET_RATE, Activity.RESULT_OK, new Intent().putExtra("rateID", "12").putExtra("comment", "Za wysoko"));
		again.resume();
		assertEquals(12, ZASToolkit.findRepairByID(ctx, "502").getRateID());
	}

	@Test
	public void repairWithPhotoAndRateIsSentAndLeavesTheList() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RepairListActivity list = openRepairs();
		assertEquals(List.of("501", "502", "503"), column(list.getListView(), "id"));
		RepairActivity a = openRepair(list, "501");
		RepairEntity repair = ZASToolkit.findRepairByID(ctx, "501");
		// a GPS fix, then a coarser network fix: the GPS one goes with the rate
		simulateFix(52.2286, 21.0066);
		Location net = new Location(LocationManager.NETWORK_PROVIDER);
		net.setLatitude(52.3);
		net.setLongitude(21.1);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(net);
		shadowOf(Looper.getMainLooper()).idle();

		installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
		a.findViewById(R.id.jaTakePhotoButton).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture intent's EXTRA_OUTPUT names the file by its last path segment. The test
		// writes the photo there itself, as a camera app would, before returning RESULT_OK.
		Files.write(new File(ZASToolkit.getActivePicturesDir(ctx), out.getLastPathSegment()).toPath(), JPEG);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.reviewAcceptButton).performClick();
		assertEquals(out.getLastPathSegment(), repair.getPictureFileName());

		// The "Naprawione" rate is sent as rate-id 11.
		rate(a, "Naprawione", "Dokle\u0107ony r\u00f3g");
		assertEquals("Naprawione", ((TextView) a.findViewById(R.id.jaSetRateButton).findViewById(R.id.row_subtitle)).getText().toString());
		a.findViewById(R.id.jaSendButton).performClick();
		assertTrue(a.isFinishing());
		// Sending closes the screen and takes the repair out of the current list at once, before
		// any upload.
		assertFalse(ZASState.getInstance(ctx).getCurrentSyncEntity().getRepairs().contains(repair));
		assertEquals(1, queued("REPAIR"));

		runStartedServices();
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		// The server sees the file name without its first five characters. For a name starting
		// "JATMPZASPIC_R_", as the gallery case shows, substring(5) leaves "ZASPIC_R_…". The local
		// copy is then renamed to "SENT" plus that shorter name.
		assertTrue(got.get(0), got.get(0).contains("kind=\"REPAIR\"") && got.get(0).contains("id=\"501\"")
				&& got.get(0).contains("rate-id=\"11\"") && got.get(0).contains("comment=\"Dokle\u0107ony r\u00f3g\"")
				&& got.get(0).contains("gps=\"21.0066:52.2286\"")
				&& got.get(0).contains("photo=\"" + out.getLastPathSegment().substring(5) + "\""));
		assertEquals(List.of("SENT" + out.getLastPathSegment().substring(5)),
				List.of(ZASToolkit.getActivePicturesDir(ctx).list()));
		assertTrue(new File(serverData, "uploads/" + out.getLastPathSegment().substring(5)).isFile());
		assertEquals(0, queued("REPAIR"));
		assertNull(ZASToolkit.findRepairByID(ctx, "501"));
		// Of the three repairs, two remain after 501 is sent.
		assertEquals(2, ZASState.getInstance(ctx).getCurrentSyncEntity().getRepairs().size());
	}

	@Test
	public void sendNeedsARateAndAsksWhenThePhotoIsMissing() throws Exception {
		RepairActivity a = openRepair(openRepairs(), "503");
		// The send button stays disabled until a rate is chosen.
		assertFalse(a.findViewById(R.id.jaSendButton).isEnabled());

		// nothing chosen: the rate screen stays open with its toast
		a.findViewById(R.id.jaSetRateButton).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		RepairRateListActivity r = Robolectric.buildActivity(RepairRateListActivity.class, i).setup().get();
		// Committing with no row selected keeps the rate screen open and shows the "no rate"
		// toast.
		r.commitButtonClicked(null);
		assertFalse(r.isFinishing());
		assertEquals("Nie wybranno \u017cadnej oceny!", ShadowToast.getTextOfLatestToast());

		// "Brak dostępu" enables sending. With no photo, a question follows: "Nie" keeps the
		// screen and the repair, and nothing is queued.
		rate(a, "Brak dost\u0119pu", "Zamkni\u0119ta brama");
		assertTrue(a.findViewById(R.id.jaSendButton).isEnabled());
		a.findViewById(R.id.jaSendButton).performClick();
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak zdj\u0119cia! Wys\u0142a\u0107 ocen\u0119 mimo to?", shadowOf(q).getMessage().toString());
		q.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals(0, queued("REPAIR"));
		assertNotNull(ZASToolkit.findRepairByID(ctx, "503"));

		a.findViewById(R.id.jaSendButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertNull(ZASToolkit.findRepairByID(ctx, "503"));
		runStartedServices();
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		// Confirming without a photo sends rate-id 13 with the literal photo value "nophoto".
		assertTrue(got.get(0), got.get(0).contains("id=\"503\"") && got.get(0).contains("rate-id=\"13\"")
				&& got.get(0).contains("photo=\"nophoto\""));
	}

	@Test
	public void listSearchesSortsFiltersByDistanceAndAnswersNfcAndLongPress() throws Exception {
		RepairListActivity list = openRepairs();
		// The repair title follows the same "<shown> z <total>" form as the job list.
		assertEquals("Naprawy (3 z 3)", list.getTitle().toString());

		EditText search = list.findViewById(R.id.searchTextField);
		search.setText("krak\u00f3w");
		assertEquals(List.of("503"), column(list.getListView(), "id"));
		assertEquals("Naprawy (1 z 3)", list.getTitle().toString());
		list.findViewById(R.id.clearButton).performClick();
		assertEquals(3, column(list.getListView(), "id").size());

		// a fix near Al. Jerozolimskie: distances, nearest first
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The list is rebuilt after the permission grant so the new screen can ask for location
		// updates during setup.
		list = Robolectric.buildActivity(RepairListActivity.class, list.getIntent()).setup().get();
		simulateFix(52.2286, 21.0066);
		Map<?, ?> krakow = (Map<?, ?>) list.getListView().getAdapter().getItem(2);
		assertTrue(krakow.get("distance").toString(), krakow.get("distance").toString().endsWith("km"));
		// the rows on screen show them too, though the order stayed
		assertEquals(column(list.getListView(), "distance").get(0),
				((TextView) list.getListView().getChildAt(0).findViewById(R.id.taskDistance)).getText().toString());

		Spinner sort = list.findViewById(R.id.sortOrderSpinner);
		sort.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("502", "501", "503"), column(list.getListView(), "id"));
		// Sort position 1 orders by distance and is stored as "distance" under
		// listSortOrder_repairs.
		assertEquals("distance", ZASToolkit.getStringProperty(ctx, "listSortOrder_repairs"));
		Spinner filter = list.findViewById(R.id.filterModeSpinner);
		filter.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("502"), column(list.getListView(), "id"));
		filter.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("501"), column(list.getListView(), "id"));
		// The filter returns to 0 before the sort changes, so all three rows come back in sort
		// position 2's order.
		filter.setSelection(0);
		sort.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("502", "503", "501"), column(list.getListView(), "id"));

		// long press: the info toast with the address broken into lines
		ListView lv = list.getListView();
		// A null view is passed, so the listener only relies on the position. The toast shows the
		// address and the city on separate lines.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		View toast = ShadowToast.getLatestToast().getView();
		assertTrue(((TextView) toast.findViewById(R.id.text)).getText().toString().contains("Al. Jerozolimskie 55\nWarszawa"));

		// an NFC query for a carrier that has no repair: the whole list back, with the toast
		Intent nfc = new Intent(list.getIntent()).putExtra("NFCQueryLocation", "9999");
		RepairListActivity byNfc = Robolectric.buildActivity(RepairListActivity.class, nfc).setup().get();
		assertEquals(3, column(byNfc.getListView(), "id").size());
		assertEquals("", ((EditText) byNfc.findViewById(R.id.searchTextField)).getText().toString());
		assertEquals("Nie znaleziono no\u015bnika na li\u015bcie napraw!", ShadowToast.getTextOfLatestToast());
		assertNull(byNfc.getIntent().getStringExtra("NFCQueryLocation"));

		// with no current list (another account chosen) the screen just closes
		ZASState.getInstance(ctx).setCurrentSyncEntity(null);
		// With no current sync entity, the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(RepairListActivity.class, list.getIntent()).setup().get().isFinishing());
	}

	@Test
	public void detailHandsOffToCameraXGalleryMapInfoAndLights() throws Exception {
		RepairListActivity list = openRepairs();
		RepairActivity a = openRepair(list, "502");
		RepairEntity repair = ZASToolkit.findRepairByID(ctx, "502");

		// CameraX engine: our own screen gets the file path; retake from the review drops the first shot
		ZASToolkit.setStringProperty(ctx, "settings_cameraEngine", "camerax");
		a.findViewById(R.id.jaTakePhotoButton).performClick();
		Intent cx = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CameraXActivity.class.getName(), cx.getComponent().getClassName());
		assertEquals("Strona: A", cx.getStringExtra("captureLabel"));
		File first = new File(cx.getStringExtra("outputFilePath"));
		Files.write(first.toPath(), JPEG);
		shadowOf(a).receiveResult(cx, Activity.RESULT_OK, null);
		Dialog review = ShadowDialog.getLatestDialog();
		review.findViewById(R.id.reviewRetakeButton).performClick();
		assertFalse(first.exists());
		Intent cx2 = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(cx2, Activity.RESULT_CANCELED, null);
		assertFalse(review.isShowing());
		assertNull(repair.getPictureFileName());
		assertEquals(0, ZASToolkit.getActivePicturesDir(ctx).list().length);

		// gallery: a file that is no photo is refused, a JPEG becomes the repair's photo
		installApp(Intent.ACTION_GET_CONTENT, "image/*");
		Uri notPhoto = Uri.parse("content://com.example.host/images/1");
		Uri photo = Uri.parse("content://com.example.host/images/2");
		ShadowContentResolver res = shadowOf(ctx.getContentResolver());
		// Content URIs get registered streams: one holding GIF89a text, which is refused with the
		// format toast, and one holding the JPEG constant.
		res.registerInputStream(notPhoto, new ByteArrayInputStream("GIF89a".getBytes()));
		res.registerInputStream(photo, new ByteArrayInputStream(JPEG));
		a.findViewById(R.id.jaBrowsePhotoButton).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notPhoto));
		assertEquals("Nieobslugiwany format pliku - wybierz zdjecie", ShadowToast.getTextOfLatestToast());
		assertNull(repair.getPictureFileName());
		a.findViewById(R.id.jaBrowsePhotoButton).performClick();
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertNotNull(repair.getPictureFileName());
		// The accepted picture is named with the prefix "JATMPZASPIC_R_502_", and that name is
		// shown as the photo button's subtitle.
		assertTrue(repair.getPictureFileName().startsWith("JATMPZASPIC_R_502_"));
		assertEquals(repair.getPictureFileName(), ((TextView) a.findViewById(R.id.jaTakePhotoSubtitle)).getText().toString());
		// a later pick that is no photo leaves the attached one in place
		String attached = repair.getPictureFileName();
		// A new stream is registered because the earlier one for this URI has already been read.
		res.registerInputStream(notPhoto, new ByteArrayInputStream("GIF89a".getBytes()));
		a.findViewById(R.id.jaBrowsePhotoButton).performClick();
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notPhoto));
		assertEquals(attached, repair.getPictureFileName());
		assertTrue(new File(ZASToolkit.getActivePicturesDir(ctx), attached).isFile());

		// map: geo query as latitude,longitude
		a.findViewById(R.id.jaShowOnMapButton).performClick();
		Intent map = nextStartedActivity(a);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query is written as latitude,longitude after "geo:0,0?q=".
		assertEquals("geo:0,0?q=52.2285,21.0065", map.getData().toString());

		// info list
		a.findViewById(R.id.jaShowInfoButton).performClick();
		Intent info = nextStartedActivity(a);
		RepairInfoListActivity il = Robolectric.buildActivity(RepairInfoListActivity.class, info).setup().get();
		ListView ilv = il.findViewById(android.R.id.list);
		// The info list has 12 rows. Row 8 holds the inspection rating.
		assertEquals(12, ilv.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) ilv.getAdapter().getItem(8);
		assertEquals("Ocena kontroli", row.get("label"));
		assertEquals("Nie dzia\u0142a o\u015bwietlenie", row.get("description"));

		// lights on a BL63D carrier, through set-lights.jsp
		View on = a.findViewById(R.id.jaLightsONButton);
		assertEquals(View.VISIBLE, on.getVisibility());
		on.performClick();
		// The button is disabled while the request to the server runs and enabled again when it
		// finishes. The server then records ON for carrier 1002 and the toast confirms it.
		assertFalse(on.isEnabled());
		waitFor(() -> on.isEnabled());
		assertEquals("ON", server.getLight("1002"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("O\u015bwietlenie 1002: w\u0142\u0105czone"));
		a.findViewById(R.id.jaLightsOFFButton).performClick();
		// OFF goes through the same request, so the test waits for both the server state and the
		// re-enabled button.
		waitFor(() -> "OFF".equals(server.getLight("1002")) && on.isEnabled());

		// a repair on a carrier without lights has no light buttons
		RepairActivity other = openRepair(list, "501");
		// Repair 501 opens with its light buttons hidden (GONE).
		assertEquals(View.GONE, other.findViewById(R.id.jaLightsONButton).getVisibility());
	}
}
