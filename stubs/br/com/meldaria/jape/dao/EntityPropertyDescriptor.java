/* Stand-in for the platform's EntityPropertyDescriptor: one mapped property (a table column) of an entity. */
package br.com.meldaria.jape.dao;

public class EntityPropertyDescriptor {
	/** The column behind the property. */
	public static class FieldDescriptor {
		private final String name;

		FieldDescriptor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final FieldDescriptor field;

	EntityPropertyDescriptor(String name) {
		this.field = new FieldDescriptor(name);
	}

	public FieldDescriptor getField() {
		return field;
	}
}
