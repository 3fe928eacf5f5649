/* Internal helper of the stand-in ORM (not a platform class): rows and column metadata held in
 * memory, exposed as fresh JDBC result sets (a java.lang.reflect.Proxy implementing
 * RecordableResultSet). Used by RecordableResultSetBuilder, CachedResultPreparedStatement and
 * ResultSetWrapper. */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public final class CachedRows {
	/** Metadata of one column. */
	public static final class Col {
		final String label;
		final String name;
		final String className;
		final int precision;
		final int scale;

		public Col(String label, int type, int precision, int scale) {
			this(label, label, classFor(type), precision, scale);
		}

		Col(String label, String name, String className, int precision, int scale) {
			this.label = label;
			this.name = name;
			this.className = className;
			this.precision = precision;
			this.scale = scale;
		}
	}

	private final List<Col> cols;
	private final List<Object[]> rows;

	public CachedRows(List<Col> cols, List<Object[]> rows) {
		this.cols = cols;
		this.rows = rows;
	}

	/** Reads the remaining rows of rs (at most maxRows when > 0); CLOBs are read as String. */
	public static CachedRows read(ResultSet rs, int maxRows) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		List<Col> cols = new ArrayList<>(n);
		for (int i = 1; i <= n; i++)
			cols.add(new Col(md.getColumnLabel(i), md.getColumnName(i), md.getColumnClassName(i),
					md.getPrecision(i), md.getScale(i)));
		List<Object[]> rows = new ArrayList<>();
		while ((maxRows <= 0 || rows.size() < maxRows) && rs.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++) {
				Object v = rs.getObject(i + 1);
				if (v instanceof Clob) v = new String(br.com.meldaria.jape.core.JapeSupport.clobChars((Clob) v));
				row[i] = v;
			}
			rows.add(row);
		}
		return new CachedRows(cols, rows);
	}

	/** A new, independent result set over the rows (also a RecordableResultSet). */
	public ResultSet newResultSet() {
		return (ResultSet) Proxy.newProxyInstance(CachedRows.class.getClassLoader(), new Class<?>[] { RecordableResultSet.class }, new Cursor());
	}

	static String classFor(int type) {
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			return BigDecimal.class.getName();
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.REAL:
			return Double.class.getName();
		case Types.DATE:
		case Types.TIMESTAMP:
			return Timestamp.class.getName();
		case Types.BOOLEAN:
		case Types.BIT:
			return Boolean.class.getName();
		default:
			return String.class.getName();
		}
	}

	private int index(Object col) throws SQLException {
		if (col instanceof Integer) {
			int i = (Integer) col;
			if (i < 1 || i > cols.size()) throw new SQLException("Coluna inválida: " + i);
			return i - 1;
		}
		String name = (String) col;
		for (int i = 0; i < cols.size(); i++)
			if (cols.get(i).label.equalsIgnoreCase(name)) return i;
		for (int i = 0; i < cols.size(); i++)
			if (cols.get(i).name.equalsIgnoreCase(name)) return i;
		throw new SQLException("Coluna não encontrada: " + name);
	}

	/** State of one result set. */
	private final class Cursor implements InvocationHandler {
		int pos = -1;
		int mark = -1;
		boolean closed;

		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			String name = m.getName();
			int argc = a == null ? 0 : a.length;
			switch (name) {
			case "next":
				check();
				if (pos < rows.size()) pos++;
				return pos < rows.size();
			case "close":
				closed = true;
				return null;
			case "isClosed":
				return closed;
			case "startRecording":
			case "discardPastRecording":
				mark = pos;
				return null;
			case "gotoStartRecording":
				pos = mark;
				return null;
			// getMetaData answers even after close in this stub, whereas a JDBC result set throws
			// SQLException when this method is called on a closed result set.
			case "getMetaData":
				return metaData();
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			case "toString":
				return "CachedResultSet[" + rows.size() + " linhas]";
			// wasNull and every getter not listed below throw SQLFeatureNotSupportedException in
			// this stub, unlike a JDBC ResultSet, where wasNull reports whether the last value
			// read was SQL NULL.
			default:
				if (name.startsWith("get") && argc >= 1 && (a[0] instanceof Integer || a[0] instanceof String)) return get(name, a);
				throw new SQLFeatureNotSupportedException("ResultSet." + name + " não suportado pelo stand-in");
			}
		}

		private void check() throws SQLException {
			if (closed) throw new SQLException("ResultSet fechado");
		}

		private Object get(String getter, Object[] a) throws SQLException {
			check();
			if (pos < 0 || pos >= rows.size()) throw new SQLException("Sem linha corrente");
			Object v = rows.get(pos)[index(a[0])];
			switch (getter) {
			case "getObject":
				return v;
			case "getString":
				return toStr(v);
			case "getBigDecimal":
				return toBig(v);
			case "getInt":
				return v == null ? 0 : toBig(v).intValue();
			case "getLong":
				return v == null ? 0L : toBig(v).longValue();
			case "getDouble":
				return v == null ? 0d : toBig(v).doubleValue();
			case "getTimestamp":
				return toTs(v);
			case "getDate": {
				Timestamp t = toTs(v);
				return t == null ? null : java.sql.Date.valueOf(t.toLocalDateTime().toLocalDate());
			}
			default:
				throw new SQLFeatureNotSupportedException("ResultSet." + getter + " não suportado pelo stand-in");
			}
		}

		private ResultSetMetaData metaData() {
			return (ResultSetMetaData) Proxy.newProxyInstance(CachedRows.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, (p, m, a) -> {
				if (m.getName().equals("getColumnCount")) return cols.size();
				if (m.getName().equals("hashCode")) return System.identityHashCode(p);
				if (m.getName().equals("equals")) return p == a[0];
				if (m.getName().equals("toString")) return "CachedResultSetMetaData";
				// A column index outside 1..count raises IndexOutOfBoundsException in this stub,
				// whereas JDBC's ResultSetMetaData signals a bad column index with SQLException.
				Col c = cols.get((Integer) a[0] - 1);
				switch (m.getName()) {
				case "getColumnLabel":
					return c.label;
				case "getColumnClassName":
					return c.className;
				case "getPrecision":
					return c.precision;
				case "getScale":
					return c.scale;
				// getColumnName, getColumnType and the other metadata methods not handled above
				// throw SQLFeatureNotSupportedException in this stub, while JDBC's
				// ResultSetMetaData provides them.
				default:
					throw new SQLFeatureNotSupportedException("ResultSetMetaData." + m.getName() + " não suportado pelo stand-in");
				}
			});
		}
	}

	static String toStr(Object v) {
		if (v == null) return null;
		if (v instanceof char[]) return new String((char[]) v);
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Timestamp) {
			String s = v.toString();
			return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
		}
		return v.toString();
	}

	static BigDecimal toBig(Object v) throws SQLException {
		if (v == null) return null;
		if (v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
		if (v instanceof Number) return new BigDecimal(v.toString());
		if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = toStr(v).trim();
		if (s.isEmpty()) return null;
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new SQLException("Valor não numérico: " + s);
		}
	}

	static Timestamp toTs(Object v) throws SQLException {
		if (v == null) return null;
		if (v instanceof Timestamp) return (Timestamp) v;
		if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
		if (v instanceof java.time.LocalDateTime) return Timestamp.valueOf((java.time.LocalDateTime) v);
		if (v instanceof java.time.LocalDate) return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
		String s = toStr(v).trim();
		try {
			return s.length() == 10 ? Timestamp.valueOf(s + " 00:00:00") : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Valor não é data: " + s);
		}
	}
}
