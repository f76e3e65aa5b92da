/*
 * Drives the app as a user would against a StubServer on a fixed loopback port, then prints the
 * main screen's rows and status labels and saves a PNG of that screen. Port, login, password and
 * vendor come from system properties with defaults, and the form's endpoint is built from the same
 * port so the app reaches this server. Each activity is stepped through its lifecycle by hand:
 * launcher, account manager, form, then back to the manager and the launcher, whose resume starts
 * the services that runStartedServices runs.
 */
package com.meltanex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import stubs.StubServer;

/**
 * The app's start (README): the stand-in server on 127.0.0.1, then the launcher as a user runs it.
 * Not a test: run with mvn test -Dtest=StartApp -Dport=18080 -Dlogin=jan -Dpassword=tajne1 -Dvendor=meltanex
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		int port = Integer.getInteger("port", 18080);
		// Unlike startServer, this serves stubs/data itself rather than a temporary copy, on the
		// requested port rather than a free one.
		server = StubServer.start(port, new File(System.getProperty("stubs.dir", "stubs"), "data"));

		ActivityController<MeltaNex> main = Robolectric.buildActivity(MeltaNex.class).setup();
		// No account yet: the launcher opens the account manager, whose button opens the form.
		ActivityController<AccountManagerActivity> manager =
				Robolectric.buildActivity(AccountManagerActivity.class, nextStartedActivity(main.get())).setup();
		// The launcher is paused and stopped while the manager covers it; it is restarted once the
		// account exists.
		main.pause().stop();
		manager.get().findViewById(R.id.addAccountButton).performClick();
		ActivityController<AddAccountActivity> form =
				Robolectric.buildActivity(AddAccountActivity.class, nextStartedActivity(manager.get())).setup();
		manager.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		type(form.get(), R.id.et_login, System.getProperty("login", "jan"));
		type(form.get(), R.id.et_password, System.getProperty("password", "tajne1"));
		type(form.get(), R.id.et_vendor, System.getProperty("vendor", "meltanex"));
		type(form.get(), R.id.et_endpoint, "http://127.0.0.1:" + port + "/mobile/");
		form.get().findViewById(R.id.bt_saveAccount).performClick();
		// The wait ends on either outcome: the form finishing after a passed check, or the status
		// label showing the verify-failed text; waitFor gives up after 15 seconds.
		waitFor(() -> form.get().isFinishing() || ((TextView) form.get().findViewById(R.id.tv_verifyStatus)).getText()
				.toString().equals(form.get().getString(R.string.account_verify_failed)));
		// On success the form is gone, so the message is the latest toast; on failure it is the
		// status label.
		System.out.println("Formularz konta: " + (form.get().isFinishing() ? ShadowToast.getTextOfLatestToast()
				: ((TextView) form.get().findViewById(R.id.tv_verifyStatus)).getText()));
		// A failed account check ends the run here without an error.
		if (!form.get().isFinishing()) return;
		form.pause().stop().destroy();

		// Back from the account manager to the main screen, which starts its services.
		manager.restart().start().resume();
		// Back closes the manager so the launcher can come to the front.
		manager.get().onBackPressed();
		manager.pause().stop().destroy();
		main.restart().start().resume();
		runStartedServices();
		// A last-sync status above zero also ends the wait, so the run goes on even if no list was
		// loaded.
		waitFor(() -> ZASState.getInstance(ctx).getCurrentSyncEntity() != null
				|| ZASState.getInstance(ctx).getLastSyncStatus() > 0);
		// Moves the main looper clock one second ahead so callbacks posted with short delays run
		// before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		ListAdapter rows = main.get().getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			System.out.println(row.get("label") + "  " + row.get("indicatorTitle") + " " + row.get("indicator"));
		}
		System.out.println(((TextView) main.get().findViewById(R.id.syncStatusLabel)).getText());
		System.out.println(((TextView) main.get().findViewById(R.id.transferStatusLabel)).getText());

		// The bitmap takes the decor view's laid-out size, which the w400dp-h720dp qualifier sets;
		// native graphics mode makes draw produce real pixels.
		View screen = main.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist there.
		File png = new File("target", "main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Zrzut ekranu: " + png.getAbsolutePath());
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
