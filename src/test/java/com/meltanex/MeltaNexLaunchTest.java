/*
 * Starts MeltaNex with one account and checks its menu list. The list has four rows in a fixed
 * order, and each row has its label, the "N/a" indicator and its icon drawable.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MeltaNexLaunchTest extends AppTestBase {

	@Test
	public void withAccountShowsFourRowsWithPinnedIcons() {
		addAccount("jan", "tajne1", "meltanex");
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		ListView list = main.findViewById(android.R.id.list);
		// Measuring and laying out the list gives it a 480 by 2000 area before the adapter is
		// asked for rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		assertEquals(4, list.getAdapter().getCount());
		String[] labels = { "KLEJENIE", "NAPRAWY", "PLAKATY", "PL. DYSTRYBUCJA" };
		int[] icons = { R.drawable.glu, R.drawable.tick, R.drawable.poster, R.drawable.dist };
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.itemLabel)).getText().toString());
			assertEquals("N/a", ((TextView) row.findViewById(R.id.itemIndicator)).getText().toString());
			ImageView icon = row.findViewById(R.id.itemIcon);
			// getCreatedFromResId compares the resource the drawable was loaded from, not its
			// pixels.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
