/*
 * Tests the settings screen and app updates against the local test server from the base class. It
 * covers list settings changing the theme, the camera used and when synced data counts as stale,
 * and an update check at start that downloads the offered APK and builds an install intent. It
 * also covers menu update checks that report the latest version, a checksum mismatch and an
 * unreachable server, and a forced update screen shown while the server version is newer. Results
 * of update checks arrive asynchronously, so the tests poll with waitFor instead of idling once.
 */
package com.meltanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.meltanex.tools.ZASToolkit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public class SettingsAndUpdateTest extends AppTestBase {

	@Before
	public void noDialogsYet() {
		// Clears the dialogs recorded earlier so getLatestAlertDialog stays null until this test
		// shows one, which waitForDialog depends on.
		ShadowAlertDialog.reset();
	}

	@Test
	public void settingsScreenChangesWhatTheAppReads() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		MeltaNex main = startSynced().get();
		// Data 10 minutes old is fresh under the default 15 minutes.
		ZASState.getInstance(ctx).getCurrentSyncEntity().setTimestamp(System.currentTimeMillis() - 600000);
		// Advances the main looper by one second so pending main-thread work, such as refreshing
		// the sync label, runs before its color is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(syncLabelHasColor(main, R.color.color_row_status_ok));
		assertFalse(syncLabelHasColor(main, R.color.color_row_status_alert));
		// Clears the services recorded so far, so the later getNextStartedService sees only the
		// sync started after the max-age change.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
		Intent open = nextStartedActivity(main);
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		assertEquals("Ustawienia", settings.getTitle().toString());
		PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(screen.findPreference("settings_updatesUrl"));
		// choose runs the change listener as a tap would; maxAge 300000 ms is 5 minutes, so the
		// 10-minute-old data (600000 ms) turns stale.
		choose(screen, "settings_colorTheme", "green");
		choose(screen, "settings_cameraEngine", "camerax");
		choose(screen, "settings_maxAge", "300000");

		// The next screen has the green theme.
		PhotoGalleryActivity next = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		assertEquals(R.style.AppTheme_Green, (int) shadowOf(next).callGetThemeResId());
		// The in-app camera takes the photo now, the system camera app again after "native".
		JobActivity job = openJob("101");
		job.findViewById(R.id.jaTakePhotoButton).performClick();
		Intent inApp = shadowOf(job).getNextStartedActivityForResult().intent;
		assertEquals(CameraXActivity.class.getName(), inApp.getComponent().getClassName());
		// Returns from the in-app camera unused so the job screen can start the next capture.
		shadowOf(job).receiveResult(inApp, Activity.RESULT_CANCELED, null);
		choose(screen, "settings_cameraEngine", "native");
		job.findViewById(R.id.jaTakePhotoButton).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(job).getNextStartedActivityForResult().intent.getAction());
		// Under 5 minutes the same data is stale: red label and a new sync.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(syncLabelHasColor(main, R.color.color_row_status_alert));
		// The stale data also starts a sync service, the only one recorded since the clear above.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.meltanex.services.SynchronizeService", sync.getComponent().getClassName());
	}

	@Test
	public void updateCheckAtStartAsksThenDownloadsChecksAndInstalls() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		// The update URL points at the test server's port; with the start-up flag set, the main
		// screen checks for updates as soon as it is set up.
		ZASToolkit.setStringProperty(ctx, "settings_updatesUrl", "http://127.0.0.1:" + server.getPort() + "/updates/MeltaNex/");
		ZASToolkit.setBooleanProperty(ctx, "settings_check_updates_on_start", true);
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();

		AlertDialog ask = waitForDialog();
		shadowOf(main).clearNextStartedActivities();
		// The dialog message names the offered file, app-5.03.apk.
		assertTrue(shadowOf(ask).getMessage().toString().contains("app-5.03.apk"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting starts the download asynchronously, so this polls until an install intent is
		// started.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent install = nextStartedActivity(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is handed over as a file-provider content URI with a read grant, so the
		// installer can open it.
		assertEquals("com.meltanex.fileprovider", install.getData().getAuthority());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File apk = new File(ZASToolkit.getExternalStorageDir(ctx), "ZASUpdates/app-5.03.apk");
		assertEquals(ZASToolkit.getUriForFile(ctx, apk), install.getData());
		// The downloaded file matches the server's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(serverData, "updates/app-5.03.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void menuUpdateCheckSaysLatestRejectsBadDownloadAndReportsNoServer() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		ZASToolkit.setStringProperty(ctx, "settings_updatesUrl", "http://127.0.0.1:" + server.getPort() + "/updates/MeltaNex/");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		File updates = new File(serverData, "updates");
		File offered = new File(updates, "app-5.03.apk");

		// The installed APK is what the server offers.
		Files.copy(new File(ctx.getApplicationInfo().sourceDir).toPath(), offered.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Reset so the poll below waits for a toast from this check and not an earlier one.
		ShadowToast.reset();
		assertTrue(shadowOf(main).clickMenuItem(R.id.checkupdate));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Masz najnowszą wersję.", ShadowToast.getTextOfLatestToast());

		// The file changes on the server after the manifest was read: the download is rejected.
		Files.write(offered.toPath(), new byte[] { 'P', 'K', 1 });
		ShadowAlertDialog.reset();
		shadowOf(main).clickMenuItem(R.id.checkupdate);
		AlertDialog ask = waitForDialog();
		// Rewriting the file between the dialog and the accept makes the downloaded bytes differ
		// from what the check read, so the download is refused, its file removed and no install
		// intent started.
		Files.write(offered.toPath(), new byte[] { 'P', 'K', 2 });
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Błąd: suma kontrolna"));
		assertFalse(new File(ZASToolkit.getExternalStorageDir(ctx), "ZASUpdates/app-5.03.apk").exists());
		assertNull(nextStartedActivity(main));

		int closed;
		// Binding port 0 yields a free port, and closing the socket leaves nothing listening
		// there, so the next check cannot connect and reports an error.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ZASToolkit.setStringProperty(ctx, "settings_updatesUrl", "http://127.0.0.1:" + closed + "/updates/");
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.checkupdate);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Błąd sprawdzania aktualizacji"));
	}

	@Test
	public void newerServerVersionForcesUpdateScreen() throws Exception {
		startServer();
		// The server reports version 5.03, which the test treats as newer than the installed app.
		Files.write(new File(serverData, "version.txt").toPath(), "5.03".getBytes());
		addAccount("jan", "tajne1", "meltanex");
		ZASToolkit.setStringProperty(ctx, "settings_updatesUrl", "http://127.0.0.1:" + server.getPort() + "/updates/MeltaNex/");
		ActivityController<MeltaNex> c = startSynced();
		MeltaNex main = c.get();
		shadowOf(main).clearNextStartedActivities();
		// Pausing and resuming the synced main screen makes it open the forced update screen.
		c.pause().resume();
		Intent open = nextStartedActivity(main);
		assertEquals(ForcedUpdateActivity.class.getName(), open.getComponent().getClassName());

		ForcedUpdateActivity forced = Robolectric.buildActivity(ForcedUpdateActivity.class, open).setup().get();
		// Back is refused with a toast and the screen stays open, so the user cannot skip the
		// update.
		forced.onBackPressed();
		assertEquals(ctx.getString(R.string.forced_update_blocked_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(forced.isFinishing());

		forced.findViewById(R.id.forcedUpdateManageAccountsLink).performClick();
		assertEquals(AccountManagerActivity.class.getName(), nextStartedActivity(forced).getComponent().getClassName());

		forced.findViewById(R.id.forcedUpdateNowButton).performClick();
		waitFor(() -> shadowOf(forced).peekNextStartedActivity() != null);
		Intent install = nextStartedActivity(forced);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(new File(ZASToolkit.getExternalStorageDir(ctx), "ZASUpdates/app-5.03.apk").exists());

		TextView status = forced.findViewById(R.id.forcedUpdateStatus);
		// Recheck is enabled only after the download and install step; while the server still
		// reports 5.03, the status says the update is still required.
		waitFor(() -> forced.findViewById(R.id.forcedUpdateRecheckButton).isEnabled());
		forced.findViewById(R.id.forcedUpdateRecheckButton).performClick();
		waitFor(() -> ctx.getString(R.string.forced_update_still_required).equals(status.getText().toString()));
		assertFalse(forced.isFinishing());
		// Once the server reports 5.02, a recheck finishes the forced screen.
		Files.write(new File(serverData, "version.txt").toPath(), "5.02".getBytes());
		forced.findViewById(R.id.forcedUpdateRecheckButton).performClick();
		waitFor(forced::isFinishing);
	}

	/**
	 * Waits for any alert dialog, then checks its title, so an unrelated dialog fails the test
	 * instead of being taken as the update offer.
	 */
	private AlertDialog waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Aktualizacja dostępna", shadowOf(d).getTitle().toString());
		return d;
	}

	/** The user picks a value in a list setting. */
	private static void choose(PreferenceFragmentCompat screen, String key, String value) {
		ListPreference p = screen.findPreference(key);
		// Calls the change listener first so it can refuse the value as on a real tap; the value
		// is stored only when the listener accepts it.
		if (p.callChangeListener(value)) p.setValue(value);
	}

	private boolean syncLabelHasColor(MeltaNex main, int colorRes) {
		Spanned text = (Spanned) ((TextView) main.findViewById(R.id.syncStatusLabel)).getText();
		for (ForegroundColorSpan s : text.getSpans(0, text.length(), ForegroundColorSpan.class))
			if ((s.getForegroundColor() & 0xFFFFFF) == (ContextCompat.getColor(ctx, colorRes) & 0xFFFFFF)) return true;
		return false;
	}

	private JobActivity openJob(String id) {
		// The host has a camera app.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Intent i = new Intent(ctx, JobActivity.class);
		i.putExtra("jobEntity", id);
		// Unlike the openJob used in the first test class, this returns the set-up activity
		// itself.
		return Robolectric.buildActivity(JobActivity.class, i).setup().get();
	}

}
