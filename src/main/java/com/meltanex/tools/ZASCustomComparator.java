package com.meltanex.tools;

import android.content.Context;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Orders serial-photo rows by their "strona" following the stored side order: the site's own
 * order, else the global default, else none. Sides not in the order follow the known ones in
 * String order; a missing side goes last.
 */
public class ZASCustomComparator implements Comparator<Hashtable<String, Object>> {

	private final Vector<String> order = new Vector<String>();
	/**
	 * Sides met in compare, so rearrange can fix the shown place of those not in the order. Shared
	 * by all instances: the screen sorts with one comparator and drops rows with a newer one.
	 */
	private static final TreeSet<String> seen = new TreeSet<String>();

	public ZASCustomComparator(Context context, String nrLokal) {
		Vector<String> stored = null;
		if (nrLokal != null) {
			stored = ZASToolkit.getSideOrderForSite(context, nrLokal);
		}
		if (stored == null) {
			stored = ZASToolkit.getGlobalDefaultSideOrder(context);
		}
		// Copied, so the stored order is not changed by rearrange; the first occurrence wins.
		if (stored != null) {
			for (int i = 0; i < stored.size(); i++) {
				String side = stored.get(i);
				if (side != null && !order.contains(side)) {
					order.add(side);
				}
			}
		}
	}

	@Override
	public int compare(Hashtable<String, Object> row1, Hashtable<String, Object> row2) {
		return compareSides((String) row1.get("strona"), (String) row2.get("strona"));
	}

	private int compareSides(String side1, String side2) {
		if (side1 != null) seen.add(side1);
		if (side2 != null) seen.add(side2);
		if (side1 == null || side2 == null) {
			if (side1 == side2) return 0;
			return side1 == null ? 1 : -1;
		}
		int place1 = order.indexOf(side1);
		int place2 = order.indexOf(side2);
		if (place1 >= 0 && place2 >= 0) return place1 < place2 ? -1 : (place1 == place2 ? 0 : 1);
		if (place1 >= 0) return -1;
		if (place2 >= 0) return 1;
		return side1.compareTo(side2);
	}

	/**
	 * Moves srcSide to dstSide's place (after it when moving down, before it when moving up).
	 * Only this comparator's copy changes; the "remember" buttons store the order.
	 */
	public void rearrange(Context context, String srcSide, String dstSide) {
		if (srcSide == null || dstSide == null || srcSide.equals(dstSide)) return;
		boolean movingDown = compareSides(srcSide, dstSide) < 0;
		// Sides shown after the ordered ones (in String order) join the order where they are shown.
		for (String side : seen) {
			if (!order.contains(side)) {
				order.add(side);
			}
		}
		order.remove(srcSide);
		int dst = order.indexOf(dstSide);
		order.add(movingDown ? dst + 1 : dst, srcSide);
		ZASLogger.log(context, "ZASCustomComparator", "Side order: " + order);
	}
}
