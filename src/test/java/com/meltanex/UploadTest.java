package com.meltanex;

import static org.junit.Assert.assertArrayEquals;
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

import com.meltanex.entities.AccountProfile;
import com.meltanex.entities.TransferEvent;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class UploadTest extends AppTestBase {

	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	@Test
	public void queuedPhotoIsSentAfterLoginRenamedAndRecorded() throws Exception {
		startServer();
		AccountProfile ewa = addAccount("ewa", "tajne2", "meltanex");
		File ewaPhoto = queuePhoto("102");
		addAccount("jan", "tajne1", "meltanex");
		File photo = queuePhoto("101");

		Robolectric.buildActivity(MeltaNex.class).setup();
		runStartedServices();

		File sent = new File(serverData, "uploads/" + photo.getName());
		assertArrayEquals(JPEG, Files.readAllBytes(sent.toPath()));
		assertFalse(photo.exists());
		assertTrue(new File(photo.getParentFile(), "SENT" + photo.getName()).exists());
		TransferEvent e = ZASToolkit.getTransferEvents(ctx).lastElement();
		assertEquals(photo.getName(), e.getCorrelationKey());
		assertTrue(e.isDone());
		assertEquals(0, ZASToolkit.countPendingTransfers(ctx, ZASToolkit.getActiveAccountId(ctx)));
		// the other account's queue waits for its own turn
		assertTrue(ewaPhoto.exists());
		assertFalse(new File(serverData, "uploads/" + ewaPhoto.getName()).exists());
		assertEquals(1, ZASToolkit.countPendingTransfers(ctx, ewa.getId()));
	}

	@Test
	public void emptyAndForeignFilesLeaveTheQueueAndBrakSesjiKeepsThePhoto() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		File empty = queuePhoto("102");
		Files.write(empty.toPath(), new byte[0]);
		File text = queuePhoto("103");
		Files.write(text.toPath(), "nie zdjecie".getBytes(StandardCharsets.UTF_8));
		// the server no longer knows this session
		ZASState.getInstance(ctx).setCurrentSessionID("0BADC0DE");

		runService(UploadService.class, new Intent(ctx, UploadService.class));
		assertFalse(empty.exists());
		assertFalse(text.exists());
		assertFalse(new File(serverData, "uploads/" + empty.getName()).exists());

		File photo = queuePhoto("101");
		runService(UploadService.class, new Intent(ctx, UploadService.class));
		assertTrue(photo.exists());
		assertFalse(new File(serverData, "uploads/" + photo.getName()).exists());
		assertNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));
		for (TransferEvent e : ZASToolkit.getTransferEvents(ctx))
			assertFalse(e.getCorrelationKey().equals(text.getName()));

		runService(UploadService.class, new Intent(ctx, UploadService.class));
		assertFalse(photo.exists());
		assertTrue(new File(serverData, "uploads/" + photo.getName()).exists());
		assertNotNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));
	}

	@Test
	public void transfersScreenShowsPendingAndDoneAndAgreesWithTheMainCount() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		File photo = queuePhoto("101");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		runStartedServices();
		String rate = ZASToolkit.getUniqueFileName(ctx, "ZASRATE", "102", "SO", true);
		ZASToolkit.serializeObject(ZASToolkit.createRateXMLString(ctx, "102", "1", "", "", "nophoto", ""), ZASToolkit.getActiveAccountFile(ctx, rate));
		ZASToolkit.recordTransferQueued(ctx, "JOB_RATE", "Klejenie #102", rate);
		ZASToolkit.recordPhotoDraft(ctx, "ZASPIC_103_1.jpg", "1001", "A");

		main.validateStatus();
		String label = ((TextView) main.findViewById(R.id.transferStatusLabel)).getText().toString().replace('\u00a0', ' ');
		assertTrue(label, label.matches(".*TRANSFER:\\s+1"));

		shadowOf(main).clickMenuItem(R.id.transfers);
		assertEquals(PhotoListActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
		main.findViewById(R.id.transferStatusLabel).performClick();
		Intent open = nextStartedActivity(main);
		assertEquals(PhotoListActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<PhotoListActivity> shown = Robolectric.buildActivity(PhotoListActivity.class, open).setup();
		PhotoListActivity screen = shown.get();
		assertEquals(View.GONE, screen.findViewById(R.id.sendDebugLogButton).getVisibility());
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm dd.MM", Locale.getDefault());
		Vector<TransferEvent> events = ZASToolkit.getTransferEvents(ctx);
		assertEquals("Oczekujące", text(list, 0, R.id.transferSectionHeader));
		assertEquals("Klejenie #102", text(list, 1, R.id.transferLabel));
		assertEquals("Oczekuje od " + fmt.format(new Date(events.get(1).getQueuedAt())), text(list, 1, R.id.transferDate));
		assertEquals("Zrealizowane", text(list, 2, R.id.transferSectionHeader));
		assertEquals("Zdjęcie: " + photo.getName(), text(list, 3, R.id.transferLabel));
		assertEquals("Wysłano " + fmt.format(new Date(events.get(0).getCompletedAt())), text(list, 3, R.id.transferDate));
		shown.pause().stop().destroy();
		ZASToolkit.recordTransferQueued(ctx, "JOB_RATE", "Klejenie #104", "ZASRATE_104.so");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void resendPhotoCommandRequeuesThePhotoAndItIsSentAgain() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		File photo = queuePhoto("101");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		runStartedServices();
		File onServer = new File(serverData, "uploads/" + photo.getName());
		assertTrue(onServer.delete());

		Files.write(new File(serverData, "commands-jan.txt").toPath(), ("RESEND_PHOTO " + photo.getName() + "\n").getBytes(StandardCharsets.UTF_8));
		shadowOf(main).clickMenuItem(R.id.forcesync);
		runStartedServices();

		assertArrayEquals(JPEG, Files.readAllBytes(onServer.toPath()));
		assertFalse(photo.exists());
		assertTrue(new File(photo.getParentFile(), "SENT" + photo.getName()).exists());
		TransferEvent again = ZASToolkit.getTransferEvents(ctx).lastElement();
		assertEquals("Zdjęcie: " + photo.getName() + " (ponowna wysyłka)", again.getLabel());
		assertTrue(again.isDone());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A photo queued as JobActivity queues it (ZASPIC file in the active pictures dir). */
	private File queuePhoto(String jobId) throws Exception {
		String name = ZASToolkit.getUniqueFileName(ctx, "JATMPZASPIC", jobId, "jpg", false).split("TMP")[1];
		File f = new File(ZASToolkit.getActivePicturesDir(ctx), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), JPEG);
		ZASToolkit.recordPhotoQueued(ctx, "Zdjęcie: " + name, name, "ul. Marszałkowska 10", "A");
		return f;
	}

	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
