package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltanex.entities.AccountProfile;
import com.meltanex.entities.SyncEntity;
import com.meltanex.tools.ZASCommandProcessor;
import com.meltanex.tools.ZASCustomComparator;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the jobs rest on: the task list parse, sync-id locking, unique names, accounts. */
public class ToolkitRulesTest extends AppTestBase {

	@Test
	public void syncEntityBuildFillsEveryListAndHandsCommandsToTheProcessor() throws Exception {
		addAccount("jan", "tajne1", "meltanex");
		File pictures = ZASToolkit.getActivePicturesDir(ctx);
		pictures.mkdirs();
		File sent = new File(pictures, "SENTZASPIC_101_1.jpg");
		Files.write(sent.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1 });

		String xml = new String(Files.readAllBytes(new File(System.getProperty("stubs.dir", "stubs"),
				"data/tasks-meltanex.xml").toPath()), StandardCharsets.UTF_8);
		int end = xml.lastIndexOf("</");
		xml = xml.substring(0, end) + "<command name=\"RESEND_PHOTO\" params=\"ZASPIC_101_1.jpg\"/>" + xml.substring(end);
		SyncEntity list = new SyncEntity();
		list.build(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());

		assertEquals(6, list.getJobs().size());
		assertEquals(5, list.getRates().size());
		assertEquals(3, list.getRepairs().size());
		assertEquals(3, list.getRepairRates().size());
		assertEquals(3, list.getPosters().size());
		assertEquals(3, list.getReportTypes().size());
		assertEquals(3, list.getPosterDists().size());
		assertEquals(2, list.getPosterGroups().size());
		assertEquals(2, list.getChecks().size());
		assertEquals(2, list.getBeaconMap().size());
		assertEquals("Odbiór", list.getReportTypes().get(0).toString());
		assertNotNull(list.getEntrySequence().get(0));
		assertEquals("Kawa Poranek", list.getJobs().get(0).getNowy_mot());

		ZASCommandProcessor.getInstance().processAll(ctx);
		assertTrue(new File(pictures, "ZASPIC_101_1.jpg").exists());
		assertFalse(sent.exists());
	}

	@Test
	public void queuedRequestIsLockedUnderSyncIdThenUnlockedOrCleared() {
		addAccount("jan", "tajne1", "meltanex");
		String name = ZASToolkit.getUniqueFileName(ctx, "ZASRATE", "101", "SO", true);
		ZASToolkit.serializeObject("<set-rate/>\n", ZASToolkit.getActiveAccountFile(ctx, name));

		String syncId = ZASToolkit.getUniqueSyncID();
		ZASToolkit.lockSyncID(ctx, syncId);
		assertEquals(Arrays.asList(syncId + "." + name), names());
		ZASToolkit.unlockSyncID(ctx, syncId);
		assertEquals(Arrays.asList(name), names());

		// A lock left behind by a killed sync is undone when the state starts.
		ZASToolkit.lockSyncID(ctx, syncId);
		ZASToolkit.unlockUnlinkedSyncIds(ctx);
		assertEquals(Arrays.asList(name), names());

		ZASToolkit.lockSyncID(ctx, syncId);
		ZASToolkit.clearSyncID(ctx, syncId);
		assertTrue(names().isEmpty());
		ZASToolkit.clearSyncID(ctx, null);
	}

	private java.util.List<String> names() {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (String n : ZASToolkit.listActiveAccountFiles(ctx)) {
			if (n.contains("ZASRATE")) out.add(n);
		}
		return out;
	}

	@Test
	public void uniqueFileNamesDifferForTheSameAndForAnEmptyId() {
		addAccount("jan", "tajne1", "meltanex");
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 50; i++) {
			String a = ZASToolkit.getUniqueFileName(ctx, "JATMPZASPIC", "101", "jpg", false);
			String b = ZASToolkit.getUniqueFileName(ctx, "ZASRATE", "", "SO", true);
			assertTrue(a, a.matches("JATMPZASPIC_101_\\d+\\.jpg"));
			assertTrue(b, b.matches("ZASRATE__\\d+\\.SO"));
			assertTrue(names.add(a) && names.add(b));
		}
		assertEquals(ZASToolkit.barePhotoKey("JATMP" + "ZASPIC_1_2.jpg"), ZASToolkit.barePhotoKey("SENTZASPIC_1_2.jpg"));
	}

	@Test
	public void legacySettingsBecomeTheActiveAccountAndAccountsReadBack() {
		ZASToolkit.setStringProperty(ctx, "settings_login", "jan");
		ZASToolkit.setStringProperty(ctx, "settings_password", "tajne1");
		ZASToolkit.setStringProperty(ctx, "settings_vendor", "meltanex");
		ZASToolkit.setStringProperty(ctx, "settings_endpoint", "http://127.0.0.1:9/");
		assertTrue(ZASToolkit.getAccounts(ctx).isEmpty());
		ZASToolkit.migrateToAccountsIfNeeded(ctx);
		ZASToolkit.migrateToAccountsIfNeeded(ctx);

		assertEquals(1, ZASToolkit.getAccounts(ctx).size());
		AccountProfile p = ZASToolkit.getAccounts(ctx).get(0);
		assertEquals("tajne1", p.getPassword());
		assertEquals(p.getId(), ZASToolkit.getActiveAccountId(ctx));
		assertTrue(ZASToolkit.isApplicationConfigured(ctx));
		ZASToolkit.setActiveAccountId(ctx, null);
		assertEquals(null, ZASToolkit.getActiveAccountId(ctx));
		assertFalse(ZASToolkit.isApplicationConfigured(ctx));
	}

	@Test
	public void dropMovesASideAmongSidesTheStoredOrderLacksAfterTheScreenIsResumed() {
		ZASToolkit.seedDefaultGlobalSideOrderIfMissing(ctx);
		java.util.List<Hashtable<String, Object>> rows = new java.util.ArrayList<Hashtable<String, Object>>();
		for (String side : new String[] { "R", "Q", "A" }) {
			Hashtable<String, Object> row = new Hashtable<String, Object>();
			row.put("strona", side);
			rows.add(row);
		}
		Collections.sort(rows, new ZASCustomComparator(ctx, "1001"));
		assertEquals("[A, Q, R]", sides(rows));
		// onResume makes a new comparator; the user drops A onto R.
		ZASCustomComparator resumed = new ZASCustomComparator(ctx, "1001");
		resumed.rearrange(ctx, "A", "R");
		Collections.sort(rows, resumed);
		assertEquals("[Q, R, A]", sides(rows));
	}

	private static String sides(java.util.List<Hashtable<String, Object>> rows) {
		java.util.List<Object> out = new java.util.ArrayList<Object>();
		for (Hashtable<String, Object> row : rows) out.add(row.get("strona"));
		return out.toString();
	}
}
