/* Stand-in for the platform's UIDGenerator: unique ids usable inside SQL identifiers. */
package com.meldaria.util;

import java.util.concurrent.atomic.AtomicLong;

public class UIDGenerator {

	private static final AtomicLong COUNTER = new AtomicLong();

	private static final String START = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

	/**
	 * Returns an id unique within this JVM run and unlikely to repeat across runs: the start time
	 * of the run and a sequence number, both in base 36, made only of letters and digits
	 * (e.g. "LXK3Q0ZA0001"), so it can be appended to SQL identifiers and attribute keys.
	 */
	public static String getNextID() {
		String seq = Long.toString(COUNTER.incrementAndGet(), 36).toUpperCase();
		StringBuilder id = new StringBuilder(START);
		for (int i = seq.length(); i < 4; i++) {
			id.append('0');
		}
		return id.append(seq).toString();
	}
}
