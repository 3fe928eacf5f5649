/* Internal helper of the stand-in ORM (not a platform class): value conversion, parameter binding
 * and the column metadata of the tables of schema CTBZ. */
package br.com.meldaria.jape.core;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class JapeSupport {
	/** One column of a table: name, java.sql.Types code, size and decimal digits. */
	public static final class Column {
		public final String name;
		public final int type;
		public final int size;
		public final int digits;

		Column(String name, int type, int size, int digits) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.digits = digits;
		}
	}

	private JapeSupport() {
	}

	/** Value as kept in VOs: numbers as BigDecimal, dates as Timestamp, CLOBs as char[]. */
	public static Object normalize(Object v) throws SQLException {
		if (v == null || v instanceof BigDecimal || v instanceof String || v instanceof Timestamp || v instanceof char[]) return v;
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
		if (v instanceof Number) return BigDecimal.valueOf(((Number) v).doubleValue());
		if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
		if (v instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) v);
		if (v instanceof LocalDate) return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
		if (v instanceof Clob) return clobChars((Clob) v);
		return v;
	}

	public static char[] clobChars(Clob c) throws SQLException {
		try (Reader r = c.getCharacterStream()) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			for (int n; (n = r.read(buf)) > 0;)
				sb.append(buf, 0, n);
			return sb.toString().toCharArray();
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
	}

	/** Binds one value the way the platform callers pass them (char[] for CLOBs, java.util.Date as timestamp). */
	public static void bind(PreparedStatement ps, int idx, Object v) throws SQLException {
		if (v == null) ps.setNull(idx, Types.NULL);
		else if (v instanceof char[]) ps.setString(idx, new String((char[]) v));
		else if (v instanceof java.sql.Date) ps.setDate(idx, (java.sql.Date) v);
		else if (v instanceof Timestamp) ps.setTimestamp(idx, (Timestamp) v);
		else if (v instanceof java.util.Date) ps.setTimestamp(idx, new Timestamp(((java.util.Date) v).getTime()));
		else if (v instanceof BigDecimal) ps.setBigDecimal(idx, (BigDecimal) v);
		else if (v instanceof String) ps.setString(idx, (String) v);
		else if (v instanceof Boolean) ps.setString(idx, ((Boolean) v) ? "S" : "N");
		else ps.setObject(idx, v);
	}

	/** Columns of a table in the connection user's schema, in table order, keyed case-insensitively. */
	public static Map<String, Column> columns(Connection c, String table) throws SQLException {
		String key = table.toUpperCase();
		Map<String, Column> ordered = new LinkedHashMap<>();
		DatabaseMetaData md = c.getMetaData();
		try (ResultSet rs = md.getColumns(null, md.getUserName(), key, null)) {
			while (rs.next()) {
				String n = rs.getString("COLUMN_NAME");
				ordered.put(n, new Column(n, rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
			}
		}
		Map<String, Column> ci = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		ci.putAll(ordered);
		return Collections.unmodifiableMap(new OrderedCI(ordered, ci));
	}

	/** Map iterating in table order while looking keys up case-insensitively. */
	private static final class OrderedCI extends java.util.AbstractMap<String, Column> {
		private final Map<String, Column> ordered;
		private final Map<String, Column> ci;

		OrderedCI(Map<String, Column> ordered, Map<String, Column> ci) {
			this.ordered = ordered;
			this.ci = ci;
		}

		@Override
		public java.util.Set<Map.Entry<String, Column>> entrySet() {
			return ordered.entrySet();
		}

		@Override
		public Column get(Object k) {
			return ci.get(k);
		}

		@Override
		public boolean containsKey(Object k) {
			return ci.containsKey(k);
		}
	}
}
