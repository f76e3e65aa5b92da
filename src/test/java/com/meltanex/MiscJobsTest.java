/*
 * Robolectric tests of several main-screen paths against a local test server. One uploads the
 * debug log after a confirm dialog and compares the stored copy with the local daily log. One
 * checks that the home-screen widget button opens MeltaNex. The largest test extends the server's
 * task XML with a repair-only location and two beacons. It then checks beacon ranging across
 * pause, resume and recreate, beacon lookup by separate major and minor, and NFC tags. Those tags
 * open the job list, the repair list or a format error, including a cold start that reads the
 * saved list before any sync.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;

import com.meltanex.tools.ZASToolkit;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiscJobsTest extends AppTestBase {
	/**
	 * The beacon UUID is shared by both beacons added to the task XML and by the findBeacon
	 * lookups.
	 */
	private static final String BEACON = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	@Test
	public void debugLogButtonUploadsTodaysLogToServer() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();

		assertEquals(View.VISIBLE, main.findViewById(R.id.sendDebugLogButton).getVisibility());
		main.findViewById(R.id.sendDebugLogButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Na pewno wysłać log?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload finishes asynchronously, so the test waits for the "Log wysłany" toast
		// instead of asserting at once.
		waitFor(() -> "Log wysłany".equals(ShadowToast.getTextOfLatestToast()));

		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		// The server stores the log as logs/<user>_<account>_<yyyyMMdd>.log. Locale.US keeps the
		// day digits ASCII so the name matches the local ZAS_<day>.log.
		File stored = new File(serverData, "logs/jan_meltanex_" + day + ".log");
		String sent = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
		String local = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "logs/ZAS_" + day + ".log").toPath()), StandardCharsets.UTF_8);
		assertTrue(sent.contains("[MeltaNex] Application start [v5.02]"));
		// The local log may have grown after the upload, so the test only requires it to start
		// with what was sent.
		assertTrue(local.startsWith(sent));
	}

	@Test
	public void widgetButtonOpensMainScreen() {
		addAccount("jan", "tajne1", "meltanex");
		// The shadow inflates the widget layout, so a click on its button fires the button's
		// pending intent.
		int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(ZASMobileWidget.class, R.layout.widget);
		View widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
		widget.findViewById(R.id.widgetButton).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MeltaNex.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void nfcTagOpensJobListJobOrRepairListAndBeaconRangingRuns() throws Exception {
		startServer();
		// A location with a repair only (the host's data for this run).
		File tasks = new File(serverData, "tasks-meltanex.xml");
		// The text is inserted just before the closing tasks tag. It adds one repair for location
		// 1009, which has no job, and two beacons with major/minor 1/12 and 11/2 that map to 1003
		// and 1004.
		String xml = new String(Files.readAllBytes(tasks.toPath()), StandardCharsets.UTF_8).replace("</tasks>",
				"<rjob naprawa_id=\"509\" nr_lokal=\"1009\" strona=\"A\" nr_ewid=\"WA-0909\" czy_osw=\"N\" adres=\"ul. Nowa 9\" miejsc=\"Warszawa\" gps_xy=\"21.0:52.2\" typ_nosn=\"BL12\" data_kontroli=\"2024-05-02\" ocena_kontroli=\"Graffiti\" uwagi=\"\" data_naprawy=\"\" ocena_naprawy=\"\" uwagi_oceny_naprawy=\"\"/>\n"
				+ "<b uuid=\"" + BEACON + "\" major=\"1\" minor=\"12\" nr_lok_nos=\"1003\"/>\n<b uuid=\"" + BEACON + "\" major=\"11\" minor=\"2\" nr_lok_nos=\"1004\"/>\n</tasks>");
		Files.write(tasks.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		addAccount("jan", "tajne1", "meltanex");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
		// A phone that declares Bluetooth LE, with Bluetooth switched off.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Bluetooth starts switched off, even though LE is declared, and the ranging assertions
		// below still expect a ranged region.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		ActivityController<MeltaNex> c = startSynced();

		// Beacon ranging is set up for the discovery region, again after a return to the screen,
		// and a recreated screen leaves no range notifier of the old one behind.
		assertTrue(ranging());
		c.pause();
		// Pausing removes the AMSiBeacons region and resuming adds it back.
		assertFalse(ranging());
		c.resume();
		assertTrue(ranging());
		int notifiers = BeaconManager.getInstanceForApplication(ctx).getRangingNotifiers().size();
		c.recreate();
		// The recreated screen must unregister its old range notifier, so the notifier count stays
		// the same.
		assertEquals(notifiers, BeaconManager.getInstanceForApplication(ctx).getRangingNotifiers().size());
		MeltaNex main = c.get();
		// Clearing the started-activity queue means the peeks below only see starts caused by the
		// tags.
		shadowOf(main).clearNextStartedActivities();

		// Beacons whose major and minor differ but read the same run together are told apart.
		assertEquals("1003", ZASToolkit.findBeacon(ctx, BEACON, "1", "12").getNrLokNos());
		assertEquals("1004", ZASToolkit.findBeacon(ctx, BEACON, "11", "2").getNrLokNos());

		// The tag text "AMS-1004" starts JobListActivity with the location 1004 in the
		// NFCQueryLocation extra.
		c.newIntent(tagIntent("AMS-1004"));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent list = nextStartedActivity(main);
		assertEquals(JobListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("1004", list.getStringExtra("NFCQueryLocation"));

		// Location 1009 has only the added repair, so the same tag format opens RepairListActivity
		// instead.
		c.newIntent(tagIntent("AMS-1009"));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(RepairListActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());

		// A tag that starts the app finds the location in the saved list before any sync.
		setStatic(ZASState.class, "instance", null);
		MeltaNex cold = Robolectric.buildActivity(MeltaNex.class, tagIntent("AMS-1001_B")).setup().get();
		waitFor(() -> shadowOf(cold).peekNextStartedActivity() != null);
		Intent withSide = nextStartedActivity(cold);
		assertEquals(JobListActivity.class.getName(), withSide.getComponent().getClassName());
		assertEquals("B", withSide.getStringExtra("NFCQuerySide"));

		ShadowToast.reset();
		c.newIntent(tagIntent("XYZ-1001"));
		// A text without the AMS prefix only produces the format toast, and no activity is
		// started.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Zły format TAG'a, użyj: AMS-NrLok lub AMS-NrLok_Str", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);
	}

	/**
	 * Reports whether any ranged region has the unique id "AMSiBeacons".
	 */
	private boolean ranging() {
		boolean ranging = false;
		for (Region r : BeaconManager.getInstanceForApplication(ctx).getRangedRegions())
			ranging |= "AMSiBeacons".equals(r.getUniqueId());
		return ranging;
	}

	/** The host's part of an NFC read: NDEF_DISCOVERED, text/plain, a tag whose NDEF message holds one text record. */
	private Intent tagIntent(String text) throws Exception {
		NdefRecord record = NdefRecord.createTextRecord("pl", text);
		NdefMessage msg = new NdefMessage(record);
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", msg);
		ndef.putInt("ndefmaxlength", 137);
		ndef.putInt("ndefcardstate", 2);
		ndef.putInt("ndeftype", 2);
		// Tag.createMockTag is reached through reflection. It is given an id, one tech entry and
		// the NDEF extras bundle built above.
		Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
				.invoke(null, new byte[] { 1, 2, 3, 4 }, new int[] { 6 }, new Bundle[] { ndef }, 0L);
		Intent i = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		i.setType("text/plain");
		i.putExtra(NfcAdapter.EXTRA_TAG, tag);
		// The same message also goes into EXTRA_NDEF_MESSAGES, so the app sees one text record
		// whichever of the two extras it reads.
		i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { msg });
		return i;
	}
}
