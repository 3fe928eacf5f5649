/* Stand-in for the platform's SessionFile: a named file kept in the HTTP session for download. */
package com.meldaria.util;

public class SessionFile {

	private final String name;

	private final byte[] data;

	public SessionFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	/** The file name. */
	public String getName() {
		return name;
	}

	/** The file content. */
	public byte[] getData() {
		return data;
	}
}
