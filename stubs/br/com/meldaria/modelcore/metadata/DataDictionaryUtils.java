/* Stand-in for the platform's data-dictionary utilities, answered from the database metadata of
 * schema CTBZ: additional fields are the columns named AD_*; an entity has a field iff its table
 * (entity dictionary) has that column. */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.core.JapeSupport;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataDictionaryUtils {
	/** Names of the additional (AD_*) columns of the table, in table order. */
	public static List<String> buscaCamposAdicionais(String table) throws Exception {
		List<String> result = new ArrayList<>();
		for (String c : columns(table))
			if (c.toUpperCase().startsWith("AD_")) result.add(c);
		return result;
	}

	/**
	 * Select-list fragment with the additional columns of the given tables (table -> alias used in
	 * the query): ", ALIAS.AD_X AS ALIASAD_X" when prefixFieldsWithAlias, else ", ALIAS.AD_X";
	 * "" when there are none.
	 */
	public static String adicionaCamposAdicionais(Map tableToAlias, boolean prefixFieldsWithAlias) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object o : new TreeMap<Object, Object>(tableToAlias).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String alias = String.valueOf(e.getValue());
			for (String c : buscaCamposAdicionais(String.valueOf(e.getKey()))) {
				sb.append(", ").append(alias).append('.').append(c);
				if (prefixFieldsWithAlias) sb.append(" AS ").append(alias).append(c);
			}
		}
		return sb.toString();
	}

	/** Metadata of entity.field, or null when the entity's table has no such column. */
	public static FieldMetadata getFieldMetadata(String entityName, String field) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		if (e == null || e.getTable() == null) return null;
		String column = e.column(field);
		for (String c : columns(e.getTable()))
			if (c.equalsIgnoreCase(column)) return new Field(c);
		return null;
	}

	private static List<String> columns(String table) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			return new ArrayList<>(JapeSupport.columns(jdbc.getConnection(), table).keySet());
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/** Field metadata with its option list (value -> label); getOptions() is a stand-in hook. */
	public static final class Field implements FieldMetadata {
		private final String name;
		private final Map<String, String> options = new LinkedHashMap<>();

		public Field(String name) {
			this.name = name;
		}

		public void addOption(String value, String label) {
			options.put(value, label);
		}

		public String getName() {
			return name;
		}

		public Map<String, String> getOptions() {
			return Collections.unmodifiableMap(options);
		}
	}
}
