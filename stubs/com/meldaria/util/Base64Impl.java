/* Stand-in for the platform's Base64Impl: Base64 decoding of text (e.g. a stored CLOB). */
package com.meldaria.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Impl {

	/**
	 * Decodes Base64 text into bytes. Line breaks and other characters outside the Base64 alphabet
	 * are ignored (MIME decoding), so wrapped text decodes as well. A null text gives null.
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getMimeDecoder().decode(text.trim().getBytes(StandardCharsets.ISO_8859_1));
	}
}
