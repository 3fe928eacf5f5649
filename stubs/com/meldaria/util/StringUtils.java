/* Stand-in for the platform's StringUtils: null-safe text helpers and in-place text edits. */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtils {

	/** Marks the ends of the placeholders written by removeQuotes (a character formulas never hold). */
	private static final char TOKEN_MARK = '\u0001';

	/** Tag of the placeholders of quoted literals, see removeQuotes and rollbackTokens. */
	private static final String LITERAL_TAG = "S";

	/**
	 * The number as text left-padded with zeros to the given width (e.g. 123 with width 6 gives
	 * "000123"); a longer number is kept whole. Null counts as an empty number, all zeros.
	 */
	public static String stringZero(BigDecimal number, int width) {
		String digits = number == null ? "" : number.toPlainString();
		boolean negative = digits.startsWith("-");
		if (negative) {
			digits = digits.substring(1);
		}
		StringBuilder buf = new StringBuilder();
		if (negative) {
			buf.append('-');
		}
		for (int i = digits.length() + buf.length(); i < width; i++) {
			buf.append('0');
		}
		return buf.append(digits).toString();
	}

	/** Null for null, empty or blank text; otherwise the text unchanged. */
	public static String getEmptyAsNull(String text) {
		return isEmpty(text) ? null : text;
	}

	/** "" for null; otherwise the value's text (a BigDecimal in plain notation). */
	public static String getNullAsEmpty(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/** True for null, empty or blank text. */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** True when the text has some non-blank character. */
	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/** The text without leading and trailing blanks; null stays null. */
	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/**
	 * The text left-padded with spaces to the given width; longer text is returned whole, so
	 * callers cut it with substring(0, width). Null counts as empty text.
	 */
	public static String padl(String text, int width) {
		String s = text == null ? "" : text;
		StringBuilder buf = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			buf.append(' ');
		}
		return buf.append(s).toString();
	}

	/** How many times the character occurs in the text (0 for null). */
	public static int countChars(String text, char c) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/** Null-safe equality: two nulls are equal, a null never equals a text. */
	public static boolean safelyEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Replaces, inside the buffer itself, the first occurrence of search (or every occurrence when
	 * all is true) with replace. Text inserted by a replacement is not searched again, so replacing
	 * "=" with "*=" terminates. Case-sensitive; a null or empty search does nothing and a null
	 * replace removes the matches.
	 */
	public static void replaceString(String search, String replace, StringBuffer buf, boolean all) {
		if (buf == null || search == null || search.length() == 0) {
			return;
		}
		String with = replace == null ? "" : replace;
		int pos = buf.indexOf(search);
		while (pos > -1) {
			buf.replace(pos, pos + search.length(), with);
			if (!all) {
				break;
			}
			pos = buf.indexOf(search, pos + with.length());
		}
	}

	/**
	 * Returns a copy of text with every occurrence of search replaced with replace (note the
	 * argument order, different from the StringBuffer form). Null text gives null.
	 */
	public static String replaceString(String text, String search, String replace) {
		if (text == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(text);
		replaceString(search, replace, buf, true);
		return buf.toString();
	}

	/**
	 * Takes every literal delimited by the quote character (quotes included; a backslash escapes
	 * the next character) out of the buffer, leaving a placeholder in its place, and returns the
	 * map placeholder -> literal in order of appearance. Placeholders contain no letters, digits
	 * or signs that other rewrites act upon, apart from the tag "S" (string literal) and a
	 * sequence number, and are put back by rollbackTokens(buf, map, "S"). An unclosed quote is
	 * left in the text.
	 */
	public static Map removeQuotes(StringBuffer buf, char quote) {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		if (buf == null) {
			return tokens;
		}
		int i = 0;
		while (i < buf.length()) {
			if (buf.charAt(i) != quote) {
				i++;
				continue;
			}
			int end = i + 1;
			while (end < buf.length() && buf.charAt(end) != quote) {
				end += buf.charAt(end) == '\\' ? 2 : 1;
			}
			if (end >= buf.length()) {
				break;
			}
			String token = TOKEN_MARK + LITERAL_TAG + tokens.size() + TOKEN_MARK;
			tokens.put(token, buf.substring(i, end + 1));
			buf.replace(i, end + 1, token);
			i += token.length();
		}
		return tokens;
	}

	/**
	 * Puts back into the buffer the literals that removeQuotes took out: every placeholder of the
	 * map whose tag starts with the given prefix ("S" for quoted literals; null or empty restores
	 * all) is replaced with its literal.
	 */
	public static void rollbackTokens(StringBuffer buf, Map tokens, String prefix) {
		if (buf == null || tokens == null) {
			return;
		}
		String start = TOKEN_MARK + (prefix == null ? "" : prefix);
		for (Iterator it = tokens.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String token = String.valueOf(entry.getKey());
			if (token.startsWith(start)) {
				replaceString(token, entry.getValue() == null ? "" : entry.getValue().toString(), buf, true);
			}
		}
	}

	/**
	 * True when every closing delimiter matches an earlier opening one and none is left open, e.g.
	 * "IF(A,(B),C)" is balanced and "F(A))(" is not. Null text is balanced.
	 */
	public static boolean isDelimitersBalanced(String text, char open, char close) {
		if (text == null) {
			return true;
		}
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == open) {
				depth++;
			} else if (c == close) {
				if (--depth < 0) {
					return false;
				}
			}
		}
		return depth == 0;
	}

	/**
	 * Index of the closing delimiter that matches the first opening delimiter at or after start,
	 * e.g. 8 for "IF(A,(B)),X" with start 2. Returns -1 when there is no opening delimiter or it
	 * is never closed.
	 */
	public static int getDelimiterClosingPosition(StringBuffer buf, char open, char close, int start) {
		if (buf == null) {
			return -1;
		}
		int depth = 0;
		for (int i = Math.max(start, 0); i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (c == open) {
				depth++;
			} else if (c == close && depth > 0) {
				if (--depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}
}
