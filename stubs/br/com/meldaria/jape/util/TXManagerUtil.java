/* Stand-in for the platform's transaction-manager lookup: H2 has no transaction timeout, so
 * setting one does nothing. */
package br.com.meldaria.jape.util;

import java.lang.reflect.Proxy;

import javax.transaction.TransactionManager;

public class TXManagerUtil {
	/** The transaction manager of the stand-in container: only setTransactionTimeout is called. */
	private static final TransactionManager INSTANCE = (TransactionManager) Proxy.newProxyInstance(TXManagerUtil.class.getClassLoader(),
			new Class<?>[] { TransactionManager.class }, (proxy, m, a) -> {
				if (m.getName().equals("setTransactionTimeout"))
					return null;
				throw new UnsupportedOperationException(m.getName());
			});

	public static TransactionManager lookup() {
		return INSTANCE;
	}
}
