/*
 * Stand-in for the platform's CRUDServiceListenerAdapter: base class of CRUD-service listeners.
 * Every hook does nothing by default: loadCustomData returns null (use the default query),
 * interceptMetadata returns the metadata unchanged, beforeInsert/beforeUpdate leave the VO as is.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

import org.jdom.Element;

public class CRUDServiceListenerAdapter {

	public CRUDServiceListenerAdapter() {
	}

	/** Rows to show instead of the default query's; null means "run the default query". */
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}

	public DataSet interceptMetadata(DataSet dataSet, Element xmlMetadata) throws Exception {
		return dataSet;
	}

	public void beforeInsert(DynamicVO vo) throws Exception {
	}

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}
}
