/* Stand-in for the platform's RegexMatcher: java.util.regex.Matcher semantics over a live text. */
package com.meldaria.util.regex;

import java.util.regex.Matcher;

public class RegexMatcher {

	private final Matcher matcher;

	private final CharSequence text;

	/** Text length when the matcher was last reset; a change means the text was edited. */
	private int length;

	/** Where the next find() continues if the text changed without a reset. */
	private int next;

	RegexMatcher(Matcher matcher, CharSequence text) {
		this.matcher = matcher;
		this.text = text;
		this.length = text.length();
	}

	/**
	 * Finds the next match. The text is read as it is now: callers that edit the underlying
	 * buffer call reset() to scan it again from the start; if they do not, the search goes on from
	 * the end of the previous match within the edited text.
	 */
	public boolean find() {
		if (text.length() != length) {
			length = text.length();
			if (next > length) {
				return false;
			}
			boolean found = matcher.find(next);
			remember(found);
			return found;
		}
		boolean found = matcher.find();
		remember(found);
		return found;
	}

	public String group() {
		return matcher.group();
	}

	public int start() {
		return matcher.start();
	}

	public int end() {
		return matcher.end();
	}

	public int start(int group) {
		return matcher.start(group);
	}

	public int end(int group) {
		return matcher.end(group);
	}

	/** Forgets the previous matches and rereads the text, so the next find() starts at 0. */
	public void reset() {
		matcher.reset();
		length = text.length();
		next = 0;
	}

	private void remember(boolean found) {
		if (found) {
			next = matcher.end() == matcher.start() ? matcher.end() + 1 : matcher.end();
		}
	}
}
