package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.meltanex.ui.BaseListActivity;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The user's way in (sync from the main screen, then the KLEJENIE row) and the host's camera and gallery. */
public abstract class GluingTestBase extends AppTestBase {
	protected ActivityController<JobListActivity> jobList;

	/** Changes the stand-in's list for jan (his own copy of the vendor list) before the first sync. */
	protected void serverListFor(String from, String to) throws Exception {
		File src = new File(serverData, "tasks-meltanex.xml");
		File dst = new File(serverData, "tasks-jan.xml");
		String xml = Files.readString((dst.isFile() ? dst : src).toPath(), StandardCharsets.UTF_8);
		Files.writeString(dst.toPath(), xml.replace(from, to), StandardCharsets.UTF_8);
	}

	/** Starts the app as jan, lets its sync run against the stand-in and taps KLEJENIE. */
	protected Intent syncAndTapJobs() throws Exception {
		Intent next = openMainRow("jan", "tajne1", "meltanex", 0);
		assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	protected ActivityController<JobListActivity> openJobList() throws Exception {
		return Robolectric.buildActivity(JobListActivity.class, syncAndTapJobs()).setup();
	}

	/** From the job list (opened after a sync the first time), taps the row of that job. */
	protected ActivityController<JobActivity> openJob(String id) throws Exception {
		if (jobList == null) jobList = openJobList();
		JobListActivity list = jobList.get();
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("id"))) {
				tapRow(list, i);
				Intent next = started(list, JobActivity.class.getName());
				assertNotNull(next);
				return Robolectric.buildActivity(JobActivity.class, next).setup();
			}
		}
		throw new AssertionError("no row for job " + id);
	}

	private static boolean is(Intent i, String classOrAction) {
		return classOrAction.equals(i.getAction())
				|| (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()));
	}

	/** The next started activity of that class or action (the host's queue also holds others, e.g. permission requests). */
	protected Intent started(Activity a, String classOrAction) {
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (is(i, classOrAction)) return i;
		return null;
	}

	protected IntentForResult startedForResult(Activity a, String classOrAction) {
		for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
			if (is(r.intent, classOrAction)) return r;
		throw new AssertionError("not started: " + classOrAction);
	}

	/** Photo drafts (JATMP…) in a pictures dir. */
	protected static List<String> drafts(File dir) {
		String[] names = dir.list((d, n) -> n.startsWith("JATMP"));
		return names == null ? List.of() : Arrays.asList(names);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void tapRow(BaseListActivity a, int pos) {
		ListView lv = a.getListView();
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 4000);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
	}

	/** A camera app and a gallery app on the device. */
	protected void installCameraAndGallery() throws Exception {
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Capture");
		pm.addActivityIfNotPresent(cam);
		IntentFilter c = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		c.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(cam, c);
		ComponentName gal = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		pm.addActivityIfNotPresent(gal);
		IntentFilter f = new IntentFilter(Intent.ACTION_GET_CONTENT);
		f.addCategory(Intent.CATEGORY_OPENABLE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		pm.addIntentFilterForActivity(gal, f);
	}

	protected static byte[] jpeg() throws Exception {
		Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The camera app's part: writes a JPEG to the EXTRA_OUTPUT file (a FileProvider Uri under "ext") and returns RESULT_OK. */
	protected void cameraShoots(Activity a, Intent capture) throws Exception {
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.meltanex.fileprovider", out.getAuthority());
		assertTrue(out.getPath(), out.getPath().startsWith("/ext/"));
		File f = new File(ctx.getExternalFilesDir(null), out.getPath().substring(5));
		assertTrue(f.getPath(), f.isFile());
		Files.write(f.toPath(), jpeg());
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** The gallery's part: returns a content Uri with this content. */
	protected void galleryPicks(Activity a, Intent pick, byte[] content) throws Exception {
		File f = File.createTempFile("picked", ".bin", ctx.getFilesDir());
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(content);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(ctx, "com.meltanex.fileprovider", f)));
	}
}
