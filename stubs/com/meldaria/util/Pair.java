/* Stand-in for the platform's Pair: an immutable pair of values. */
package com.meldaria.util;

public class Pair {

	private final Object first;

	private final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object getFirst() {
		return first;
	}

	public Object getSecond() {
		return second;
	}
}
