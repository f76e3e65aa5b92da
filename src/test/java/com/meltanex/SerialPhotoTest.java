/*
 * Tests the serial photo screen opened from a job. It covers listing sides with their rates and
 * checkboxes, rating a row through the rate list, checking rows, dragging rows and remembering the
 * order, chaining camera captures and gallery picks over the checked rows, swapping photos and
 * sending. Each test enters through openSerial, which keeps the intent the job started in
 * serialIntent. reopen later builds fresh screens from that intent to show what was persisted. Row
 * helpers lay the list out at a fixed size before touching its children, so that getChildAt has
 * rows to return.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SerialPhotoTest extends GluingTestBase {

	/**
	 * The intent the job screen started for result; reopen rebuilds the serial screen from it, and
	 * the first test feeds it back to the job in receiveResult.
	 */
	private Intent serialIntent;
	/**
	 * The job screen that opened the serial screen, set by openSerial and used to check that it
	 * finishes after a send.
	 */
	private JobActivity job;

	@Test
	public void sitePhotosAreTakenInAChainAndSent() throws Exception {
		// All three rows start checked, so one photo button press chains a capture per side A, B,
		// C; each capture opens a review dialog naming the side, and accepting it moves on.
		installCameraAndGallery();
		SerialPhotoActivity s = openSerial();
		assertEquals("Zdjęcia seryjne", s.getTitle().toString());
		assertEquals(List.of("A", "B", "C"), column(s.getListView(), "strona"));
		assertEquals(List.of("Wyklejone", "Wyklejone", "Wyklejone"), column(s.getListView(), "rate"));
		assertEquals(List.of(true, true, true), column(s.getListView(), "checked"));

		s.findViewById(R.id.photoButton).performClick();
		for (String side : List.of("A", "B", "C")) {
			IntentForResult cap = startedForResult(s, MediaStore.ACTION_IMAGE_CAPTURE);
			cameraShoots(s, cap.intent);
			Dialog review = ShadowDialog.getLatestDialog();
			assertEquals("Strona: " + side, ((TextView) review.findViewById(R.id.reviewStrona)).getText().toString());
			review.findViewById(R.id.reviewAcceptButton).performClick();
		}
		// After the last accept, the review is closed and every row is unchecked, since each
		// photographed row drops out of the selection.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of(false, false, false), column(s.getListView(), "checked"));

		s.findViewById(R.id.sendDoneButton).performClick();
		assertNotNull(started(s, JobListActivity.class.getName()));
		assertTrue(s.isFinishing());
		// Delivers the serial screen's result code to the job screen, which must finish in turn
		// before the started services upload anything.
		shadowOf(job).receiveResult(serialIntent, shadowOf(s).getResultCode(), null);
		assertTrue(job.isFinishing());
		runStartedServices();
		List<String> got = server.getReceived("jan");
		// One fragment and one uploaded file per job, three in all.
		assertEquals(3, got.size());
		String[] uploads = new File(serverData, "uploads").list();
		assertEquals(3, uploads.length);
		for (String id : List.of("101", "102", "103")) {
			// Each job id must have a fragment with rate-id 1 whose photo attribute names an
			// uploaded file starting with ZASPIC_ followed by that id.
			String frag = got.stream().filter(f -> f.contains(" id=\"" + id + "\"")).findFirst().orElseThrow();
			assertTrue(frag, frag.contains("rate-id=\"1\""));
			assertTrue(frag, Arrays.stream(uploads).anyMatch(u -> u.startsWith("ZASPIC_" + id + "_") && frag.contains("photo=\"" + u + "\"")));
		}
	}

	@Test
	public void rowsAreRatedCheckedDraggedAndTheOrderRemembered() throws Exception {
		SerialPhotoActivity s = openSerial();
		// Tapping row 1 (side B, job 102) asks the rate list for that job; picking its row 2 with
		// a comment and committing returns a result that the screen shows and stores with the job.
		tapRow(s, 1);
		IntentForResult asked = startedForResult(s, RateListActivity.class.getName());
		assertEquals("102", asked.intent.getStringExtra("jobEntity"));
		RateListActivity rates = Robolectric.buildActivity(RateListActivity.class, asked.intent).setup().get();
		tapRow(rates, 2);
		((EditText) rates.findViewById(R.id.commentTextField)).setText("Brama zamknięta");
		rates.findViewById(R.id.commitButton).performClick();
		shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(rates).getResultIntent());
		assertEquals(List.of("Wyklejone", "Brak dostępu", "Wyklejone"), column(s.getListView(), "rate"));
		assertEquals("Brama zamknięta", ZASToolkit.findJobByID(ctx, "102").getComment());
		// A reopened screen still shows the new rate, so it was persisted and not only held in the
		// adapter.
		assertEquals(List.of("Wyklejone", "Brak dostępu", "Wyklejone"), column(reopen().getListView(), "rate"));

		// Rows start checked, so one click each unchecks all three, and with nothing checked the
		// photo and browse buttons are disabled.
		for (int i = 0; i < 3; i++) check(s, i);
		assertEquals(List.of(false, false, false), column(s.getListView(), "checked"));
		assertFalse(s.findViewById(R.id.photoButton).isEnabled());
		assertFalse(s.findViewById(R.id.browseButton).isEnabled());
		check(s, 1);
		assertEquals(List.of(false, true, false), column(s.getListView(), "checked"));
		assertTrue(s.findViewById(R.id.photoButton).isEnabled());

		// The checked flag travels with its row: before the drag it is false, true, false for A,
		// B, C; after C moves to the top, B sits at index 2 and stays checked.
		drag(s, 2, 0);
		assertEquals(List.of("C", "A", "B"), column(s.getListView(), "strona"));
		assertEquals(List.of(false, false, true), column(s.getListView(), "checked"));
		// The order controls sit in a collapsed block that the header row expands; remembering the
		// site order makes C, A, B the order a reopened screen shows.
		s.findViewById(R.id.sideOrderHeaderRow).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.sideOrderControlsBlock).getVisibility());
		s.findViewById(R.id.rememberSiteOrderButton).performClick();
		assertEquals(List.of("C", "A", "B"), column(reopen().getListView(), "strona"));

		s = reopen();
		// The reopened screen starts from C, A, B; moving B from index 2 to the top gives B, C, A,
		// and reset goes back to A, B, C, not to the remembered site order.
		drag(s, 2, 0);
		assertEquals(List.of("B", "C", "A"), column(s.getListView(), "strona"));
		s.findViewById(R.id.resetSiteOrderButton).performClick();
		assertEquals(List.of("A", "B", "C"), column(s.getListView(), "strona"));

		// Moving A from index 0 to 2 gives B, C, A; remembering it as the default, once confirmed,
		// makes it the order that reset returns to, also after a reopen.
		drag(s, 0, 2);
		assertEquals(List.of("B", "C", "A"), column(s.getListView(), "strona"));
		s.findViewById(R.id.rememberDefaultOrderButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		s.findViewById(R.id.resetSiteOrderButton).performClick();
		assertEquals(List.of("B", "C", "A"), column(s.getListView(), "strona"));
		assertEquals(List.of("B", "C", "A"), column(reopen().getListView(), "strona"));
	}

	@Test
	public void cameraChainTakesCheckedRowsWithRetakeAndCancel() throws Exception {
		installCameraAndGallery();
		SerialPhotoActivity s = openSerial();
		File pictures = ZASToolkit.getActivePicturesDir(ctx);
		// Rows start checked, so this click unchecks row 1 and leaves rows 0 and 2 in the chain.
		check(s, 1);
		s.findViewById(R.id.photoButton).performClick();
		IntentForResult a = startedForResult(s, MediaStore.ACTION_IMAGE_CAPTURE);
		// The request code is ACTION_SERIAL_PHOTO plus the row position: 0 for row 0 here, and
		// ACTION_SERIAL_PHOTO + 2 below for row 2.
		assertEquals(SerialPhotoActivity.ACTION_SERIAL_PHOTO, a.requestCode);
		cameraShoots(s, a.intent);
		String first = drafts(pictures).get(0);
		// Retake deletes the draft just shot and asks again for the same row with the same request
		// code.
		ShadowDialog.getLatestDialog().findViewById(R.id.reviewRetakeButton).performClick();
		IntentForResult again = startedForResult(s, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(SerialPhotoActivity.ACTION_SERIAL_PHOTO, again.requestCode);
		assertFalse(new File(pictures, first).exists());
		cameraShoots(s, again.intent);
		ShadowDialog.getLatestDialog().findViewById(R.id.reviewAcceptButton).performClick();

		IntentForResult c = startedForResult(s, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(SerialPhotoActivity.ACTION_SERIAL_PHOTO + 2, c.requestCode);
		cameraShoots(s, c.intent);
		Dialog review = ShadowDialog.getLatestDialog();
		// Cancel in the review stops the chain: row 2 gets no photo, only row 0's draft remains,
		// and all rows end unchecked.
		review.findViewById(R.id.reviewCancelButton).performClick();
		assertFalse(review.isShowing());
		assertEquals(1, drafts(pictures).size());
		assertEquals(new File(pictures, drafts(pictures).get(0)).getPath(), column(s.getListView(), "photoPath").get(0));
		assertEquals(List.of("", ""), column(s.getListView(), "photoPath").subList(1, 3));
		assertEquals(List.of(false, false, false), column(s.getListView(), "checked"));

		// a failed capture unchecks its row and the chain goes on
		check(s, 1);
		// Both rows were unchecked by the cancelled chain, so these clicks check rows 1 and 2
		// again.
		check(s, 2);
		s.findViewById(R.id.photoButton).performClick();
		IntentForResult b = startedForResult(s, MediaStore.ACTION_IMAGE_CAPTURE);
		// The output file named in the capture intent already exists before the camera returns,
		// and a cancelled result deletes it.
		File bFile = new File(pictures, ((android.net.Uri) b.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
		assertTrue(bFile.exists());
		shadowOf(s).receiveResult(b.intent, Activity.RESULT_CANCELED, null);
		assertFalse(bFile.exists());
		assertEquals(SerialPhotoActivity.ACTION_SERIAL_PHOTO + 2, startedForResult(s, MediaStore.ACTION_IMAGE_CAPTURE).requestCode);
		assertEquals(List.of(false, false, true), column(s.getListView(), "checked"));
	}

	@Test
	public void pickChainRejectsNonImagesThenSwapAndSendChecked() throws Exception {
		installCameraAndGallery();
		SerialPhotoActivity s = openSerial();
		File pictures = ZASToolkit.getActivePicturesDir(ctx);
		s.findViewById(R.id.browseButton).performClick();
		// All rows start checked, so the pick chain asks for rows 0, 1 and 2 in turn, with
		// ACTION_SERIAL_PHOTO_FROM_FILE plus the row position as request code.
		IntentForResult p = startedForResult(s, Intent.ACTION_GET_CONTENT);
		assertEquals(SerialPhotoActivity.ACTION_SERIAL_PHOTO_FROM_FILE, p.requestCode);
		// Row 0 gets bytes that are not an image: a toast is shown, no draft is written, and the
		// chain goes on to row 1.
		galleryPicks(s, p.intent, "<html>nie zdjęcie</html>".getBytes("UTF-8"));
		assertTrue(ShadowToast.showedToast("Nieobslugiwany format pliku - wybierz zdjecie"));
		assertEquals(List.of(), drafts(pictures));
		for (int row = 1; row < 3; row++) {
			p = startedForResult(s, Intent.ACTION_GET_CONTENT);
			assertEquals(SerialPhotoActivity.ACTION_SERIAL_PHOTO_FROM_FILE + row, p.requestCode);
			galleryPicks(s, p.intent, jpeg());
		}
		assertEquals("Zdjęcia seryjne", s.getTitle().toString());
		List<String> paths = column(s.getListView(), "photoPath");
		assertEquals("", paths.get(0));
		assertEquals(2, drafts(pictures).size());
		// The finished chain leaves no row checked, and swap stays disabled until two rows are
		// checked.
		assertFalse(s.findViewById(R.id.swapPhotosButton).isEnabled());

		check(s, 1);
		check(s, 2);
		s.findViewById(R.id.swapPhotosButton).performClick();
		assertEquals("Zdjęcia zamienione", ShadowToast.getTextOfLatestToast());
		// Swap exchanges the photo paths of the two checked rows and then unchecks everything; row
		// 0 keeps its empty path.
		assertEquals(List.of("", paths.get(2), paths.get(1)), column(s.getListView(), "photoPath"));
		assertEquals(List.of(false, false, false), column(s.getListView(), "checked"));

		check(s, 1);
		// Only checked rows are sent, so after the confirmation just job 102 goes out, carrying
		// the photo that came from paths.get(2) before the swap.
		s.findViewById(R.id.sendAllButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(started(s, JobListActivity.class.getName()));
		runStartedServices();
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		// The uploaded name is the draft file name with its first five characters dropped; the
		// sent draft is removed, and row 2's draft stays.
		String sentPhoto = new File(paths.get(2)).getName().substring(5);
		assertTrue(got.get(0), got.get(0).contains(" id=\"102\"") && got.get(0).contains("photo=\"" + sentPhoto + "\""));
		assertEquals(List.of(sentPhoto), Arrays.asList(new File(serverData, "uploads").list()));
		assertEquals(List.of(new File(paths.get(1)).getName()), drafts(pictures));
	}

	/**
	 * openJob comes from the base class and returns a controller, hence the get(); clicking the
	 * serial button records the intent that reopen then uses.
	 */
	private SerialPhotoActivity openSerial() throws Exception {
		job = openJob("101").get();
		job.findViewById(R.id.jaSerialButton).performClick();
		serialIntent = startedForResult(job, SerialPhotoActivity.class.getName()).intent;
		return reopen();
	}

	/**
	 * Builds a new screen from the same intent and idles the main looper so queued work finishes,
	 * letting tests read back persisted state.
	 */
	private SerialPhotoActivity reopen() {
		SerialPhotoActivity s = Robolectric.buildActivity(SerialPhotoActivity.class, serialIntent).setup().get();
		idle();
		return s;
	}

	/**
	 * Measures at exactly 480 by 2000 and lays the list out so it creates its row views; the
	 * helpers rely on child index equaling row position while the list shows from its first row.
	 */
	private ListView laidOut(SerialPhotoActivity s) {
		idle();
		ListView lv = s.getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	/**
	 * The checkbox toggles, so calling this twice on a row restores its state; the idle lets the
	 * button states refresh.
	 */
	private void check(SerialPhotoActivity s, int pos) {
		laidOut(s).getChildAt(pos).findViewById(R.id.itemCheckBox).performClick();
		idle();
	}

	/** Drags a row by its handle onto another row, as a finger would. */
	private void drag(SerialPhotoActivity s, int from, int to) {
		ListView lv = laidOut(s);
		View src = lv.getChildAt(from);
		View dst = lv.getChildAt(to);
		View handle = src.findViewById(R.id.dragHandle);
		// x is the horizontal center of the handle, so the down event lands on the handle; y and
		// ty are the vertical centers of the source and target rows.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = src.getTop() + src.getHeight() / 2f;
		float ty = dst.getTop() + dst.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share the down time t and are 10 ms apart; the final idle lets the
		// reorder reach the adapter.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, ty, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, ty, 0));
		idle();
	}

}
