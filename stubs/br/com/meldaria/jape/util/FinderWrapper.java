/* Stand-in for the platform's FinderWrapper: entity name, where clause written with 'this.COL',
 * '?' arguments, the '$IN{expr}IN$ inCollection[n]' collection syntax, order and row limit. */
package br.com.meldaria.jape.util;

public class FinderWrapper {
	private final String entityName;
	private final String where;
	private Object[] values;
	private String orderBy;
	private int maxResults;
	private boolean fowardOnly;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, null);
	}

	public FinderWrapper(String entityName, String where, Object[] values) {
		this.entityName = entityName;
		this.where = where;
		this.values = values;
	}

	public void setFinderArguments(Object[] values) {
		this.values = values;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Row limit: > 0 limits, -1 = no limit, 0 (default) = the session's finder limit. */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setFowardOnly(boolean fowardOnly) {
		this.fowardOnly = fowardOnly;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getValues() {
		return values == null ? new Object[0] : values;
	}

	/** Stand-in hook: the finder's entity. */
	public String getEntityName() {
		return entityName;
	}

	/** Stand-in hook: the order clause (may be null). */
	public String getOrderBy() {
		return orderBy;
	}

	/** Stand-in hook: the row limit as set. */
	public int getMaxResults() {
		return maxResults;
	}
}
