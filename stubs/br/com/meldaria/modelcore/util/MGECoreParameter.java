/* Stand-in for the platform's system parameters, read from TSIPAR (CHAVE, CODUSU = 0, TIPO,
 * LOGICO, INTEIRO and, when the column exists, TEXTO): a logical parameter is a Boolean (LOGICO 'S'),
 * an integer one a BigDecimal, a text one a String; a missing parameter is null. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MGECoreParameter {
	public static Object getParameter(String key) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			PreparedStatement ps = jdbc.getPreparedStatement("SELECT * FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				String tipo = rs.getString("TIPO");
				String logico = rs.getString("LOGICO");
				BigDecimal inteiro = rs.getBigDecimal("INTEIRO");
				String texto = hasColumn(rs.getMetaData(), "TEXTO") ? rs.getString("TEXTO") : null;
				tipo = tipo == null ? "" : tipo.trim().toUpperCase();
				if (tipo.startsWith("L")) return logico == null ? null : Boolean.valueOf("S".equalsIgnoreCase(logico.trim()));
				if (tipo.startsWith("I") || tipo.startsWith("N")) return inteiro;
				if (tipo.startsWith("T") || tipo.startsWith("C")) return texto;
				if (logico != null) return Boolean.valueOf("S".equalsIgnoreCase(logico.trim()));
				return inteiro != null ? inteiro : texto;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/** Integer value of the parameter (0 when missing). */
	public static int getParameterAsInt(String key) throws Exception {
		Object v = getParameter(key);
		if (v instanceof Number) return ((Number) v).intValue();
		if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
		if (v instanceof String && !((String) v).trim().isEmpty()) return Integer.parseInt(((String) v).trim());
		return 0;
	}

	/** Logical value of the parameter (false when missing). */
	public static boolean getParameterAsBoolean(String key) throws Exception {
		Object v = getParameter(key);
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) return ((Number) v).intValue() != 0;
		return v instanceof String && "S".equalsIgnoreCase(((String) v).trim());
	}

	private static boolean hasColumn(ResultSetMetaData md, String name) throws Exception {
		for (int i = 1; i <= md.getColumnCount(); i++)
			if (md.getColumnLabel(i).equalsIgnoreCase(name)) return true;
		return false;
	}
}
