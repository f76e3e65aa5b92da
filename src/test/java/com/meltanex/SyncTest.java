/*
 * Checks how MeltaNex syncs on start, resume, the forcesync menu, a tap on the sync label and
 * ageing data. Each test queues rates through queueRate as JobActivity stores them, then runSync
 * runs the services the app asked to start and idles the main looper. Results are read from
 * StubServer's received requests, the account files, the transfer history and the indicators of
 * the main rows. Row 0's first number counts queued rates too: six with one unsent, five or four
 * once one or two reach the server.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class SyncTest extends AppTestBase {

	@Test
	public void resumeSendsQueuedRatesAndFillsTheMainRows() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		String rate = queueRate("101");
		// left locked by a sync that never finished: unlocked when the app starts
		String interrupted = queueRate("102");
		// The SYNC-prefixed name is how a file looks while a sync holds it; start-up must rename
		// it back and send it, so locked no longer exists afterwards.
		File locked = ZASToolkit.getActiveAccountFile(ctx, "SYNC00000000000000000." + interrupted);
		ZASToolkit.getActiveAccountFile(ctx, interrupted).renameTo(locked);

		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		runSync();

		// Two rates were sent, so row 0 reads 4 rather than 6.
		assertEquals("4 / 3", indicator(main, 0));
		assertEquals("3", indicator(main, 1));
		assertEquals("2/1", indicator(main, 2));
		assertEquals("3", indicator(main, 3));
		List<String> got = server.getReceived("jan");
		assertEquals(2, got.size());
		// Both requests hold job ids 101 and 102; their order is not checked, only that each
		// starts with 10.
		assertTrue(got.get(0).contains("id=\"10"));
		assertTrue(got.get(1).contains("id=\"10"));
		// requestFiles counts SYNC-locked names too, so zero means every queued file is gone.
		assertEquals(0, requestFiles());
		assertFalse(locked.exists());
		assertEquals(0, ZASToolkit.countPendingTransfers(ctx, ZASToolkit.getActiveAccountId(ctx)));
		assertTrue(ZASToolkit.getTransferEvents(ctx).get(0).isDone());
		// The history's first entry is the rate queued first, keyed by its file name.
		assertEquals(rate, ZASToolkit.getTransferEvents(ctx).get(0).getCorrelationKey());
		assertTrue(ZASToolkit.listExists(ctx));
		// validateStatus refreshes the label, which must show a sync time rather than N/a.
		main.validateStatus();
		assertTrue(((TextView) main.findViewById(R.id.syncStatusLabel)).getText().toString().contains("SYNCHRO: "));
		assertFalse(((TextView) main.findViewById(R.id.syncStatusLabel)).getText().toString().contains("N/a"));
	}

	@Test
	public void freshDataIsKeptOnResumeWhileMenuLabelAndAgeingSyncAgain() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		ActivityController<MeltaNex> controller = Robolectric.buildActivity(MeltaNex.class).setup();
		MeltaNex main = controller.get();
		runSync();

		queueRate("101");
		// The data is still fresh, so resume reloads it without contacting the server.
		controller.pause().resume();
		runSync();
		assertEquals(0, server.getReceived("jan").size());
		assertEquals("6 / 3", indicator(main, 0));

		shadowOf(main).clickMenuItem(R.id.forcesync);
		// peek leaves the intent queued, so the following runSync still runs this forced sync.
		Intent forced = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertTrue(forced.getBooleanExtra("forceNetwork", false));
		runSync();
		assertEquals(1, server.getReceived("jan").size());
		// The indicator changes after the network reply, which arrives on another thread.
		waitFor(() -> "5 / 3".equals(indicator(main, 0)));

		queueRate("102");
		// A tap on the sync status label also sends queued rates.
		main.findViewById(R.id.syncStatusLabel).performClick();
		runSync();
		assertEquals(2, server.getReceived("jan").size());

		// the data gets older than settings_maxAge while the screen is up
		ZASToolkit.setStringProperty(ctx, "settings_maxAge", "1500");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		queueRate("103");
		// Sleeping 1600 ms passes the 1500 set as settings_maxAge; the idle after it lets the
		// screen notice and start a sync.
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		runSync();
		assertEquals(3, server.getReceived("jan").size());
		assertTrue(server.getReceived("jan").get(2).contains("id=\"103\""));
	}

	@Test
	public void serverDownUnlocksQueuedRatesAndKeepsTheSavedList() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		ActivityController<MeltaNex> controller = Robolectric.buildActivity(MeltaNex.class).setup();
		runSync();
		assertNotNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));

		server.stop();
		String rate = queueRate("101");
		// A maxAge of zero and a cleared sync entity make resume go to the network.
		ZASToolkit.setStringProperty(ctx, "settings_maxAge", "0");
		ZASState.getInstance(ctx).setCurrentSyncEntity(null);
		controller.pause().resume();
		runSync();

		// The failed send unlocks the rate: one file, one pending transfer.
		assertTrue(ZASToolkit.getActiveAccountFile(ctx, rate).exists());
		assertEquals(1, requestFiles());
		assertEquals(1, ZASToolkit.countPendingTransfers(ctx, ZASToolkit.getActiveAccountId(ctx)));
		// The saved list is loaded into state even though the server is down.
		assertNotNull(ZASState.getInstance(ctx).getCurrentSyncEntity());
		assertEquals("6 / 3", indicator(controller.get(), 0));

		shadowOf(controller.get()).clickMenuItem(R.id.forcesync);
		// Cleared again so the forced sync cannot keep the entity already in memory.
		ZASState.getInstance(ctx).setCurrentSyncEntity(null);
		runSync();
		assertEquals("Synchronizacja nieudana - błąd serwera lub logowania.", ShadowToast.getTextOfLatestToast());
		assertTrue(ZASToolkit.getActiveAccountFile(ctx, rate).exists());
		// The saved list survives the failure with all six jobs.
		assertEquals(6, ZASState.getInstance(ctx).getCurrentSyncEntity().getJobs().size());
	}

	@Test
	public void authFailedDeletesTheListAndTheNextSyncLogsInAgain() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		runSync();

		// the server no longer knows this session
		ZASState.getInstance(ctx).setCurrentSessionID("0BADC0DE");
		String rate = queueRate("101");
		shadowOf(main).clickMenuItem(R.id.forcesync);
		runSync();

		// A rejected session clears the list file, the loaded entity and the session, but keeps
		// the queued rate.
		assertFalse(ZASToolkit.listExists(ctx));
		assertNull(ZASState.getInstance(ctx).getCurrentSyncEntity());
		assertNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));
		assertTrue(ZASToolkit.getActiveAccountFile(ctx, rate).exists());
		assertEquals(0, server.getReceived("jan").size());

		// With no session the next forced sync logs in, sends the rate and reloads the list.
		shadowOf(main).clickMenuItem(R.id.forcesync);
		runSync();
		assertEquals(1, server.getReceived("jan").size());
		assertFalse(ZASToolkit.getActiveAccountFile(ctx, rate).exists());
		assertEquals(5, ZASState.getInstance(ctx).getCurrentSyncEntity().getJobs().size());
		assertNotNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));
	}

	/** A rate stored as JobActivity stores it; returns the file name. */
	private String queueRate(String jobId) {
		String xml = ZASToolkit.createRateXMLString(ctx, jobId, "1", "21.0:52.2", "5", "nophoto", "ok");
		// The ZASRATE prefix is what requestFiles matches on.
		String name = ZASToolkit.getUniqueFileName(ctx, "ZASRATE", jobId, "SO", true);
		ZASToolkit.serializeObject(xml, ZASToolkit.getActiveAccountFile(ctx, name));
		// The history entry's correlation key is the file name, which the first test checks.
		ZASToolkit.recordTransferQueued(ctx, "JOB_RATE", "Klejenie #" + jobId, name);
		return name;
	}

	/** Runs the services the app started (the sync among them) and the callbacks they post. */
	private void runSync() throws Exception {
		// Services run first; the idle then runs the main-thread callbacks they posted.
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Queued requests in the account dir, locked or not. */
	private int requestFiles() {
		int n = 0;
		// Matches by substring, so a SYNC-prefixed locked name still counts.
		for (String f : ZASToolkit.listActiveAccountFiles(ctx))
			if (f.contains("ZASRATE")) n++;
		return n;
	}

	private static String indicator(MeltaNex main, int position) {
		ListView list = main.findViewById(android.R.id.list);
		// Builds a fresh row view from the adapter, so rows that are not laid out can still be
		// read.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.itemIndicator)).getText().toString();
	}
}
