/* Stand-in for the platform's EntityPrimaryKey: the key column values of a row, in key order. */
package br.com.meldaria.jape.dao;

import java.util.Arrays;

public class EntityPrimaryKey {
	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values == null ? new Object[0] : values.clone();
	}

	/** Stand-in hook: the key values in key order. */
	public Object[] getValues() {
		return values.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
