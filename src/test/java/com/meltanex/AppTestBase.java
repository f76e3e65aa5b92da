package com.meltanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.meltanex.entities.AccountProfile;
import com.meltanex.providers.TaskListProviderProxy;
import androidx.core.content.FileProvider;

import com.meltanex.tools.ZASCommandProcessor;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.StubServer;

/** Shared set-up: fresh app state, the stand-in server on a free port, and the host's part (services). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context ctx;
	protected StubServer server;
	protected File serverData;

	@Before
	public void resetAppState() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// The host's part: the active network has Internet access.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		setStatic(ZASState.class, "instance", null);
		setStatic(TaskListProviderProxy.class, "instance", null);
		setStatic(ZASCommandProcessor.class, "instance", null);
		// Each test has new app directories: the logger's context and FileProvider's roots go too.
		setStatic(ZASLogger.class, "appContext", null);
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** Starts the stand-in on a free loopback port, on a copy of stubs/data. */
	protected void startServer() throws Exception {
		Path src = new File(System.getProperty("stubs.dir", "stubs"), "data").toPath();
		Path dst = Files.createTempDirectory("stubdata");
		try (Stream<Path> all = Files.walk(src)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path t = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		serverData = dst.toFile();
		server = StubServer.start(0, serverData);
	}

	protected String endpoint() {
		return "http://127.0.0.1:" + server.getPort() + "/mobile/";
	}

	/** Stores an account and makes it the active one, as AddAccountActivity does after AUTH. */
	protected AccountProfile addAccount(String login, String password, String vendor) {
		AccountProfile p = new AccountProfile(login, password, vendor, server != null ? endpoint() : "http://127.0.0.1:9/", null);
		Vector<AccountProfile> all = ZASToolkit.getAccounts(ctx);
		all.add(p);
		ZASToolkit.saveAccounts(ctx, all);
		ZASToolkit.setActiveAccountId(ctx, p.getId());
		ZASToolkit.setStringProperty(ctx, "settings_login", login);
		ZASToolkit.setStringProperty(ctx, "settings_password", password);
		ZASToolkit.setStringProperty(ctx, "settings_vendor", vendor);
		ZASToolkit.setStringProperty(ctx, "settings_endpoint", p.getEndpoint());
		return p;
	}

	/** The host's part for a started IntentService: runs its work on this thread. */
	protected void runService(Class<? extends IntentService> cls, Intent intent) throws Exception {
		IntentService s = Robolectric.buildService(cls, intent).create().get();
		Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(s, intent);
	}

	/** Runs every service the app has asked to start so far (in order), then lets callbacks finish. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService((Class<? extends IntentService>) Class.forName(i.getComponent().getClassName()), i);
		}
	}

	/** Idles the main looper until the condition holds (network replies come on other threads). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}

	/** Starts the app; its first sync loads the stand-in's list. */
	protected ActivityController<MeltaNex> startSynced() throws Exception {
		ActivityController<MeltaNex> c = Robolectric.buildActivity(MeltaNex.class).setup();
		runStartedServices();
		waitFor(() -> ZASState.getInstance(ctx).getCurrentSyncEntity() != null);
		return c;
	}

	/** The host's part of a GPS fix at that place. */
	protected void simulateFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStartedActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** App start with that account, the start-up sync run, then a tap on main row {@code row}: what it starts. */
	protected Intent openMainRow(String login, String password, String vendor, int row) throws Exception {
		if (server == null) startServer();
		addAccount(login, password, vendor);
		MeltaNex main = startSynced().get();
		shadowOf(main.getListView()).performItemClick(row);
		return nextStartedActivity(main);
	}

	/** The values under {@code key} in the rows of a list screen. */
	@SuppressWarnings("unchecked")
	protected static <T> List<T> column(ListView lv, String key) {
		List<T> out = new ArrayList<>();
		for (int k = 0; k < lv.getAdapter().getCount(); k++)
			out.add((T) ((Map<?, ?>) lv.getAdapter().getItem(k)).get(key));
		return out;
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
