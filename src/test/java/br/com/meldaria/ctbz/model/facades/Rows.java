/*
 * Gives the tests a single helper that runs a query on the connection from Database.connect and
 * flattens each result row into one string.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.jape.core.Database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Reads the tests' database. */
final class Rows {

	private Rows() {
	}

	/** Rows of the query, columns separated by a space (numbers without trailing zeros). */
	static List<String> rows(String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		// The connection and statement close with the try, and closing the statement also closes
		// its ResultSet under JDBC.
		try (Connection c = Database.connect(); PreparedStatement st = c.prepareStatement(sql)) {
			// Parameters bind in order to the ? marks, starting at JDBC index 1.
			for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object v = rs.getObject(i);
					// A BigDecimal of 1000.00 strips to 1E+3 and prints plainly as 1000; any other
					// value goes through getString, so NULL reads "null".
					row.append(i > 1 ? " " : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
