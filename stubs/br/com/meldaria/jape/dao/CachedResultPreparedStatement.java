/* Stand-in for the platform's CachedResultPreparedStatement: runs the wrapped statement once per
 * distinct set of parameter values and serves later executions from memory; every executeQuery
 * returns a fresh, closable result set. */
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CachedResultPreparedStatement {
	private static final int MAX_ENTRIES = 2000;

	private final PreparedStatement ps;
	private final TreeMap<Integer, Object> params = new TreeMap<>();
	private int maxRows;
	private final Map<List<Object>, CachedRows> cache = new LinkedHashMap<List<Object>, CachedRows>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<List<Object>, CachedRows> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	public CachedResultPreparedStatement(PreparedStatement ps) {
		this.ps = ps;
	}

	public void setBigDecimal(int idx, BigDecimal value) throws SQLException {
		ps.setBigDecimal(idx, value);
		params.put(idx, value);
	}

	public void setString(int idx, String value) throws SQLException {
		ps.setString(idx, value);
		params.put(idx, value);
	}

	public void setInt(int idx, int value) throws SQLException {
		ps.setInt(idx, value);
		params.put(idx, BigDecimal.valueOf(value));
	}

	/** Limits the rows of every result (0 = no limit). */
	public void setMaxRows(int max) throws SQLException {
		this.maxRows = max;
		ps.setMaxRows(Math.max(max, 0));
	}

	public ResultSet executeQuery() throws SQLException {
		List<Object> key = new ArrayList<>();
		for (Map.Entry<Integer, Object> e : params.entrySet()) {
			key.add(e.getKey());
			key.add(e.getValue());
		}
		key.add(maxRows);
		CachedRows rows = cache.get(key);
		if (rows == null) {
			try (ResultSet rs = ps.executeQuery()) {
				rows = CachedRows.read(rs, maxRows);
			}
			cache.put(key, rows);
		}
		return rows.newResultSet();
	}
}
