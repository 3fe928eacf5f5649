/* Stand-in for the platform's entity dictionary: reads ctbz-entities.properties (classpath root,
 * else stubs/) with, per entity, its table, primary key, relations, CRUD listener, field
 * interceptors and property aliases. Format (Entity may contain dots, e.g. dd.Campo):
 *   Entity.table=TABLE
 *   Entity.pk=COL1,COL2            (key order; empty = the table's primary key constraint)
 *   Entity.rel.Name=Target(FK1,FK2) or Target(FK=TARGETCOL,...)   (FKs map to the target's key in order)
 *   Entity.listener=class of the CRUD listener
 *   Entity.field.FIELD.interceptor=class of the field metadata interceptor
 *   Entity.prop.property=COLUMN    (property name used by callers -> column) */
package br.com.meldaria.jape.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityDictionary {
	public static final String RESOURCE = "ctbz-entities.properties";

	/** Relation of an entity to another one through foreign-key columns. */
	public static class Relation {
		private final String name;
		private final String target;
		private final List<String> columns = new ArrayList<>();
		private final List<String> targetColumns = new ArrayList<>();

		Relation(String name, String spec) {
			Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*\\((.*)\\)\\s*").matcher(spec);
			if (!m.matches()) throw new IllegalArgumentException("Relação inválida " + name + "=" + spec);
			this.name = name;
			this.target = m.group(1);
			for (String part : m.group(2).split(",")) {
				String[] p = part.split("=");
				columns.add(p[0].trim());
				targetColumns.add(p.length > 1 ? p[1].trim() : null);
			}
		}

		public String getName() {
			return name;
		}

		public String getTarget() {
			return target;
		}

		/** Foreign-key columns of the source entity. */
		public List<String> getColumns() {
			return columns;
		}

		/** Matching columns of the target; null entries mean the target's key column at that position. */
		public List<String> getTargetColumns() {
			return targetColumns;
		}
	}

	/** One entity of the dictionary. */
	public static class Entity {
		private final String name;
		private String table;
		private final List<String> pk = new ArrayList<>();
		private final Map<String, Relation> relations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		private final Map<String, String> interceptors = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		private final Map<String, String> props = new TreeMap<>();
		private String listener;

		Entity(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getTable() {
			return table;
		}

		/** Primary-key columns in key order. */
		public List<String> getPrimaryKey() {
			return Collections.unmodifiableList(pk);
		}

		public Relation getRelation(String relName) {
			return relations.get(relName);
		}

		public Map<String, Relation> getRelations() {
			return Collections.unmodifiableMap(relations);
		}

		public Map<String, String> getFieldInterceptors() {
			return Collections.unmodifiableMap(interceptors);
		}

		/** Column behind a property name (aliases such as dd.Campo's 'nome'); other names are returned as given. */
		public String column(String property) {
			String c = props.get(property);
			return c != null ? c : property;
		}
	}

	private static volatile Map<String, Entity> entities;

	public static Entity get(String entityName) {
		return load().get(entityName);
	}

	/** Like get(), but fails for an unknown entity. */
	public static Entity getRequired(String entityName) {
		Entity e = get(entityName);
		if (e == null || e.table == null) throw new IllegalArgumentException("Entidade não cadastrada no dicionário: " + entityName);
		return e;
	}

	/** Class name of the CRUD listener registered for the entity, or null. */
	public static String getListener(String entityName) {
		Entity e = get(entityName);
		return e == null ? null : e.listener;
	}

	private static Map<String, Entity> load() {
		Map<String, Entity> m = entities;
		if (m != null) return m;
		synchronized (EntityDictionary.class) {
			if (entities != null) return entities;
			Properties p = new Properties();
			try (InputStream in = open()) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (java.io.IOException e) {
				throw new IllegalStateException("Erro lendo " + RESOURCE + ": " + e.getMessage(), e);
			}
			Pattern simple = Pattern.compile("(.+?)\\.(table|pk|listener)");
			Pattern nested = Pattern.compile("(.+?)\\.(rel|field|prop)\\.(.+)");
			m = new LinkedHashMap<>();
			for (String key : new java.util.TreeSet<>(p.stringPropertyNames())) {
				String value = p.getProperty(key).trim();
				Matcher s = simple.matcher(key), n = nested.matcher(key);
				if (s.matches()) {
					Entity e = m.computeIfAbsent(s.group(1), Entity::new);
					if (s.group(2).equals("table")) e.table = value.toUpperCase();
					else if (s.group(2).equals("listener")) e.listener = value;
					else for (String c : value.split(","))
						if (!c.trim().isEmpty()) e.pk.add(c.trim().toUpperCase());
				} else if (n.matches()) {
					Entity e = m.computeIfAbsent(n.group(1), Entity::new);
					String what = n.group(2), rest = n.group(3);
					if (what.equals("rel")) e.relations.put(rest, new Relation(rest, value));
					else if (what.equals("prop")) e.props.put(rest, value.toUpperCase());
					else if (rest.endsWith(".interceptor")) e.interceptors.put(rest.substring(0, rest.length() - 12), value);
					else throw new IllegalStateException(RESOURCE + ": chave desconhecida " + key);
				} else {
					throw new IllegalStateException(RESOURCE + ": chave desconhecida " + key);
				}
			}
			entities = m;
			return m;
		}
	}

	private static InputStream open() throws java.io.IOException {
		InputStream in = EntityDictionary.class.getClassLoader().getResourceAsStream(RESOURCE);
		if (in != null) return in;
		File f = new File("stubs/" + RESOURCE);
		if (f.isFile()) return new FileInputStream(f);
		throw new java.io.FileNotFoundException(RESOURCE + " não encontrado (classpath nem stubs/)");
	}
}
