/*
 * Robolectric tests of the poster screens, reached through the PLAKATY row of the main screen
 * after a start-up sync. PosterListActivity lists posters by mobile id, with a checkbox filter, a
 * search field, a scan button that uses the ZXing integrator and an add button. PosterActivity
 * takes a count, a comment, a type and, for new posters, a description. It validates them, updates
 * the PosterEntity in the current sync entity and queues a POSTER transfer event. Running the
 * started services sends that event to the test server. Helpers drain started intents, open the
 * next PosterActivity, simulate the scanner result, and count queued events.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.meltanex.entities.PosterEntity;
import com.meltanex.entities.TransferEvent;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PosterTest extends AppTestBase {

	/** App start as jan, the start-up sync run, then the PLAKATY row: the poster list. */
	private PosterListActivity openPosters() throws Exception {
		// Row index 2 of the main list is PLAKATY.
		Intent i = openMainRow("jan", "tajne1", "meltanex", 2);
		assertEquals(PosterListActivity.class.getName(), i.getComponent().getClassName());
		PosterListActivity list = Robolectric.buildActivity(PosterListActivity.class, i).setup().get();
		drain(list);
		return list;
	}

	/** Forgets what was started so far (e.g. the main screen's permission request). */
	private void drain(Activity a) {
		while (shadowOf(a).getNextStartedActivityForResult() != null) ;
		while (nextStartedActivity(a) != null) ;
	}

	private PosterActivity next(Activity from) {
		// Takes the next started intent, asserts it targets PosterActivity and builds that screen
		// from it.
		Intent i = nextStartedActivity(from);
		assertEquals(PosterActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(PosterActivity.class, i).setup().get();
	}

	private static void idle() {
		// Runs pending main-looper tasks, so dialog button handlers finish before the test checks
		// what they started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void apply(PosterActivity p, String count) {
		((EditText) p.findViewById(R.id.et_count)).setText(count);
		// Types the count and presses apply, leaving any other fields as they are.
		p.findViewById(R.id.bt_apply).performClick();
	}

	/** The host's scanner: returns {@code code} (null = cancelled) for the scan the list started. */
	private void scan(PosterListActivity list, String code) {
		list.findViewById(R.id.scanButton).performClick();
		// The scan is expected to start for a result under IntentIntegrator.REQUEST_CODE, with the
		// ZXing SCAN action.
		ShadowActivity.IntentForResult s = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, s.requestCode);
		assertEquals("com.google.zxing.client.android.SCAN", nextStartedActivity(list).getAction());
		Intent data = code == null ? null : new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		// A null code is delivered as RESULT_CANCELED with no data. Otherwise the result carries
		// SCAN_RESULT and a QR_CODE format, as the scanner app would return.
		shadowOf(list).receiveResult(s.intent, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	private PosterEntity poster(String motywId) {
		// Searches the current sync entity's posters by motyw id and returns null when none
		// matches.
		for (PosterEntity p : ZASState.getInstance(ctx).getCurrentSyncEntity().getPosters())
			if (motywId.equals(p.getMotyw_id())) return p;
		return null;
	}

	private int queuedPosters() {
		int n = 0;
		for (TransferEvent e : ZASToolkit.getTransferEvents(ctx))
			if ("POSTER".equals(e.getType()) && !e.isDone()) n++;
		return n;
	}

	@Test
	public void confirmedCountIsQueuedSyncedAndStoredByTheStandIn() throws Exception {
		PosterListActivity list = openPosters();
		assertEquals(List.of("1", "2", "3"), column(list.getListView(), "id"));
		shadowOf(list.getListView()).performItemClick(0);
		PosterActivity p = next(list);
		// An existing poster opens with its stored count of 12, and its description field is
		// disabled.
		assertEquals("12", ((EditText) p.findViewById(R.id.et_count)).getText().toString());
		assertEquals("Plakat (motyw id): 7001", ((TextView) p.findViewById(R.id.tv_description)).getText().toString());
		assertFalse(p.findViewById(R.id.et_description).isEnabled());

		// A count of "0" is refused with the invalid-field toast. A non-numeric "dwa" is refused
		// as well: the screen stays open and nothing is queued.
		apply(p, "0");
		assertEquals("B\u0142\u0119dna warto\u015b\u0107 pola: Ilo\u015b\u0107", ShadowToast.getTextOfLatestToast());
		apply(p, "dwa");
		assertFalse(p.isFinishing());
		assertEquals(0, queuedPosters());

		((EditText) p.findViewById(R.id.et_uwagi)).setText("Dwa uszkodzone");
		apply(p, "11");
		// A valid count closes the screen, updates the entity's ilosc_odeb at once and queues
		// exactly one event.
		assertTrue(p.isFinishing());
		assertEquals("11", poster("7001").getIlosc_odeb());
		assertEquals(1, queuedPosters());

		runStartedServices();
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		// The server message is an update ("U") for mobile id 1 with the count and the comment.
		// Afterwards the entity also has a non-empty receive date.
		assertTrue(got.get(0), got.get(0).contains("kind=\"U\"") && got.get(0).contains("mobile-id=\"1\"")
				&& got.get(0).contains("count=\"11\"") && got.get(0).contains("comment=\"Dwa uszkodzone\""));
		assertEquals(0, queuedPosters());
		PosterEntity synced = poster("7001");
		assertEquals("11", synced.getIlosc_odeb());
		assertEquals("Dwa uszkodzone", synced.getUwagi());
		assertFalse(synced.getData_odb().isEmpty());
	}

	@Test
	public void listBoxSearchQuestionForConfirmedAndPosterImage() throws Exception {
		PosterListActivity list = openPosters();
		// Only the second poster shows its motif in the green label.
		assertEquals(List.of("", "Sok Jab\u0142kowy", ""), column(list.getListView(), "labelGreen"));

		CheckBox box = list.findViewById(R.id.checkBox);
		// Checking the box leaves posters 1 and 3, and stores the choice as the boolean property
		// bezOdebranych.
		box.setChecked(true);
		assertEquals(List.of("1", "3"), column(list.getListView(), "id"));
		assertTrue(ZASToolkit.getBooleanProperty(ctx, "bezOdebranych"));
		box.setChecked(false);
		((EditText) list.findViewById(R.id.searchTextField)).setText("BANK");
		assertEquals(List.of("3"), column(list.getListView(), "id"));
		list.findViewById(R.id.clearButton).performClick();
		assertEquals(3, column(list.getListView(), "id").size());

		// collected before: the question; "Nie" stays, "Tak" opens it without a prefilled count
		shadowOf(list.getListView()).performItemClick(1);
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Plakat by\u0142 ju\u017c potwierdzany. Chcesz kontynuowa\u0107?", shadowOf(q).getMessage().toString());
		q.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(nextStartedActivity(list));
		shadowOf(list.getListView()).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		PosterActivity p = next(list);
		assertEquals("", ((EditText) p.findViewById(R.id.et_count)).getText().toString());
		assertEquals("Komplet", ((EditText) p.findViewById(R.id.et_uwagi)).getText().toString());
		p.findViewById(R.id.bt_image).performClick();
		// A poster without an image only shows the "Brak zdjęcia" toast.
		assertEquals("Brak zdj\u0119cia", ShadowToast.getTextOfLatestToast());
		assertNull(nextStartedActivity(p));

		// a poster with an image: WebActivity over https
		shadowOf(list.getListView()).performItemClick(2);
		p = next(list);
		// The third poster opens with its type spinner on "Reklamacja". Its image button passes
		// the image URL to WebActivity, which shows that URL as its title.
		assertEquals("Reklamacja", ((Spinner) p.findViewById(R.id.et_type)).getSelectedItem().toString());
		p.findViewById(R.id.bt_image).performClick();
		Intent web = nextStartedActivity(p);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://127.0.0.1/zdjecia/bank-lato.jpg", web.getStringExtra("url"));
		WebActivity w = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		assertEquals("https://127.0.0.1/zdjecia/bank-lato.jpg", w.getTitle().toString());
	}

	@Test
	public void scanOpensTheMatchOrTheNewPosterFormOrRejectsTheCode() throws Exception {
		PosterListActivity list = openPosters();
		// The camera permission is granted so the scan button starts the scanner at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// The code has the form "<motyw id>_<text>". Motif 7001 exists, so it opens mode 0 for
		// mobile id 1 and leaves the search field empty.
		scan(list, "7001_Kawa Poranek");
		PosterActivity found = next(list);
		assertEquals("1", found.getIntent().getStringExtra("mobile_id"));
		assertEquals(0, found.getIntent().getIntExtra("mode", -1));
		assertEquals("", ((EditText) list.findViewById(R.id.searchTextField)).getText().toString());

		drain(list);
		// A non-numeric id ("abc_1"), a code without the underscore ("7001") and a cancelled scan
		// all give the read-error toast and start nothing.
		scan(list, "abc_1");
		assertEquals("B\u0142\u0105d odczytu kodu", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		scan(list, "7001");
		assertEquals("B\u0142\u0105d odczytu kodu", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		scan(list, null);
		assertEquals("B\u0142\u0105d odczytu kodu", ShadowToast.getTextOfLatestToast());
		assertNull(nextStartedActivity(list));

		// unknown code: mode 1 with the scanned id and text; the new poster is queued and stays
		scan(list, "9001_Lody Lato");
		PosterActivity p = next(list);
		assertEquals(1, p.getIntent().getIntExtra("mode", -1));
		assertEquals("Plakat (motyw id): 9001", ((TextView) p.findViewById(R.id.tv_description)).getText().toString());
		assertEquals("Lody Lato", ((EditText) p.findViewById(R.id.et_description)).getText().toString());
		assertFalse(p.findViewById(R.id.et_description).isEnabled());
		apply(p, "0");
		assertFalse(p.isFinishing());
		apply(p, "3");
		assertTrue(p.isFinishing());
		// Until it is synced, the new poster has mobile id "0". After the server reply it becomes
		// "4", and a rebuilt list shows it as the fourth row.
		assertEquals("0", poster("9001").getMobile_id());
		assertEquals(1, queuedPosters());

		runStartedServices();
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).contains("kind=\"N\"") && got.get(0).contains("motyw-id=\"9001\"")
				&& got.get(0).contains("count=\"3\"") && got.get(0).contains("opis=\"Lody Lato\""));
		assertEquals("4", poster("9001").getMobile_id());
		list = Robolectric.buildActivity(PosterListActivity.class, list.getIntent()).setup().get();
		assertEquals(List.of("1", "2", "3", "4"), column(list.getListView(), "id"));
	}

	@Test
	public void posterAddedByHandIsQueuedAndLockedUntilSynced() throws Exception {
		PosterListActivity list = openPosters();
		list.findViewById(R.id.addButton).performClick();
		PosterActivity p = next(list);
		// The add button opens mode 2, which requires a description before the count is accepted.
		assertEquals(2, p.getIntent().getIntExtra("mode", -1));
		assertEquals("Dodaj plakat:", ((TextView) p.findViewById(R.id.tv_description)).getText().toString());
		apply(p, "5");
		assertEquals("Wype\u0142nij pole: Opis", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		((EditText) p.findViewById(R.id.et_description)).setText("Plakat z ulicy");
		((Spinner) p.findViewById(R.id.et_type)).setSelection(2);
		apply(p, "5");
		assertTrue(p.isFinishing());
		assertEquals(1, queuedPosters());

		// back on the list before the sync: the new row cannot be edited yet
		list = Robolectric.buildActivity(PosterListActivity.class, list.getIntent()).setup().get();
		drain(list);
		assertEquals(List.of("1", "2", "3", "0"), column(list.getListView(), "id"));
		shadowOf(list.getListView()).performItemClick(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Obiekt w trakcie synchronizacji...\nBrak mo\u017cliwo\u015bci edycji", ShadowToast.getTextOfLatestToast());
		assertNull(nextStartedActivity(list));
	}
}
