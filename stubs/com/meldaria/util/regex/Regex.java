/* Stand-in for the platform's Regex: a compiled regular expression (java.util.regex underneath). */
package com.meldaria.util.regex;

import java.util.regex.Pattern;

public class Regex {

	private final Pattern pattern;

	private Regex(Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * Compiles the expression. The flags use java.util.regex.Pattern's numbering (e.g. 34 =
	 * CASE_INSENSITIVE | DOTALL). An invalid expression raises PatternSyntaxException.
	 */
	public static Regex compile(String expression, int flags) {
		return new Regex(Pattern.compile(expression, flags));
	}

	/** A matcher over the text; a StringBuffer is read live, as it is at each reset(). */
	public RegexMatcher matcher(CharSequence text) {
		return new RegexMatcher(pattern.matcher(text), text);
	}
}
