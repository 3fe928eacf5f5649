/* Stand-in for the platform's JdbcUtils: quiet closing of JDBC resources. */
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.Statement;

public class JdbcUtils {

	/** Closes the statement, ignoring null and any error while closing. */
	public static void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				// closing quietly
			}
		}
	}

	/** Closes the result set, ignoring null and any error while closing. */
	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				// closing quietly
			}
		}
	}
}
