/* Implementation of the stand-in value objects (DynamicVO/EntityVO, and CampoVO for 'dd.Campo'):
 * a case-insensitive map of property values (numbers as BigDecimal, dates as Timestamp, CLOBs as
 * char[]); relations named in the entity dictionary are loaded lazily. */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.core.JapeSupport;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EntityVOImpl implements CampoVO {
	private static final Object NOT_LOADED = new Object();

	private final String entityName;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> relations = new HashMap<>();
	private boolean aceptTransient;
	private Object[] storedKey;

	public EntityVOImpl(String entityName) {
		this.entityName = entityName;
	}

	/** Stand-in hook: the VO's entity. */
	public String getEntityName() {
		return entityName;
	}

	/** Stand-in hook: the property values (column name -> value), live. */
	public Map<String, Object> getValues() {
		return values;
	}

	/** Stand-in hook: key values of the stored row this VO came from (null when not stored). */
	public Object[] getStoredKey() {
		return storedKey;
	}

	/** Stand-in hook: records the key of the stored row. */
	public void setStoredKey(Object[] key) {
		this.storedKey = key;
	}

	public void setAceptTransientProperties(boolean accept) {
		this.aceptTransient = accept;
	}

	public void setPrimaryKey(EntityPrimaryKey pk) {
		Object[] v = pk.getValues();
		List<String> cols = EntityDictionary.getRequired(entityName).getPrimaryKey();
		if (cols.size() != v.length) throw new IllegalArgumentException("Chave de " + entityName + " tem " + cols.size() + " colunas " + cols);
		for (int i = 0; i < v.length; i++)
			put(cols.get(i), v[i]);
		relations.clear();
	}

	public void setProperty(String name, Object value) {
		String col = column(name);
		if (!aceptTransient && !isField(col)) throw new IllegalArgumentException("Propriedade '" + name + "' não existe na entidade " + entityName);
		put(col, value);
		forgetRelationsOf(col);
	}

	public Object getProperty(String name) {
		int dot = name.indexOf('.');
		if (dot > 0 && !values.containsKey(name)) {
			DynamicVO rel = asDymamicVO(name.substring(0, dot));
			return rel == null ? null : rel.getProperty(name.substring(dot + 1));
		}
		return values.get(column(name));
	}

	public DynamicVO asDymamicVO(String relation) {
		Object cached = relations.getOrDefault(relation, NOT_LOADED);
		if (cached == NOT_LOADED) {
			cached = loadRelation(relation);
			relations.put(relation, cached);
		}
		return (DynamicVO) cached;
	}

	public BigDecimal asBigDecimal(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof Number) return new BigDecimal(v.toString());
		if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = str(v).trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal b = asBigDecimal(name);
		return b == null ? BigDecimal.ZERO : b;
	}

	public String asString(String name) {
		return str(getProperty(name));
	}

	public Timestamp asTimestamp(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof Timestamp) return (Timestamp) v;
		if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
		String s = str(v).trim();
		if (s.isEmpty()) return null;
		return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
	}

	public int asInt(String name) {
		BigDecimal b = asBigDecimal(name);
		return b == null ? 0 : b.intValue();
	}

	public long asLong(String name) {
		BigDecimal b = asBigDecimal(name);
		return b == null ? 0L : b.longValue();
	}

	public double asDouble(String name) {
		BigDecimal b = asBigDecimal(name);
		return b == null ? 0d : b.doubleValue();
	}

	public boolean asBoolean(String name) {
		Object v = getProperty(name);
		if (v instanceof Boolean) return (Boolean) v;
		String s = str(v);
		return s != null && ("S".equalsIgnoreCase(s.trim()) || "true".equalsIgnoreCase(s.trim()));
	}

	public char[] asClob(String name) {
		Object v = getProperty(name);
		if (v == null) return null;
		if (v instanceof char[]) return (char[]) v;
		if (v instanceof Clob) {
			try {
				return JapeSupport.clobChars((Clob) v);
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return str(v).toCharArray();
	}

	/** dd.Campo: number of the field. */
	public BigDecimal getNumero() {
		return asBigDecimal("numero");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(entityName).append('{');
		for (Map.Entry<String, Object> e : values.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue() instanceof char[] ? new String((char[]) e.getValue()) : e.getValue()).append(", ");
		return sb.append('}').toString();
	}

	private void put(String col, Object value) {
		try {
			values.put(col, JapeSupport.normalize(value));
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void forgetRelationsOf(String col) {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		if (e == null) return;
		for (EntityDictionary.Relation r : e.getRelations().values())
			for (String c : r.getColumns())
				if (c.equalsIgnoreCase(col)) relations.remove(r.getName());
	}

	private String column(String name) {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		return e == null ? name : e.column(name);
	}

	private boolean isField(String col) {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		if (e == null || e.getTable() == null) return true;
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			Map<String, JapeSupport.Column> cols = JapeSupport.columns(jdbc.getConnection(), e.getTable());
			return cols.isEmpty() || cols.containsKey(col);
		} catch (java.sql.SQLException ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		} finally {
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception ignored) {
			}
		}
	}

	private DynamicVO loadRelation(String relation) {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		EntityDictionary.Relation r = e == null ? null : e.getRelation(relation);
		if (r == null) throw new IllegalArgumentException("Relação '" + relation + "' não cadastrada para a entidade " + entityName);
		List<String> targetKey = Collections.emptyList();
		if (r.getTargetColumns().contains(null)) targetKey = EntityDictionary.getRequired(r.getTarget()).getPrimaryKey();
		StringBuilder where = new StringBuilder();
		Object[] args = new Object[r.getColumns().size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = values.get(r.getColumns().get(i));
			if (args[i] == null) return null;
			String tc = r.getTargetColumns().get(i) != null ? r.getTargetColumns().get(i) : targetKey.get(i);
			where.append(i > 0 ? " AND " : "").append("this.").append(tc).append(" = ?");
		}
		try {
			FinderWrapper f = new FinderWrapper(r.getTarget(), where.toString(), args);
			f.setMaxResults(1);
			Collection<DynamicVO> found = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(f);
			return found.isEmpty() ? null : found.iterator().next();
		} catch (Exception ex) {
			throw new IllegalStateException("Erro lendo a relação " + entityName + "." + relation + ": " + ex.getMessage(), ex);
		}
	}

	private static String str(Object v) {
		if (v == null) return null;
		if (v instanceof char[]) return new String((char[]) v);
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Clob) {
			try {
				return new String(JapeSupport.clobChars((Clob) v));
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return v.toString();
	}
}
