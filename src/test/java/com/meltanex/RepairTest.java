package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.meltanex.entities.RepairEntity;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class RepairTest extends AppTestBase {

	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0 };

	/** App start as jan, the start-up sync run, then the NAPRAWY row: the repair list screen. */
	private RepairListActivity openRepairs() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		startServer();
		networkUp();
		addAccount("jan", "tajne1", "meltanex");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		runStartedServices();
		waitFor(() -> ZASState.getInstance(ctx).getCurrentSyncEntity() != null);
		shadowOf(main.getListView()).performItemClick(1);
		Intent i = nextStartedActivity(main);
		assertEquals(RepairListActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RepairListActivity.class, i).setup().get();
	}

	/** The host's part: the device has a network with Internet access. */
	private void networkUp() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	private RepairActivity openRepair(RepairListActivity list, int pos) {
		shadowOf(list.getListView()).performItemClick(pos);
		Intent i = nextStartedActivity(list);
		assertEquals(RepairActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RepairActivity.class, i).setup().get();
	}

	/** The host's camera app: registered for ACTION_IMAGE_CAPTURE. */
	private void installCameraApp() {
		ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cam);
		IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cam, f);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Rates through RepairRateListActivity: picks the row named {@code rate}, types the comment. */
	private void rate(RepairActivity a, String rate, String comment) {
		a.findViewById(R.id.jaSetRateButton).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RepairRateListActivity.class.getName(), i.getComponent().getClassName());
		RepairRateListActivity r = Robolectric.buildActivity(RepairRateListActivity.class, i).setup().get();
		ListView lv = r.getListView();
		int pos = -1;
		for (int k = 0; k < lv.getAdapter().getCount(); k++)
			if (rate.equals(((java.util.Map<?, ?>) lv.getAdapter().getItem(k)).get("label"))) pos = k;
		shadowOf(lv).performItemClick(pos);
		((EditText) r.findViewById(R.id.commentTextField)).setText(comment);
		r.commitButtonClicked(null);
		assertTrue(r.isFinishing());
		shadowOf(a).receiveResult(i, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
	}

	@Test
	public void repairWithPhotoAndRateIsSentAndLeavesTheList() throws Exception {
		RepairListActivity list = openRepairs();
		assertEquals(3, list.getListView().getAdapter().getCount());
		RepairActivity a = openRepair(list, 0);
		RepairEntity repair = ZASToolkit.findRepairByID(ctx, "501");

		installCameraApp();
		a.findViewById(R.id.jaTakePhotoButton).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(ZASToolkit.getActivePicturesDir(ctx), out.getLastPathSegment()).toPath(), JPEG);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		Dialog review = ShadowDialog.getLatestDialog();
		review.findViewById(R.id.reviewAcceptButton).performClick();
		assertNotNull(repair.getPictureFileName());

		rate(a, "Naprawione", "Dokle\u0107ono r\u00f3g");
		assertTrue(a.findViewById(R.id.jaSendButton).isEnabled());
		a.findViewById(R.id.jaSendButton).performClick();
		assertTrue(a.isFinishing());
		assertFalse(ZASState.getInstance(ctx).getCurrentSyncEntity().getRepairs().contains(repair));

		runStartedServices();
		List<String> got = server.getReceived("jan");
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).contains("kind=\"REPAIR\"") && got.get(0).contains("id=\"501\"")
				&& got.get(0).contains("rate-id=\"11\"") && got.get(0).contains("photo=\"ZASPIC_R_501_"));
		assertTrue(new java.io.File(serverData, "uploads").list().length == 1);
	}
}
