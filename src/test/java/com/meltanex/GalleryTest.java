/*
 * Drives the photo gallery end to end against the test server. It seeds the active account's
 * pictures folder with a draft, a photo the upload service has already sent and a queued photo
 * with no history entry, plus one photo in another account's folder. It then opens the gallery
 * from the main menu and checks the counts, the status and page badges, and the case-insensitive
 * filter. Next it checks the full-screen dialog's share intent and the resend flow, where a sent
 * photo needs confirmation and a draft is queued at once. The helpers find grid tiles by the first
 * line of their caption.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GalleryTest extends AppTestBase {

	/**
	 * Written unchanged into every photo file the test creates, so each file has the same small
	 * fixed content.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, (byte) 0xFF, (byte) 0xD9 };

	@Test
	public void galleryShowsAccountPhotosFiltersResendsAndShares() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		// Called after the account is added, so the files go into the folder the app reports for
		// that account.
		File pics = ZASToolkit.getActivePicturesDir(ctx);
		pics.mkdirs();
		// A draft of job 101, and job 104's photo queued and then sent by the upload service.
		photo(pics, "JATMPZASPIC_101_20240506100000000.jpg", 3);
		ZASToolkit.recordPhotoDraft(ctx, "ZASPIC_101_20240506100000000.jpg", "ul. Marszałkowska 10", "A");
		photo(pics, "ZASPIC_104_20240506100100000.jpg", 2);
		ZASToolkit.recordPhotoQueued(ctx, "Zdjęcie: ZASPIC_104_20240506100100000.jpg", "ZASPIC_104_20240506100100000.jpg", "Al. Jerozolimskie 55", "A");
		runService(UploadService.class, new Intent(ctx, UploadService.class));
		File atServer = new File(serverData, "uploads/ZASPIC_104_20240506100100000.jpg");
		assertTrue(atServer.delete());
		// Queued with no history entry; and a photo of another account.
		photo(pics, "ZASPIC_105_20240506100200000.jpg", 1);
		File other = ZASToolkit.getPicturesDir(ctx, "innekonto");
		other.mkdirs();
		photo(other, "ZASPIC_106_20240506100300000.jpg", 0);

		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		assertTrue(shadowOf(main).clickMenuItem(R.id.photoGallery));
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, nextStartedActivity(main)).setup().get();
		TextView title = gallery.findViewById(R.id.galleryTitle);
		assertEquals("Zdjęcia: 3 z 3", title.getText().toString());
		GridView grid = gallery.findViewById(R.id.galleryGrid);
		Map<String, View> tiles = tiles(grid);
		assertTile(tiles.get("ul. Marszałkowska 10"), "SZKIC", "Strona A");
		assertTile(tiles.get("Al. Jerozolimskie 55"), "WYSŁANE", "Strona A");
		// With no history entry, the caption falls back to the job number and the page badge is
		// hidden, which is why the expected page is null.
		assertTile(tiles.get("Klejenie #105"), "W KOLEJCE", null);

		EditText filter = gallery.findViewById(R.id.searchTextField);
		// The upper-case filter still matches the mixed-case caption, so matching ignores case;
		// the title then shows the filtered count out of the unfiltered total.
		filter.setText("JEROZOL");
		assertEquals("Zdjęcia: 1 z 3", title.getText().toString());
		assertEquals(1, grid.getAdapter().getCount());

		// Full screen of the sent photo.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Dialog full = ShadowDialog.getLatestDialog();
		// The caption's first line is the place, and more text follows after the newline.
		assertTrue(((TextView) full.findViewById(R.id.fullscreenCaption)).getText().toString().startsWith("Al. Jerozolimskie 55\n"));
		assertEquals("Strona A", ((TextView) full.findViewById(R.id.fullscreenPageBadge)).getText().toString());

		full.findViewById(R.id.fullscreenShareButton).performClick();
		Intent chooser = nextStartedActivity(gallery);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// After upload, the local file carries the SENT prefix, and the shared Uri must point at
		// that renamed file.
		assertEquals(ZASToolkit.getUriForFile(ctx, new File(pics, "SENTZASPIC_104_20240506100100000.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("com.meltanex.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
		// Without the read grant, the app picked from the chooser could not open the provider Uri.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Resend of a sent photo asks first, then the stand-in receives it again.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		full.findViewById(R.id.fullscreenResendButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A photo already sent gets a confirmation question before it is queued again.
		assertEquals("Zdjęcie było już wysłane. Wysłać ponownie?", shadowOf(ask).getMessage().toString());
		ShadowToast.reset();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast is polled for, not read at once, because it appears some time after the tap.
		waitFor(() -> "Zdjęcie dodane do kolejki".equals(ShadowToast.getTextOfLatestToast()));
		// The filter is still on, so position 0 is the same photo, now back in the queue.
		assertEquals("W KOLEJCE", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tileStatusBadge)).getText().toString());
		// Runs the upload service started by the resend. The server file reappears, and the local
		// SENT file stays in place.
		runStartedServices();
		assertTrue(atServer.exists());
		assertTrue(new File(pics, "SENTZASPIC_104_20240506100100000.jpg").exists());

		// A draft is queued at once, without the question.
		filter.setText("");
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		// The position is looked up again after clearing the filter, because the unfiltered order
		// is not fixed by the test.
		int draft = position(grid, "ul. Marszałkowska 10");
		grid.performItemClick(grid.getAdapter().getView(draft, null, grid), draft, draft);
		ShadowDialog.getLatestDialog().findViewById(R.id.fullscreenResendButton).performClick();
		waitFor(() -> "Zdjęcie dodane do kolejki".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(new File(pics, "ZASPIC_101_20240506100000000.jpg").exists());
		assertFalse(new File(pics, "JATMPZASPIC_101_20240506100000000.jpg").exists());
	}

	/**
	 * Backdates the modification time by whole minutes. For example, 3 gives 180000 ms earlier;
	 * the long multiplier keeps the product in long arithmetic.
	 */
	private static void photo(File dir, String name, int minutesAgo) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), JPEG);
		f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
	}

	/**
	 * Keys each tile by its caption's first line. A caption without a newline makes substring
	 * throw, and a repeated place keeps only the last tile.
	 */
	private static Map<String, View> tiles(GridView grid) {
		Map<String, View> byPlace = new HashMap<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			String caption = ((TextView) tile.findViewById(R.id.tileCaption)).getText().toString();
			byPlace.put(caption.substring(0, caption.indexOf('\n')), tile);
		}
		return byPlace;
	}

	/**
	 * Returns the first index whose caption starts with the place followed by a newline, and fails
	 * with the place as its message when no tile matches.
	 */
	private static int position(GridView grid, String place) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String caption = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tileCaption)).getText().toString();
			if (caption.startsWith(place + "\n")) return i;
		}
		throw new AssertionError(place);
	}

	/**
	 * A null page means the page badge must be GONE rather than showing text.
	 */
	private static void assertTile(View tile, String status, String page) {
		assertEquals(status, ((TextView) tile.findViewById(R.id.tileStatusBadge)).getText().toString());
		TextView pageBadge = tile.findViewById(R.id.tilePageBadge);
		if (page == null) assertEquals(View.GONE, pageBadge.getVisibility());
		else assertEquals(page, pageBadge.getText().toString());
	}
}
