/* Stand-in for the platform's NativeSql: SQL text builder/executor on a JdbcWrapper with named
 * parameters (:NAME, outside quotes and comments, not '::'), positional '?' parameters, statement
 * reuse, batches and the optional blocks /*NAME ... NAME*\/. Pseudo-functions are translated by
 * the JdbcWrapper. */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.core.JapeSupport;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeSql {
	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> named = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<Object> positional = new ArrayList<>();
	private final List<PreparedStatement> statements = new ArrayList<>();
	private boolean reuseStatements;
	private PreparedStatement reused;
	private String reusedSql;
	private int batchSize;
	private int batchCount;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void appendSql(String sql) {
		sqlBuf.append(sql);
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void resetSqlBuf() {
		sqlBuf.setLength(0);
	}

	/** Replaces the text with the resource 'name' found next to the class. */
	public void loadSql(Class<?> baseClass, String name) throws Exception {
		try (InputStream in = baseClass.getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalStateException("SQL n\u00e3o encontrado: " + name + " (junto de " + baseClass.getName() + ")");
			}
			resetSqlBuf();
			appendSql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public void setNamedParameter(String name, Object value) {
		named.put(name, value);
	}

	public void addParameter(Object value) {
		positional.add(value);
	}

	public void cleanParameters() {
		named.clear();
		positional.clear();
	}

	public void setReuseStatements(boolean reuse) {
		this.reuseStatements = reuse;
	}

	public void setBatchUpdateSize(int size) {
		this.batchSize = size;
	}

	public ResultSet executeQuery() throws Exception {
		return prepare(reuseStatements).executeQuery();
	}

	public boolean executeUpdate() throws Exception {
		return prepare(reuseStatements).executeUpdate() > 0;
	}

	/** Queues the current parameters; the batch is sent every batchUpdateSize rows. */
	public void addBatch() throws Exception {
		prepare(true).addBatch();
		batchCount++;
		if (batchSize > 0 && batchCount >= batchSize) flushBatchTail();
	}

	/** Sends the rows still queued. */
	public void flushBatchTail() throws Exception {
		if (batchCount > 0 && reused != null) reused.executeBatch();
		batchCount = 0;
	}

	public static void releaseResources(NativeSql sql) {
		if (sql == null) return;
		for (PreparedStatement ps : sql.statements) {
			try {
				ps.close();
			} catch (SQLException ignored) {
			}
			sql.jdbc.forget(ps);
		}
		sql.statements.clear();
		sql.reused = null;
		sql.reusedSql = null;
		sql.batchCount = 0;
	}

	/** Deletes the block /*NAME ... NAME*\/ (delimiters included). */
	public void removeSQLBlock(String name) {
		removeSQLBlock(sqlBuf, name);
	}

	/** Deletes only the delimiters /*NAME and NAME*\/, making the block's text live. */
	public void removeSQLComment(String name) {
		String q = Pattern.quote(name);
		replaceAll(sqlBuf, Pattern.compile("/\\*\\s*" + q + "(?![\\w])"), "");
		replaceAll(sqlBuf, Pattern.compile("(?<![\\w])" + q + "\\s*\\*/"), "");
	}

	public static void removeSQLBlock(StringBuffer buf, String name) {
		String q = Pattern.quote(name);
		replaceAll(buf, Pattern.compile("/\\*\\s*" + q + "(?![\\w]).*?(?<![\\w])" + q + "\\s*\\*/", Pattern.DOTALL), "");
	}

	private static void replaceAll(StringBuffer buf, Pattern p, String with) {
		String s = p.matcher(buf).replaceAll(Matcher.quoteReplacement(with));
		buf.setLength(0);
		buf.append(s);
	}

	private PreparedStatement prepare(boolean reuse) throws Exception {
		List<Object> binds = new ArrayList<>();
		String sql = parse(sqlBuf.toString(), binds);
		PreparedStatement ps;
		if (reuse && reused != null && sql.equals(reusedSql)) {
			ps = reused;
		} else {
			if (batchCount > 0) flushBatchTail();
			closeFinished();
			ps = jdbc.getPreparedStatementForSearch(sql);
			statements.add(ps);
			if (reuse) {
				reused = ps;
				reusedSql = sql;
			}
		}
		ps.clearParameters();
		int pos = 0;
		for (int i = 0; i < binds.size(); i++) {
			Object b = binds.get(i);
			Object value;
			if (b instanceof String) {
				if (!named.containsKey((String) b)) throw new SQLException("Parâmetro :" + b + " não informado");
				value = named.get((String) b);
			} else {
				if (pos >= positional.size()) throw new SQLException("Parâmetro " + (pos + 1) + " não informado");
				value = positional.get(pos++);
			}
			JapeSupport.bind(ps, i + 1, value);
		}
		return ps;
	}

	/** Closes earlier non-reused statements whose results were already consumed. */
	private void closeFinished() {
		for (int i = statements.size() - 1; i >= 0; i--) {
			PreparedStatement ps = statements.get(i);
			if (ps == reused) continue;
			try {
				ResultSet rs = ps.getResultSet();
				if (rs == null || rs.isClosed()) {
					ps.close();
					jdbc.forget(ps);
					statements.remove(i);
				}
			} catch (SQLException ignored) {
			}
		}
	}

	/** JDBC text of sql: each :NAME becomes '?', binds receives the name (String) or a positional marker. */
	private static String parse(String sql, List<Object> binds) {
		StringBuilder out = new StringBuilder(sql.length());
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int j = sql.indexOf(c, i + 1);
				j = j < 0 ? n - 1 : j;
				out.append(sql, i, j + 1);
				i = j;
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int j = sql.indexOf('\n', i);
				j = j < 0 ? n - 1 : j;
				out.append(sql, i, j + 1);
				i = j;
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int j = sql.indexOf("*/", i + 2);
				j = j < 0 ? n - 1 : j + 1;
				out.append(sql, i, j + 1);
				i = j;
			} else if (c == '?') {
				binds.add(Integer.valueOf(binds.size()));
				out.append('?');
			} else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':') && sql.charAt(i + 1) != ':') {
				int j = i + 1;
				while (j < n && Character.isJavaIdentifierPart(sql.charAt(j)))
					j++;
				binds.add(sql.substring(i + 1, j));
				out.append('?');
				i = j - 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
