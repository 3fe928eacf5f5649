/* Stand-in for the platform's EntityPropertyDescriptor: one mapped property (a table column) of an entity. */
package br.com.meldaria.jape.dao;

public class EntityPropertyDescriptor {
	/** The column behind the property. */
	public static class FieldDescriptor {
		private final String name;
		private final int sqlType;

		FieldDescriptor(String name, int sqlType) {
			this.name = name;
			this.sqlType = sqlType;
		}

		public String getName() {
			return name;
		}

		/** Stand-in hook: java.sql.Types code of the column. */
		public int getSqlType() {
			return sqlType;
		}
	}

	private final FieldDescriptor field;

	EntityPropertyDescriptor(String name, int sqlType) {
		this.field = new FieldDescriptor(name, sqlType);
	}

	public FieldDescriptor getField() {
		return field;
	}
}
