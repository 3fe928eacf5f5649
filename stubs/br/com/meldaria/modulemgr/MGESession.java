/*
 * Stand-in for the platform's MGESession: navigation between HTTP sessions. The stand-in host
 * opens one HTTP session per call, which is its own parent.
 */
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public class MGESession {

	private MGESession() {
	}

	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
