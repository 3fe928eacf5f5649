/* Stand-in for the platform's authenticated user: the user code comes from the system property
 * 'usuario_logado' (default 0). */
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {
	private final BigDecimal userID;

	private AuthenticationInfo(BigDecimal userID) {
		this.userID = userID;
	}

	/** The logged user, or null when the system property 'usuario_logado' is not set. */
	public static AuthenticationInfo getCurrentOrNull() {
		String u = System.getProperty("usuario_logado");
		return u == null || u.trim().isEmpty() ? null : new AuthenticationInfo(new BigDecimal(u.trim()));
	}

	/** The logged user (user 0 when 'usuario_logado' is not set). */
	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo a = getCurrentOrNull();
		return a != null ? a : new AuthenticationInfo(BigDecimal.ZERO);
	}

	public BigDecimal getUserID() {
		return userID;
	}
}
