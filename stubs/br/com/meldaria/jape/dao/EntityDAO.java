/* Stand-in for the platform's EntityDAO: fields of an entity (its table's columns), conversion of
 * raw JDBC columns to VO values, and compilation of user filter expressions written against entity
 * names ('this.COL', 'Entity.COL') into SQL text over table names. */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.core.JapeSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityDAO {
	private static final Pattern QUALIFIED = Pattern.compile("(?<![\\w.$])([A-Za-z_][\\w]*)\\.(?=[A-Za-z_])");

	private final String entityName;

	public EntityDAO(String entityName) {
		this.entityName = entityName;
	}

	/** Stand-in hook: the DAO's entity. */
	public String getEntityName() {
		return entityName;
	}

	/** SQL pieces of a compiled filter: extra FROM text, WHERE text and its '?' values in order. */
	public static class CompiledCriteria {
		private final String from;
		private final String where;
		private final Collection params;

		public CompiledCriteria(String from, String where, Collection params) {
			this.from = from;
			this.where = where;
			this.params = params;
		}

		public String getFrom() {
			return from;
		}

		public String getWhere() {
			return where;
		}

		public Collection getParams() {
			return params;
		}
	}

	/** The entity's mapped fields. */
	public class SQLProvider {
		/** Field name -> EntityPropertyDescriptor, in table column order. */
		public Map getAllFieldsByName() throws SQLException {
			Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<>();
			JdbcWrapper jdbc = new JdbcWrapper();
			try {
				jdbc.openSession();
				String table = EntityDictionary.getRequired(entityName).getTable();
				for (JapeSupport.Column c : JapeSupport.columns(jdbc.getConnection(), table).values())
					fields.put(c.name, new EntityPropertyDescriptor(c.name));
			} finally {
				closeQuietly(jdbc);
			}
			return fields;
		}
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider();
	}

	/** Value of the descriptor's column in the current row, converted to the VO type (BigDecimal, Timestamp, String, char[] for CLOB). */
	public Object getColumnFromResultSet(ResultSet rs, EntityPropertyDescriptor descriptor, String name) throws SQLException {
		String column = descriptor != null ? descriptor.getField().getName() : name;
		return JapeSupport.normalize(rs.getObject(column));
	}

	/**
	 * Compiles a filter expression of this entity: 'this.COL' becomes TABLE.COL of the entity's table,
	 * 'Entity.COL' uses the table given for Entity in aliases (or the dictionary's table); '?' keep
	 * their order. The movement queries join every table of the alias map themselves, so getFrom() is empty.
	 */
	public CompiledCriteria buildCompiledCriteria(String expression, Map aliases, Object[] params) {
		if (expression == null || expression.trim().isEmpty()) return new CompiledCriteria("", null, new ArrayList());
		Map<String, String> tables = new HashMap<>();
		if (aliases != null)
			for (Object e : aliases.entrySet())
				tables.put(String.valueOf(((Map.Entry) e).getKey()), String.valueOf(((Map.Entry) e).getValue()));
		String own = tables.get(entityName);
		if (own == null) {
			EntityDictionary.Entity e = EntityDictionary.get(entityName);
			own = e != null && e.getTable() != null ? e.getTable() : entityName;
		}
		Object[] values = params == null ? new Object[0] : params;
		List<Object> bound = new ArrayList<>();
		int next = 0;
		StringBuilder out = new StringBuilder();
		int n = expression.length();
		int plain = 0;
		for (int i = 0; i <= n; i++) {
			char c = i < n ? expression.charAt(i) : 0;
			boolean special = i == n || c == '\'' || c == '?';
			if (!special) continue;
			out.append(qualify(expression.substring(plain, i), own, tables));
			if (i == n) break;
			if (c == '\'') {
				int j = expression.indexOf('\'', i + 1);
				j = j < 0 ? n - 1 : j;
				out.append(expression, i, j + 1);
				i = j;
			} else {
				bound.add(next < values.length ? values[next] : null);
				next++;
				out.append('?');
			}
			plain = i + 1;
		}
		return new CompiledCriteria("", out.toString(), bound);
	}

	private static String qualify(String text, String own, Map<String, String> tables) {
		Matcher m = QUALIFIED.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String q = m.group(1);
			String t = q.equalsIgnoreCase("this") ? own : tables.get(q);
			if (t == null) {
				EntityDictionary.Entity e = EntityDictionary.get(q);
				t = e != null && e.getTable() != null ? e.getTable() : q;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(t + "."));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static void closeQuietly(JdbcWrapper jdbc) {
		try {
			JdbcWrapper.closeSession(jdbc);
		} catch (Exception ignored) {
		}
	}
}
