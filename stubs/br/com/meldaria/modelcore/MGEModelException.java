/* Stand-in for the platform's business exception. throwMe always throws: an MGEModelException is
 * rethrown as is, anything else is wrapped keeping the last non-empty message of its cause chain. */
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public static void throwMe(Throwable t) throws MGEModelException {
		if (t instanceof MGEModelException) throw (MGEModelException) t;
		String message = null;
		Throwable last = t;
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (c.getMessage() != null && !c.getMessage().trim().isEmpty()) message = c.getMessage();
			last = c;
		}
		if (message == null) message = last == null ? "Erro desconhecido" : last.toString();
		throw new MGEModelException(message, t);
	}
}
