/*
 * Stand-in for the platform's ConstrutorExpressoesHelper: cleaning of SQL text built by the
 * expression builder. removeBlockAndComments drops, in place, the optional named blocks of a
 * NativeSql (opened by slash-star-NAME, closed by NAME-star-slash), then the remaining block
 * comments and the -- line comments; text inside '...' literals and "..." identifiers is kept.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.jape.sql.NativeSql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConstrutorExpressoesHelper {

	/** A named optional block: the name right after the opening and right before the closing. */
	private static final Pattern NAMED_BLOCK = Pattern.compile("/\\*(\\w+)\\b.*?\\b\\1\\*/", Pattern.DOTALL);

	private ConstrutorExpressoesHelper() {
	}

	public static void removeBlockAndComments(NativeSql sql) throws Exception {
		StringBuffer buf = sql.getSqlBuf();
		String text = removeComments(removeNamedBlocks(buf.toString()));
		buf.setLength(0);
		buf.append(text);
	}

	private static String removeNamedBlocks(String text) {
		Matcher m = NAMED_BLOCK.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, " ");
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Removes comments outside literals; a comment becomes one blank, line breaks are kept. */
	private static String removeComments(String text) {
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"') {
				int end = text.indexOf(c, i + 1);
				// Doubled quotes inside a literal are two adjacent literals for this scan.
				end = end < 0 ? n : end + 1;
				out.append(text, i, end);
				i = end;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				out.append(' ');
			} else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				int end = text.indexOf('\n', i + 2);
				i = end < 0 ? n : end;
				out.append(' ');
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}
}
