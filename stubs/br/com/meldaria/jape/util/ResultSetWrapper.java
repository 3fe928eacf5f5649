/* Stand-in for the platform's ResultSetWrapper: exposes value objects of a DAO's entity as a JDBC
 * result set (one row per VO: the entity table's columns plus the given extra columns, read from the
 * VO properties of the same names). */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.core.JapeSupport;
import br.com.meldaria.jape.dao.CachedRows;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResultSetWrapper {
	/** Extra column: name and java.sql.Types code. */
	public static class ColumnMetadata {
		private final String name;
		private final int type;

		public ColumnMetadata(String name, int type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}
	}

	private final CachedRows rows;

	private ResultSetWrapper(CachedRows rows) {
		this.rows = rows;
	}

	public static ResultSetWrapper build(List<DynamicVO> vos, EntityDAO dao, List<ColumnMetadata> extra) throws Exception {
		Map<String, CachedRows.Col> cols = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		List<CachedRows.Col> order = new ArrayList<>();
		List<String> names = new ArrayList<>();
		if (extra != null)
			for (ColumnMetadata cm : extra) {
				CachedRows.Col c = new CachedRows.Col(cm.getName(), cm.getType(), cm.getType() == Types.VARCHAR ? 4000 : 9, 0);
				cols.put(cm.getName(), c);
			}
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			String table = EntityDictionary.getRequired(dao.getEntityName()).getTable();
			for (JapeSupport.Column c : JapeSupport.columns(jdbc.getConnection(), table).values()) {
				if (cols.containsKey(c.name)) continue;
				order.add(new CachedRows.Col(c.name, c.type, c.size, c.digits));
				names.add(c.name);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		if (extra != null)
			for (ColumnMetadata cm : extra) {
				if (names.contains(cm.getName())) continue;
				order.add(cols.get(cm.getName()));
				names.add(cm.getName());
			}
		List<Object[]> data = new ArrayList<>();
		for (DynamicVO vo : vos) {
			Object[] row = new Object[names.size()];
			for (int i = 0; i < row.length; i++) {
				Object v = vo.getProperty(names.get(i));
				row[i] = v instanceof char[] ? new String((char[]) v) : v;
			}
			data.add(row);
		}
		return new ResultSetWrapper(new CachedRows(order, data));
	}

	public ResultSet getFowardOnlyResultSet() {
		return rows.newResultSet();
	}
}
