package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltanex.entities.AccountProfile;
import com.meltanex.tools.ZASCustomComparator;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;

import java.util.Collections;
import java.util.Hashtable;

/** The rules the jobs rest on: moving legacy settings to an account, the side order. */
public class ToolkitRulesTest extends AppTestBase {

	@Test
	public void legacySettingsBecomeTheActiveAccountOnce() {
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
