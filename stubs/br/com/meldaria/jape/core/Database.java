/* Stand-in for the platform's data source: opens H2 connections (Oracle mode) on the accounting
 * database, creates the schema from ctbz-schema.sql the first time the schema is empty, and the
 * module's temporary tables SWTMP_TCBLAN and SWTMP_TCBINT when they are missing. */
package br.com.meldaria.jape.core;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;

public class Database {
	public static final String DEFAULT_URL = "jdbc:h2:file:./target/ctbz/ctbz;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
	public static final String SCHEMA = "CTBZ";
	private static final Object LOCK = new Object();

	/** New connection on schema CTBZ (autocommit on); runs the schema script when CTBZ has no tables. */
	public static Connection connect() throws SQLException {
		String url = System.getProperty("ctbz.db.url", DEFAULT_URL);
		Connection c = DriverManager.getConnection(url, SCHEMA, System.getProperty("ctbz.db.password", ""));
		try {
			synchronized (LOCK) {
				try (Statement st = c.createStatement()) {
					st.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
				}
				c.setSchema(SCHEMA);
				if (!hasTables(c)) RunScript.execute(c, new StringReader(loadScript()));
				// H2 drops temporary tables when the database opens: the run's ones are made again as
				// the module makes them, with its original's columns (JapeSession empties them at commit)
				try (Statement st = c.createStatement()) {
					for (String table : new String[] { "TCBLAN", "TCBINT" })
						st.execute("CREATE GLOBAL TEMPORARY TABLE IF NOT EXISTS SWTMP_" + table + " ON COMMIT DELETE ROWS AS SELECT * FROM " + table + " WITH NO DATA");
				}
			}
			return c;
		} catch (SQLException | RuntimeException e) {
			c.close();
			throw e;
		}
	}

	private static boolean hasTables(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?")) {
			ps.setString(1, SCHEMA);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	private static String loadScript() {
		try {
			try (InputStream in = Database.class.getClassLoader().getResourceAsStream("ctbz-schema.sql")) {
				if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			File f = new File("stubs/ctbz-schema.sql");
			if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Erro lendo ctbz-schema.sql: " + e.getMessage(), e);
		}
		throw new IllegalStateException("Script ctbz-schema.sql não encontrado (classpath nem stubs/)");
	}
}
