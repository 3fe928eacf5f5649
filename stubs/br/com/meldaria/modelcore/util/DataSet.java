/*
 * Stand-in for the platform's DataSet: the metadata of a CRUD screen, a map from entity name to
 * its DataSetEntity. The host builds it with the entities it has.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public class DataSet {

	private final Map entities;

	public DataSet(Map entities) {
		this.entities = entities != null ? entities : new HashMap();
	}

	/** Entity name -> DataSetEntity; the live map. */
	public Map getEntities() {
		return entities;
	}
}
