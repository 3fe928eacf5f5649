/* Stand-in for the platform's ORM facade: entities of the dictionary (ctbz-entities.properties)
 * read and written with plain SQL on the thread's JapeSession connection. Finders accept
 * 'this.PROP' (property aliases translated), '?' arguments, nullValue(...) and
 * '$IN{expr}IN$ inCollection[n]' (expr IN the Collection/array given as finder argument n). */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.core.JapeSupport;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.EntityVOImpl;
import br.com.meldaria.modelcore.MGEModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class EntityFacade {
	private static final Pattern IN_COLLECTION = Pattern.compile("\\$IN\\{(.*?)\\}IN\\$\\s*inCollection\\s*\\[\\s*(\\d+)\\s*\\]", Pattern.DOTALL);
	private static final Pattern THIS_PROP = Pattern.compile("\\bthis\\.([A-Za-z_]\\w*)");

	/** Data source of the facade: H2 in Oracle mode. */
	public static class DataSourceDescriptor {
		/** 0 = Oracle, 1 = SQL Server. */
		public int getDialect() {
			return 0;
		}
	}

	private final DataSourceDescriptor descriptor = new DataSourceDescriptor();

	/** A new wrapper on the thread's session (call openSession/closeSession on it). */
	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public DataSourceDescriptor getDSDescriptor() {
		return descriptor;
	}

	public EntityDAO getDAOInstance(String entityName) {
		EntityDictionary.getRequired(entityName);
		return new EntityDAO(entityName);
	}

	/** An empty, detached VO of the entity. */
	public EntityVO getDefaultValueObjectInstance(String entityName) {
		EntityDictionary.getRequired(entityName);
		return new EntityVOImpl(entityName);
	}

	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object pk) throws FinderException, SQLException {
		EntityDictionary.Entity e = EntityDictionary.getRequired(entityName);
		Object[] key = keyValues(pk);
		List<String> cols = e.getPrimaryKey();
		if (cols.size() != key.length)
			throw new FinderException("Chave de " + entityName + " tem " + cols.size() + " coluna(s) " + cols + ", recebeu " + key.length);
		StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(e.getTable()).append(" this WHERE ");
		for (int i = 0; i < cols.size(); i++)
			sql.append(i > 0 ? " AND " : "").append("this.").append(cols.get(i)).append(" = ?");
		List<DynamicVO> found = query(e, sql.toString(), Arrays.asList(key), 1);
		if (found.isEmpty()) throw new ObjectNotFoundException("Registro não encontrado: " + entityName + " " + Arrays.toString(key));
		return found.get(0);
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object pk) throws FinderException, SQLException {
		return new Entity((EntityVOImpl) findEntityByPrimaryKeyAsVO(entityName, pk));
	}

	/** Detached, mutable VOs of the rows matching the finder (possibly empty). */
	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws FinderException, SQLException {
		EntityDictionary.Entity e = EntityDictionary.getRequired(finder.getEntityName());
		List<Object> binds = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(e.getTable()).append(" this");
		String where = translateWhere(e, finder.getWhere(), finder.getValues(), binds);
		if (!where.trim().isEmpty()) sql.append(" WHERE ").append(where);
		if (finder.getOrderBy() != null && !finder.getOrderBy().trim().isEmpty()) sql.append(" ORDER BY ").append(thisProps(e, finder.getOrderBy()));
		int max = finder.getMaxResults();
		if (max == 0) {
			JdbcWrapper jdbc = new JdbcWrapper();
			try {
				max = jdbc.getFindersMaxRows();
			} finally {
				close(jdbc);
			}
		}
		return query(e, sql.toString(), binds, max);
	}

	/** Inserts the VO's field values as a new row of the entity. */
	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws SQLException {
		EntityDictionary.Entity e = EntityDictionary.getRequired(entityName);
		EntityVOImpl impl = (EntityVOImpl) vo;
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			Map<String, JapeSupport.Column> cols = JapeSupport.columns(jdbc.getConnection(), e.getTable());
			List<String> names = new ArrayList<>();
			List<Object> binds = new ArrayList<>();
			for (Map.Entry<String, Object> v : impl.getValues().entrySet()) {
				JapeSupport.Column c = cols.get(v.getKey());
				if (c == null) continue;
				names.add(c.name);
				binds.add(v.getValue());
			}
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(e.getTable()).append(" (").append(String.join(", ", names)).append(") VALUES (");
			for (int i = 0; i < names.size(); i++)
				sql.append(i > 0 ? ", ?" : "?");
			update(jdbc, sql.append(")").toString(), binds);
		} finally {
			close(jdbc);
		}
		impl.setStoredKey(currentKey(e, impl));
		return new Entity(impl);
	}

	/** Deletes every row matching the finder. */
	public void removeByCriteria(FinderWrapper finder) throws SQLException {
		EntityDictionary.Entity e = EntityDictionary.getRequired(finder.getEntityName());
		List<Object> binds = new ArrayList<>();
		String where = translateWhere(e, finder.getWhere(), finder.getValues(), binds);
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			update(jdbc, "DELETE FROM " + e.getTable() + " this" + (where.trim().isEmpty() ? "" : " WHERE " + where), binds);
		} finally {
			close(jdbc);
		}
	}

	/** Handle on one stored row. */
	private final class Entity implements PersistentLocalEntity {
		private EntityVOImpl vo;

		Entity(EntityVOImpl vo) {
			this.vo = vo;
		}

		public EntityVO getValueObject() {
			return vo;
		}

		public void setValueObject(EntityVO newVo) throws SQLException {
			EntityVOImpl impl = (EntityVOImpl) newVo;
			EntityDictionary.Entity e = EntityDictionary.getRequired(impl.getEntityName());
			Object[] key = impl.getStoredKey() != null ? impl.getStoredKey() : vo.getStoredKey();
			if (key == null) key = currentKey(e, impl);
			List<String> pk = e.getPrimaryKey();
			JdbcWrapper jdbc = new JdbcWrapper();
			try {
				Map<String, JapeSupport.Column> cols = JapeSupport.columns(jdbc.getConnection(), e.getTable());
				List<String> sets = new ArrayList<>();
				List<Object> binds = new ArrayList<>();
				for (Map.Entry<String, Object> v : impl.getValues().entrySet()) {
					JapeSupport.Column c = cols.get(v.getKey());
					if (c == null) continue;
					sets.add(c.name + " = ?");
					binds.add(v.getValue());
				}
				if (!sets.isEmpty()) {
					StringBuilder sql = new StringBuilder("UPDATE ").append(e.getTable()).append(" SET ").append(String.join(", ", sets)).append(" WHERE ");
					for (int i = 0; i < pk.size(); i++) {
						sql.append(i > 0 ? " AND " : "").append(pk.get(i)).append(" = ?");
						binds.add(key[i]);
					}
					if (update(jdbc, sql.toString(), binds) == 0)
						throw new SQLException("Registro não encontrado para atualizar: " + e.getName() + " " + Arrays.toString(key));
				}
			} finally {
				close(jdbc);
			}
			impl.setStoredKey(currentKey(e, impl));
			this.vo = impl;
		}
	}

	private static Object[] keyValues(Object pk) {
		if (pk instanceof Object[]) return (Object[]) pk;
		if (pk instanceof EntityPrimaryKey) return ((EntityPrimaryKey) pk).getValues();
		return new Object[] { pk };
	}

	private static Object[] currentKey(EntityDictionary.Entity e, EntityVOImpl vo) {
		List<String> pk = e.getPrimaryKey();
		Object[] key = new Object[pk.size()];
		for (int i = 0; i < key.length; i++)
			key[i] = vo.getValues().get(pk.get(i));
		return key;
	}

	private static List<DynamicVO> query(EntityDictionary.Entity e, String sql, List<Object> binds, int maxRows) throws SQLException {
		List<DynamicVO> result = new ArrayList<>();
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql);
			if (maxRows > 0) ps.setMaxRows(maxRows);
			for (int i = 0; i < binds.size(); i++)
				JapeSupport.bind(ps, i + 1, binds.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					EntityVOImpl vo = new EntityVOImpl(e.getName());
					for (int i = 1; i <= md.getColumnCount(); i++)
						vo.getValues().put(md.getColumnLabel(i), JapeSupport.normalize(rs.getObject(i)));
					vo.setStoredKey(currentKey(e, vo));
					result.add(vo);
				}
			}
		} catch (SQLException ex) {
			throw new SQLException(ex.getMessage() + " [" + e.getName() + ": " + sql + "]", ex.getSQLState(), ex);
		} finally {
			close(jdbc);
		}
		return result;
	}

	private static int update(JdbcWrapper jdbc, String sql, List<Object> binds) throws SQLException {
		PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql);
		for (int i = 0; i < binds.size(); i++)
			JapeSupport.bind(ps, i + 1, binds.get(i));
		return ps.executeUpdate();
	}

	/** Where clause with property aliases translated, '$IN{...}IN$ inCollection[n]' expanded and '?' values collected in order. */
	private static String translateWhere(EntityDictionary.Entity e, String where, Object[] args, List<Object> binds) {
		if (where == null) return "";
		where = thisProps(e, where);
		Set<Integer> collections = new HashSet<>();
		Matcher m = IN_COLLECTION.matcher(where);
		while (m.find())
			collections.add(Integer.valueOf(m.group(2)));
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (int i = 0; i < where.length(); i++) {
			char c = where.charAt(i);
			if (c == '\'') {
				int j = where.indexOf('\'', i + 1);
				j = j < 0 ? where.length() - 1 : j;
				out.append(where, i, j + 1);
				i = j;
			} else if (c == '$' && m.find(i) && m.start() == i) {
				Object arg = args[Integer.parseInt(m.group(2))];
				Collection<?> items = arg instanceof Collection ? (Collection<?>) arg : Arrays.asList((Object[]) arg);
				if (items.isEmpty()) {
					out.append("1 = 0");
				} else {
					out.append(m.group(1)).append(" IN (");
					int k = 0;
					for (Object item : items) {
						out.append(k++ > 0 ? ", ?" : "?");
						binds.add(item);
					}
					out.append(')');
				}
				i = m.end() - 1;
			} else if (c == '?') {
				while (collections.contains(next))
					next++;
				if (next >= args.length) throw new IllegalArgumentException("Finder com menos argumentos que '?': " + where);
				binds.add(args[next++]);
				out.append('?');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static String thisProps(EntityDictionary.Entity e, String text) {
		Matcher m = THIS_PROP.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement("this." + e.column(m.group(1))));
		m.appendTail(sb);
		return sb.toString();
	}

	private static void close(JdbcWrapper jdbc) throws SQLException {
		try {
			JdbcWrapper.closeSession(jdbc);
		} catch (MGEModelException ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}
}
