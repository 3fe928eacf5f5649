/* Stand-in for the platform's ExceptionNavigator: finds the innermost meaningful error message. */
package com.meldaria.util;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionNavigator {

	/**
	 * Walks the chain of causes from the given throwable inwards and returns the last message that
	 * is not empty, or null when none has one. Besides getCause(), the wrapped error of a script
	 * error (getTarget()) and the next exception of a SQLException are followed.
	 */
	public static String getLastNotEmptyMessage(Throwable t) {
		String last = null;
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		while (t != null && !seen.containsKey(t)) {
			seen.put(t, Boolean.TRUE);
			String msg;
			try {
				msg = t.getMessage();
			} catch (RuntimeException e) {
				msg = null;
			}
			if (msg != null && msg.trim().length() > 0) {
				last = msg;
			}
			t = next(t);
		}
		return last;
	}

	private static Throwable next(Throwable t) {
		if (t.getCause() != null) {
			return t.getCause();
		}
		if (t instanceof SQLException) {
			return ((SQLException) t).getNextException();
		}
		try {
			Method m = t.getClass().getMethod("getTarget");
			if (Throwable.class.isAssignableFrom(m.getReturnType())) {
				return (Throwable) m.invoke(t);
			}
		} catch (Exception e) {
			// no wrapped target
		}
		return null;
	}
}
