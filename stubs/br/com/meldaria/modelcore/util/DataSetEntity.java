/*
 * Stand-in for the platform's DataSetEntity: the metadata of one entity of a CRUD screen. Its
 * option lists map a field number (dictionary number of the field) to a Map of option value ->
 * CRUDUtils.OpcaoCampo; the maps are live and may be changed in place by listeners.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public class DataSetEntity {

	private final Map optionsByField;

	public DataSetEntity(Map optionsByField) {
		this.optionsByField = optionsByField != null ? optionsByField : new HashMap();
	}

	public Map getOptionsByField() {
		return optionsByField;
	}
}
