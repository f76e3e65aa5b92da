/*
 * Exercises the job screen reached from the job list after a sync: taking or picking a photo,
 * reviewing it, choosing a rate and sending both to the test server. The camera and gallery apps
 * are simulated by the base class, which writes into the capture target or returns a content Uri,
 * and each result is fed back by hand with receiveResult. The rate list is built from the intent
 * the job screen started, and its result is returned the same way, including after the job screen
 * is recreated. Other tests cover the in-app camera's flash cycle and permission refusal, the
 * site-side grid, map and poster links, the info list and the lighting switch.
 */
package com.meltanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobActivityTest extends GluingTestBase {

	@Test
	public void photoAndRateAreSentAndTheStandInReceivesBoth() throws Exception {
		// Registers handlers for image capture and image content, so the photo buttons find an app
		// to start.
		installCameraAndGallery();
		JobActivity job = openJob("101").get();
		assertFalse(job.findViewById(R.id.jaSendButton).isEnabled());

		cameraShoots(job, capture(job));
		review().findViewById(R.id.reviewAcceptButton).performClick();
		String draft = subtitle(job);
		// A reviewed and accepted shot stays a draft with the JATMP prefix until the job is sent.
		assertTrue(draft, draft.matches("JATMPZASPIC_101_\\d+\\.jpg"));

		chooseRate(job, "Wyklejone", "ok");
		assertEquals("Wyklejone", rateSubtitle(job));
		assertTrue(job.findViewById(R.id.jaSendButton).isEnabled());

		job.findViewById(R.id.jaSendButton).performClick();
		assertTrue(job.isFinishing());
		// Sending strips the five-character draft prefix. For example, JATMPZASPIC_101_1.jpg is
		// queued as ZASPIC_101_1.jpg.
		String queued = draft.substring(5);
		File pictures = ZASToolkit.getActivePicturesDir(ctx);
		assertTrue(new File(pictures, queued).isFile());
		// Once the upload service has run, the local file is renamed with a SENT prefix, and its
		// bytes must equal the server's copy.
		runStartedServices();

		byte[] photo = Files.readAllBytes(new File(pictures, "SENT" + queued).toPath());
		assertArrayEquals(photo, Files.readAllBytes(new File(serverData, "uploads/" + queued).toPath()));
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		// rate-id 1 is the rate labelled Wyklejone, chosen above, and the photo attribute names
		// the queued file.
		for (String attr : List.of("kind=\"JOB\"", " id=\"101\"", "rate-id=\"1\"", "photo=\"" + queued + "\"", "comment=\"ok\""))
			assertTrue(got.get(0), got.get(0).contains(attr));

		// Resuming reloads the list, and job 101, now sent, is no longer in it.
		jobList.pause().resume();
		assertEquals(List.of("102", "103", "104", "105", "106"), column(jobList.get().getListView(), "id"));
	}

	@Test
	public void rateListOffersTheEntrySequenceAndWantsAChoice() throws Exception {
		JobActivity job = openJob("104").get();
		job.findViewById(R.id.jaSetRateButton).performClick();
		IntentForResult asked = startedForResult(job, RateListActivity.class.getName());
		RateListActivity rates = Robolectric.buildActivity(RateListActivity.class, asked.intent).setup().get();
		// ostat_ocena 3 offers rates 1, 4, 5: positive first, each with its dot
		assertEquals(List.of("Wyklejone", "Uszkodzony nośnik", "Brak plakatu"), column(rates.getListView(), "label"));
		// Row 1 is a negative rate, so only its red dot holds the mark and the green one is empty.
		View neg = rates.getListView().getAdapter().getView(1, null, rates.getListView());
		assertEquals("●", ((TextView) neg.findViewById(R.id.listLabelRedDot)).getText().toString());
		assertEquals("", ((TextView) neg.findViewById(R.id.listLabelGreenDot)).getText().toString());

		rates.findViewById(R.id.commitButton).performClick();
		// Committing with nothing chosen shows a toast and keeps the list open.
		assertEquals("Nie wybranno żadnej oceny!", ShadowToast.getTextOfLatestToast());
		assertFalse(rates.isFinishing());
		tapRow(rates, 1);
		// A second tap on the same row leaves no choice, so the commit below still does not
		// finish.
		tapRow(rates, 1);
		rates.findViewById(R.id.commitButton).performClick();
		assertFalse(rates.isFinishing());
		tapRow(rates, 2);
		// Tapping row 2 and then row 1 leaves row 1 chosen, which is the second offered rate, id
		// 4.
		tapRow(rates, 1);
		rates.findViewById(R.id.commitButton).performClick();
		assertTrue(rates.isFinishing());
		assertEquals("4", shadowOf(rates).getResultIntent().getStringExtra("rateID"));
		// The result is handed back by hand; the job screen's subtitle then shows the chosen
		// label.
		shadowOf(job).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(rates).getResultIntent());
		assertEquals("Uszkodzony nośnik", rateSubtitle(job));

		// a job sent back for a new photo keeps its last rate and locks the button
		JobActivity fix = openJob("105").get();
		// A job returned for a new photo shows its previous rate with a suffix, and the rate
		// cannot be changed.
		assertEquals("Wyklejone, do poprawki", rateSubtitle(fix));
		assertFalse(fix.findViewById(R.id.jaSetRateButton).isEnabled());
	}

	@Test
	public void rateChosenWhileTheScreenWasRecreatedIsKept() throws Exception {
		ActivityController<JobActivity> c = openJob("101");
		c.get().findViewById(R.id.jaSetRateButton).performClick();
		IntentForResult asked = startedForResult(c.get(), RateListActivity.class.getName());
		RateListActivity rates = Robolectric.buildActivity(RateListActivity.class, asked.intent).setup().get();
		tapRow(rates, 0);
		rates.findViewById(R.id.commitButton).performClick();
		// recreated meanwhile (e.g. a language change): the result comes before onResume
		Bundle saved = new Bundle();
		// Saves state and destroys the first instance, then builds a new one from the same intent.
		// The result arrives after postCreate but before resume, and the choice must still show
		// afterwards.
		c.pause().stop().saveInstanceState(saved).destroy();
		ActivityController<JobActivity> again = Robolectric.buildActivity(JobActivity.class, c.getIntent()).create(saved).start().postCreate(saved);
		shadowOf(again.get()).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(rates).getResultIntent());
		again.resume();
		assertEquals("Wyklejone", rateSubtitle(again.get()));
	}

	@Test
	public void cameraHandOffReviewAcceptRetakeCancelAndTheInAppCamera() throws Exception {
		installCameraAndGallery();
		JobActivity job = openJob("101").get();
		File pictures = ZASToolkit.getActivePicturesDir(ctx);

		Intent cap = capture(job);
		assertTrue((cap.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		// Starting the capture creates the empty target file at once as a draft; a cancel deletes
		// it and shows no toast.
		assertEquals(1, drafts(pictures).size());
		int toasts = ShadowToast.shownToastCount();
		shadowOf(job).receiveResult(cap, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(), drafts(pictures));
		assertEquals(toasts, ShadowToast.shownToastCount());

		cameraShoots(job, capture(job));
		Dialog first = review();
		String shot = drafts(pictures).get(0);
		first.findViewById(R.id.reviewRetakeButton).performClick();
		Intent again = startedForResult(job, MediaStore.ACTION_IMAGE_CAPTURE).intent;
		assertEquals(1, drafts(pictures).size());
		// Retake deletes the first shot's draft and creates a new target, so exactly one draft
		// remains.
		assertFalse(drafts(pictures).contains(shot));
		cameraShoots(job, again);
		// The new camera result closes the earlier review dialog.
		assertFalse(first.isShowing());
		review().findViewById(R.id.reviewCancelButton).performClick();
		assertEquals(List.of(), drafts(pictures));
		// Cancelling the review removes the draft and resets the subtitle to its no-photo text.
		assertEquals("brak zdjęcia", subtitle(job));

		// This setting sends the take-photo button to CameraXActivity instead of an outside camera
		// app.
		ZASToolkit.setStringProperty(ctx, "settings_cameraEngine", "camerax");
		job.findViewById(R.id.jaTakePhotoButton).performClick();
		IntentForResult x = startedForResult(job, CameraXActivity.class.getName());
		CameraXActivity cam = Robolectric.buildActivity(CameraXActivity.class, x.intent).setup().get();
		TextView label = cam.findViewById(R.id.captureLabelText);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("Strona: A", label.getText().toString());
		// The in-app camera asks for the camera permission as soon as it is set up.
		assertEquals(Manifest.permission.CAMERA, shadowOf(cam).getLastRequestedPermission().requestedPermissions[0]);
		Button flash = cam.findViewById(R.id.flashButton);
		assertEquals("Flash: Auto", flash.getText().toString());
		String[] texts = { "Flash: Wł.", "Flash: Wył.", "Flash: Auto" };
		String[] stored = { "on", "off", "auto" };
		// Each tap moves Auto to On to Off and back to Auto, storing the matching setting value
		// each time.
		for (int i = 0; i < 3; i++) {
			flash.performClick();
			assertEquals(texts[i], flash.getText().toString());
			assertEquals(stored[i], ZASToolkit.getStringProperty(ctx, "settings_cameraFlashMode"));
		}
		// One more tap stores "on", which the reopened screen reads at start.
		flash.performClick();
		// The next opening starts with the stored mode.
		CameraXActivity reopened = Robolectric.buildActivity(CameraXActivity.class, x.intent).setup().get();
		assertEquals("Flash: Wł.", ((Button) reopened.findViewById(R.id.flashButton)).getText().toString());
		reopened.findViewById(R.id.cancelButton).performClick();
		assertTrue(reopened.isFinishing());
		// Cancel ends the screen with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reopened).getResultCode());
		// A denied camera permission shows a toast and closes the screen.
		cam.onRequestPermissionsResult(shadowOf(cam).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Brak uprawnień do aparatu", ShadowToast.getTextOfLatestToast());
		assertTrue(cam.isFinishing());

		// The in-app camera's part: the photo lands at the given path.
		File target = new File(x.intent.getStringExtra("outputFilePath"));
		Files.write(target.toPath(), jpeg());
		// The result carries no data: the job screen already knows the outputFilePath it passed,
		// and the accepted draft keeps that file's name.
		shadowOf(job).receiveResult(x.intent, Activity.RESULT_OK, null);
		review().findViewById(R.id.reviewAcceptButton).performClick();
		assertEquals(target.getName(), subtitle(job));
		assertEquals(List.of(target.getName()), drafts(pictures));
	}

	@Test
	public void galleryPickRejectsNonImagesAndTheGridShowsTheSiteSides() throws Exception {
		installCameraAndGallery();
		JobActivity job = openJob("101").get();
		File pictures = ZASToolkit.getActivePicturesDir(ctx);

		// Content that is not an image is rejected with a toast, and no draft or subtitle is left
		// behind.
		galleryPicks(job, pick(job), "to nie jest zdjęcie".getBytes("UTF-8"));
		assertEquals("Nieobslugiwany format pliku - wybierz zdjecie", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), drafts(pictures));
		assertEquals("brak zdjęcia", subtitle(job));

		galleryPicks(job, pick(job), jpeg());
		String name = subtitle(job);
		assertEquals(List.of(name), drafts(pictures));
		// Job 101 has a single site side, so the grid holds one cell labelled with it.
		assertEquals(List.of("Strona: A"), gridLabels(job));
		// a camera photo stays attached when the next pick is no photo, and goes when a photo replaces it
		cameraShoots(job, capture(job));
		review().findViewById(R.id.reviewAcceptButton).performClick();
		String shot = subtitle(job);
		galleryPicks(job, pick(job), "to nie jest zdjęcie".getBytes("UTF-8"));
		assertEquals(shot, subtitle(job));
		assertTrue(drafts(pictures).contains(shot));
		galleryPicks(job, pick(job), jpeg());
		assertFalse(drafts(pictures).contains(shot));

		JobActivity other = openJob("102").get();
		assertEquals(List.of("Strona: A"), gridLabels(other));
		// Job 102 shows the serial button, while job 106 hides both the grid and that button.
		assertEquals(View.VISIBLE, other.findViewById(R.id.jaSerialButton).getVisibility());
		JobActivity alone = openJob("106").get();
		assertEquals(View.GONE, alone.findViewById(R.id.jaPhotoGridContainer).getVisibility());
		assertEquals(View.GONE, alone.findViewById(R.id.jaSerialButton).getVisibility());
	}

	@Test
	public void mapInfoPosterAndLights() throws Exception {
		// The server must run before the list is edited, and the edit must come before the first
		// sync that openJob triggers.
		startServer();
		serverListFor("synchro_id=\"S103\"", "synchro_id=\"S103\" pla_zdj=\"http://img.example/p103.jpg\"");
		JobActivity job = openJob("101").get();
		job.findViewById(R.id.jaShowOnMapButton).performClick();
		Intent map = started(job, Intent.ACTION_VIEW);
		assertEquals("geo:0,0?q=52.2290,21.0101", map.getDataString());
		job.findViewById(R.id.jaShowPlakatButton).performClick();
		assertEquals("Brak zdjęcia", ShadowToast.getTextOfLatestToast());
		// Job 101 has no poster, so a toast is shown and no WebActivity starts.
		assertNull(started(job, WebActivity.class.getName()));
		// The lighting switch is hidden for job 101 and shown for job 104.
		assertEquals(View.GONE, job.findViewById(R.id.jaLightsONButton).getVisibility());

		JobActivity poster = openJob("103").get();
		poster.findViewById(R.id.jaShowPlakatButton).performClick();
		Intent web = started(poster, WebActivity.class.getName());
		assertEquals("https://img.example/p103.jpg", web.getStringExtra("url"));
		WebActivity wa = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		assertEquals("https://img.example/p103.jpg", shadowOf((android.webkit.WebView) wa.findViewById(R.id.web_engine)).getLastLoadedUrl());

		JobActivity lit = openJob("104").get();
		lit.findViewById(R.id.jaShowInfoButton).performClick();
		InfoListActivity info = Robolectric.buildActivity(InfoListActivity.class, started(lit, InfoListActivity.class.getName())).setup().get();
		Map<String, String> fields = new java.util.HashMap<>();
		for (int i = 0; i < info.getListView().getAdapter().getCount(); i++) {
			Map<?, ?> r = (Map<?, ?>) info.getListView().getAdapter().getItem(i);
			fields.put((String) r.get("label"), (String) r.get("description"));
		}
		assertEquals("1002", fields.get("Numer lokalizacji"));
		assertEquals("BL63D podświetlany", fields.get("Typ nośnika"));
		assertEquals("Brak dostępu", fields.get("Ostatnia ocena"));

		assertEquals(View.VISIBLE, lit.findViewById(R.id.jaLightsONButton).getVisibility());
		lit.findViewById(R.id.jaLightsONButton).performClick();
		// The OFF button stays disabled while the ON request runs and is enabled once the server
		// has the light on.
		assertFalse(lit.findViewById(R.id.jaLightsOFFButton).isEnabled());
		waitFor(() -> lit.findViewById(R.id.jaLightsOFFButton).isEnabled());
		assertEquals("ON", server.getLight("1002"));
		assertEquals("Dyspozycja włączenia oświetlenia wysłana poprawnie\nStatus usługi:Oświetlenie 1002: włączone",
				ShadowToast.getTextOfLatestToast());
		lit.findViewById(R.id.jaLightsOFFButton).performClick();
		// Waits until the server reports the light off and the ON button is usable again.
		waitFor(() -> "OFF".equals(server.getLight("1002")) && lit.findViewById(R.id.jaLightsONButton).isEnabled());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Oświetlenie 1002: wyłączone"));
	}

	/**
	 * Taps take-photo and returns the capture intent, failing if none was started for a result.
	 */
	private Intent capture(JobActivity job) {
		job.findViewById(R.id.jaTakePhotoButton).performClick();
		return startedForResult(job, MediaStore.ACTION_IMAGE_CAPTURE).intent;
	}

	/**
	 * Taps browse and returns the content request, which must ask for any image type.
	 */
	private Intent pick(JobActivity job) {
		job.findViewById(R.id.jaBrowsePhotoButton).performClick();
		IntentForResult r = startedForResult(job, Intent.ACTION_GET_CONTENT);
		assertEquals("image/*", r.intent.getType());
		return r.intent;
	}

	/**
	 * Returns the newest dialog after checking that it is showing and displays a decoded bitmap,
	 * which means the photo file could be read.
	 */
	private static Dialog review() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		assertTrue(((ImageView) d.findViewById(R.id.reviewPhoto)).getDrawable() instanceof BitmapDrawable);
		return d;
	}

	/**
	 * Picks the rate by its label and forwards the list's own result code and intent to the job
	 * screen. An unknown label gives index -1 for tapRow.
	 */
	private void chooseRate(JobActivity job, String name, String comment) {
		job.findViewById(R.id.jaSetRateButton).performClick();
		IntentForResult asked = startedForResult(job, RateListActivity.class.getName());
		RateListActivity rates = Robolectric.buildActivity(RateListActivity.class, asked.intent).setup().get();
		tapRow(rates, column(rates.getListView(), "label").indexOf(name));
		((EditText) rates.findViewById(R.id.commentTextField)).setText(comment);
		rates.findViewById(R.id.commitButton).performClick();
		shadowOf(job).receiveResult(asked.intent, shadowOf(rates).getResultCode(), shadowOf(rates).getResultIntent());
	}

	/**
	 * Walks the grid's rows of cells and collects only cells that have a label view.
	 */
	private static List<String> gridLabels(JobActivity job) {
		List<String> l = new ArrayList<>();
		LinearLayout grid = job.findViewById(R.id.jaPhotoGridContainer);
		for (int r = 0; r < grid.getChildCount(); r++) {
			LinearLayout row = (LinearLayout) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView t = row.getChildAt(c).findViewById(R.id.cellPhotoLabel);
				if (t != null) l.add(t.getText().toString());
			}
		}
		return l;
	}

	private static String subtitle(JobActivity job) {
		return ((TextView) job.findViewById(R.id.jaTakePhotoSubtitle)).getText().toString();
	}

	private static String rateSubtitle(JobActivity job) {
		// The subtitle sits inside the rate button's row layout, so it is looked up under that
		// button.
		return ((TextView) job.findViewById(R.id.jaSetRateButton).findViewById(R.id.row_subtitle)).getText().toString();
	}
}
