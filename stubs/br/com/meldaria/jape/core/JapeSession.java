/* Stand-in for the platform's JapeSession: one session per thread holding one JDBC connection.
 * Work outside execWithTX commits statement by statement; execWithTX runs its block in one
 * transaction, whose commit empties the global temporary tables. open() joins the thread's session
 * or opens one (nesting is counted); the outermost close() (or the close of the handle that opened
 * the session) closes the connection. */
package br.com.meldaria.jape.core;

import br.com.meldaria.modelcore.MGEModelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class JapeSession {
	public static final int LOW_PRIORITY = 1;

	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

	/** State shared by every handle of one session. */
	private static final class Session {
		final Connection conn;
		final Session previous;
		int depth;
		boolean inTx;
		int findersMaxRows = -1;
		boolean closed;
		SessionHandle creator;

		Session(Connection conn, Session previous) {
			this.conn = conn;
			this.previous = previous;
		}
	}

	/** Callback run by SessionHandle.execWithTX inside a transaction. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	/** Callback run by execWithAutonomousTX in a new, independent transaction. */
	public interface NewTXBody {
		Object run() throws Exception;
	}

	/** Handle returned by open(); close it with JapeSession.close. */
	public static class SessionHandle {
		private final Session session;
		private boolean closed;

		private SessionHandle(Session session) {
			this.session = session;
		}

		/** H2 has no session priorities: nothing to set. */
		public void setPriorityLevel(int level) {
		}

		public void setFindersMaxRows(int max) {
			session.findersMaxRows = max;
		}

		/** The stand-in never times a session out: nothing to set. */
		public void setCanTimeout(boolean canTimeout) {
		}

		/** Runs the block in a transaction: commit when it returns, rollback and rethrow when it throws. Nested calls join. */
		public void execWithTX(TXBlock block) throws Exception {
			if (session.inTx) {
				block.doWithTx();
				return;
			}
			session.inTx = true;
			session.conn.setAutoCommit(false);
			try {
				block.doWithTx();
				commit(session.conn);
			} catch (Throwable e) {
				try {
					session.conn.rollback();
				} catch (SQLException ignored) {
				}
				throw e;
			} finally {
				session.inTx = false;
				session.conn.setAutoCommit(true);
			}
		}

		/** Stand-in hook: the session's JDBC connection (used by JdbcWrapper). */
		public Connection getConnection() {
			return session.conn;
		}

		/** Stand-in hook: the session's finder row limit (-1 = none). */
		public int getFindersMaxRows() {
			return session.findersMaxRows;
		}
	}

	public static SessionHandle open() throws SQLException {
		Session s = CURRENT.get();
		if (s != null && s.closed) s = null;
		if (s == null) {
			Connection c = Database.connect();
			s = new Session(c, null);
			CURRENT.set(s);
			s.creator = new SessionHandle(s);
			s.depth = 1;
			return s.creator;
		}
		s.depth++;
		return new SessionHandle(s);
	}

	public static void close(SessionHandle hnd) throws MGEModelException {
		if (hnd == null || hnd.closed) return;
		hnd.closed = true;
		Session s = hnd.session;
		// the handle that opened the session ends it even if an inner handle was never closed
		if (s.closed || (--s.depth > 0 && hnd != s.creator)) return;
		s.closed = true;
		try {
			s.conn.close();
		} catch (SQLException e) {
			MGEModelException.throwMe(e);
		} finally {
			if (CURRENT.get() == s) {
				if (s.previous == null) CURRENT.remove();
				else CURRENT.set(s.previous);
			}
		}
	}

	/** Commits; the rows of the global temporary tables go first, as Oracle's ON COMMIT DELETE ROWS drops them (H2 keeps them for every session). */
	private static void commit(Connection c) throws SQLException {
		List<String> tables = new ArrayList<>();
		try (Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'GLOBAL TEMPORARY'");
			while (rs.next()) tables.add(rs.getString(1));
			for (String table : tables) st.executeUpdate("DELETE FROM " + table);
		}
		c.commit();
	}

	/** Session property: any name falls back to the system property of the same name. */
	public static Object getProperty(String name) {
		return System.getProperty(name);
	}

	/** Runs body in a new session with its own connection and commits it, independently of the caller's transaction. */
	public static Object execWithAutonomousTX(NewTXBody body) throws Exception {
		Session prev = CURRENT.get();
		Connection c = Database.connect();
		c.setAutoCommit(false);
		Session s = new Session(c, prev);
		s.depth = 1;
		s.inTx = true;
		CURRENT.set(s);
		try {
			Object r = body.run();
			commit(c);
			return r;
		} catch (Throwable e) {
			try {
				c.rollback();
			} catch (SQLException ignored) {
			}
			throw e;
		} finally {
			try {
				c.close();
			} catch (SQLException ignored) {
			}
			if (prev == null) CURRENT.remove();
			else CURRENT.set(prev);
		}
	}
}
