/* Stand-in for the platform's MapUtils: a map ordered by its values. */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/**
	 * Returns a new map with the same entries, iterated in the order of their values as sorted by
	 * the comparator (natural order of the values when the comparator is null). The sort is
	 * stable, so entries with equal values keep the source map's order.
	 */
	public static Map sortByValue(Map map, final Comparator comparator) {
		Map result = new LinkedHashMap();
		if (map == null) {
			return result;
		}
		List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry>() {
			public int compare(Map.Entry e1, Map.Entry e2) {
				if (comparator != null) {
					return comparator.compare(e1.getValue(), e2.getValue());
				}
				return ((Comparable) e1.getValue()).compareTo(e2.getValue());
			}
		});
		for (Map.Entry entry : entries) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
