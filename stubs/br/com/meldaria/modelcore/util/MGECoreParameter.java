/* Stand-in for the platform's system parameters, read from TSIPAR (CHAVE, CODUSU = 0, TIPO,
 * LOGICO, INTEIRO, NUMDEC, TEXTO): a logical parameter (TIPO 'L') is a Boolean (LOGICO 'S'), an
 * integer one ('I') a BigDecimal from INTEIRO, a decimal one ('N') a BigDecimal from NUMDEC, a
 * text one ('T') a String; a missing parameter is null. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MGECoreParameter {
	public static Object getParameter(String key) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			PreparedStatement ps = jdbc.getPreparedStatement("SELECT TIPO, LOGICO, INTEIRO, NUMDEC, TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				switch (String.valueOf(rs.getString("TIPO")).trim()) {
				case "L":
					return rs.getString("LOGICO") == null ? null : Boolean.valueOf("S".equals(rs.getString("LOGICO")));
				case "I":
					return rs.getBigDecimal("INTEIRO");
				case "N":
					return rs.getBigDecimal("NUMDEC");
				default:
					return rs.getString("TEXTO");
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/** Integer value of the parameter (0 when missing). */
	public static int getParameterAsInt(String key) throws Exception {
		Object v = getParameter(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	/** Logical value of the parameter (false when missing). */
	public static boolean getParameterAsBoolean(String key) throws Exception {
		return Boolean.TRUE.equals(getParameter(key));
	}
}
