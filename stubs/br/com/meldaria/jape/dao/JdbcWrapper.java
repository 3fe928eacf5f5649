/* Stand-in for the platform's JDBC wrapper: bound to the thread's JapeSession connection (opening a
 * session when there is none) and translating the platform pseudo-functions nullValue(a,b) -> NVL
 * and onlyDate(x) -> TRUNC for H2 (Oracle mode, dialect 0). */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class JdbcWrapper {
	private static final Pattern NULL_VALUE = Pattern.compile("\\bnullValue\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern ONLY_DATE = Pattern.compile("\\bonlyDate\\s*\\(", Pattern.CASE_INSENSITIVE);

	private JapeSession.SessionHandle handle;
	private final List<Statement> statements = new ArrayList<>();

	public void openSession() throws SQLException {
		if (handle == null) handle = JapeSession.open();
	}

	/** The session's live connection (owned by the session: callers do not close it). */
	public Connection getConnection() throws SQLException {
		openSession();
		return handle.getConnection();
	}

	/** Closes the statements prepared through the wrapper and leaves the session; null-safe. */
	public static void closeSession(JdbcWrapper w) throws MGEModelException {
		if (w == null || w.handle == null) return;
		for (Statement st : w.statements) {
			try {
				st.close();
			} catch (SQLException ignored) {
			}
		}
		w.statements.clear();
		JapeSession.SessionHandle h = w.handle;
		w.handle = null;
		JapeSession.close(h);
	}

	/** 0 = Oracle (H2 runs in Oracle mode). */
	public int getDialect() {
		return 0;
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(translate(sql));
		if (statements.size() >= 256) statements.removeIf(JdbcWrapper::isClosed);
		statements.add(ps);
		return ps;
	}

	public PreparedStatement getPreparedStatementForSearch(String sql) throws SQLException {
		return getPreparedStatement(sql);
	}

	/** Stand-in hook: session finder row limit (-1 = none). */
	public int getFindersMaxRows() throws SQLException {
		openSession();
		return handle.getFindersMaxRows();
	}

	/** Stand-in hook: forgets a statement closed by its user. */
	public void forget(Statement st) {
		statements.remove(st);
	}

	private static boolean isClosed(Statement st) {
		try {
			return st.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	private static String translate(String sql) {
		sql = NULL_VALUE.matcher(sql).replaceAll("NVL(");
		return ONLY_DATE.matcher(sql).replaceAll("TRUNC(");
	}
}
