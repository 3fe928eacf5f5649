/* Stand-in for the platform's ParameterUtils: same TSIPAR lookup as MGECoreParameter. */
package br.com.meldaria.modelcore.util;

public class ParameterUtils {
	public static Object getParameter(String key) throws Exception {
		return MGECoreParameter.getParameter(key);
	}
}
