/*
 * Stand-in for the platform's MGESession: navigation between HTTP sessions. A session opened on
 * behalf of another one (e.g. a pop-up of the main window) keeps its parent session as an
 * attribute under PARENT_KEY; a session without that attribute is its own parent.
 */
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public class MGESession {

	/** Attribute of a child HTTP session that holds its parent session. */
	private static final String PARENT_KEY = "mge.sessao.pai";

	private MGESession() {
	}

	public static HttpSession getSessaoPai(HttpSession session) {
		if (session == null) {
			return null;
		}
		Object parent = session.getAttribute(PARENT_KEY);
		return parent instanceof HttpSession ? (HttpSession) parent : session;
	}
}
