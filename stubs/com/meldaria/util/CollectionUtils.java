/* Stand-in for the platform's CollectionUtils: splitting a list into chunks. */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

	/**
	 * Splits the list into consecutive chunks of at most size elements, in order. For example 2500
	 * elements with size 1000 give chunks of 1000, 1000 and 500. A null or empty list gives no
	 * chunk; a size below 1 puts the whole list in one chunk.
	 */
	public static Collection splitList(List list, int size) {
		Collection<List> chunks = new ArrayList<List>();
		if (list == null || list.isEmpty()) {
			return chunks;
		}
		int step = size < 1 ? list.size() : size;
		for (int from = 0; from < list.size(); from += step) {
			int to = Math.min(from + step, list.size());
			chunks.add(new ArrayList(list.subList(from, to)));
		}
		return chunks;
	}
}
