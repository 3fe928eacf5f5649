/* Stand-in for the platform's RecordableResultSetBuilder: reads the JDBC result into memory and
 * returns a RecordableResultSet over the cached rows (the source result set is closed). */
package br.com.meldaria.jape.dao;

import java.sql.ResultSet;

public class RecordableResultSetBuilder {
	public static ResultSet build(ResultSet rs) throws Exception {
		try {
			return CachedRows.read(rs, 0).newResultSet();
		} finally {
			rs.close();
		}
	}
}
