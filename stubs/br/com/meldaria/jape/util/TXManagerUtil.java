/* Stand-in for the platform's transaction-manager lookup: H2 has no transaction timeout, so
 * setting one does nothing. */
package br.com.meldaria.jape.util;

public class TXManagerUtil {
	private static final TransactionManagerLike INSTANCE = new TransactionManagerLike();

	/** The transaction manager of the stand-in container. */
	public static class TransactionManagerLike {
		public void setTransactionTimeout(int seconds) {
		}
	}

	public static TransactionManagerLike lookup() {
		return INSTANCE;
	}
}
