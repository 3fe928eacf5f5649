/* Stand-in for the platform's session context: properties of the current thread (inherited by
 * threads it starts); 'usuario_logado' (BigDecimal) and 'authInfo' (AuthenticationInfo) default to
 * the system property 'usuario_logado' (0 when unset). */
package br.com.meldaria.jape.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.HashMap;
import java.util.Map;

public class JapeSessionContext {
	private static final InheritableThreadLocal<Map<String, Object>> PROPS = new InheritableThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<>();
		}

		@Override
		protected Map<String, Object> childValue(Map<String, Object> parent) {
			return new HashMap<>(parent);
		}
	};

	public static Object getRequiredProperty(String name) {
		Map<String, Object> m = PROPS.get();
		if (m.containsKey(name)) return m.get(name);
		if ("usuario_logado".equals(name)) return AuthenticationInfo.getCurrent().getUserID();
		if ("authInfo".equals(name)) return AuthenticationInfo.getCurrent();
		return null;
	}

	public static void putProperty(String name, Object value) {
		PROPS.get().put(name, value);
	}

	public static void removeProperty(String name) {
		PROPS.get().remove(name);
	}
}
