/*
 * Stand-in for the platform's SWRepositoryUtils: location of the file repository. The base folder
 * comes from the system property 'ctbz.repositorio'; without it there is no repository (null).
 */
package br.com.meldaria.modelcore.util;

import java.io.File;

public class SWRepositoryUtils {

	private SWRepositoryUtils() {
	}

	public static File getBaseFolder() {
		String folder = System.getProperty("ctbz.repositorio");
		if (folder == null || folder.trim().length() == 0) {
			return null;
		}
		return new File(folder.trim());
	}
}
