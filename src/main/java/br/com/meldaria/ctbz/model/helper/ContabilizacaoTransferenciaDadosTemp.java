/*
 * Copies every row from a temporary table into a target table whose column list is read from JDBC
 * metadata when the object is built. A numeric configuration parameter decides the path. One path
 * runs a single INSERT ... SELECT inside the database. The other reads the rows and inserts them
 * one at a time through a prepared statement, printing start and end markers and, when configured,
 * each row. Build the object, then call transferData.
 */
package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ContabilizacaoTransferenciaDadosTemp {

	/**
	 * Values of the logging parameter. Zero turns logging off. One to three log the transfer for
	 * all tables, TCBINT or TCBLAN. Four to six do the same and also print each row.
	 */
	private static final int LOG_NENHUMA                   = 0;
	private static final int LOG_TODAS                     = 1;
	private static final int LOG_TCBINT                    = 2;
	private static final int LOG_TCBLAN                    = 3;
	private static final int LOG_TODAS_LINHA_A_LINHA       = 4;
	private static final int LOG_TCBINT_LINHA_A_LINHA      = 5;
	private static final int LOG_TCBLAN_LINHA_A_LINHA      = 6;

	private static final String TCBINT                     = "TCBINT";

	private static final String TCBLAN                     = "TCBLAN";

	private JdbcWrapper jdbcWrapper;
	private String tableName;
	private String tempTableName;
	private String orderBy;
	/**
	 * A LinkedHashSet keeps metadata order, so the column list, the ? placeholders and the
	 * parameter indexes in putParameters all line up.
	 */
	private Set<Column> columns;
	private int paramHabilitaLogTransfTabTemp;

	/**
	 * Reads the parameter before the columns. Both need a working database, so construction fails
	 * if either lookup fails.
	 */
	public ContabilizacaoTransferenciaDadosTemp(JdbcWrapper jdbcWrapper, String tableName, String tempTableName, String orderBy) throws Exception {
		super();
		this.jdbcWrapper   = jdbcWrapper;
		this.tableName     = tableName;
		this.tempTableName = tempTableName;
		this.orderBy       = orderBy;
		initializeParameters();
		initializeColumns();
	}
	
	private void initializeColumns() throws Exception {
		columns = new LinkedHashSet<Column>();
		DatabaseMetaData dbmd = jdbcWrapper.getConnection().getMetaData();
		// Uses the connection's user name as the schema and tableName as given. If no column
		// matches, the set stays empty.
		ResultSet rsetCols    = dbmd.getColumns(null, dbmd.getUserName(), tableName, null);
		while (rsetCols.next()) {
			Column column     = new Column();
			column.name       = rsetCols.getString("COLUMN_NAME");
			column.dataType   = rsetCols.getShort("DATA_TYPE");
			column.defaultValue = rsetCols.getString("COLUMN_DEF");
			columns.add(column);
		}
		rsetCols.close();
	}
	
	private void initializeParameters() throws Exception {
		paramHabilitaLogTransfTabTemp = MGECoreParameter.getParameterAsInt("mge.ctbz.habilita.log.transferencia.tabelas.temporarias");
	}

	/**
	 * Joins column names with commas and no spaces. For example, columns A, B and C give "A,B,C".
	 */
	private String getColumns() {
		StringBuffer columnsName = new StringBuffer();
		Iterator<Column> iterator = columns.iterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();
			columnsName.append(column.name);
			if (iterator.hasNext()) {
				columnsName.append(",");
			}
		}
		return columnsName.toString();
	}

	/**
	 * An inserted explicit NULL does not trigger a column default, so numeric and text columns
	 * with a default are wrapped. For example, VLR with default 0 becomes " CASE WHEN VLR IS NULL
	 * THEN 0 ELSE VLR END ". The default text is placed into the SQL verbatim.
	 */
	private String getColumnsWithDefault() {
		StringBuffer columnsName = new StringBuffer();
		Iterator<Column> iterator = columns.iterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();
			boolean typeNumeric    = colTypeNumeric(column.dataType);
			boolean typeText       = colTypeText(column.dataType);
			if (!StringUtils.isEmpty(column.defaultValue) && (typeNumeric || typeText)) {
				columnsName.append(" CASE WHEN ").append(column.name).append(" IS NULL THEN ");
				columnsName.append(column.defaultValue);
				columnsName.append(" ELSE ").append(column.name).append(" END ");
			} else {
				columnsName.append(column.name);
			}
			if (iterator.hasNext()) {
				columnsName.append(",");
			}
		}
		return columnsName.toString();
	}

	/**
	 * orderBy is appended directly after the table name, so it must be empty or begin with a
	 * space.
	 */
	private String getSqlSelect() {
		StringBuffer queTabTemp = new StringBuffer();
		queTabTemp.append("SELECT ");
		queTabTemp.append(getColumns());
		queTabTemp.append(" FROM ");
		queTabTemp.append(tempTableName);
		queTabTemp.append(orderBy);
		return queTabTemp.toString();
	}

	/**
	 * For columns A and B this gives "INSERT INTO T (A,B) VALUES (?,?)", with one placeholder per
	 * column in set order.
	 */
	private String getSqlInsert() {
		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append("INSERT INTO ");
		sqlBuf.append(tableName);
		sqlBuf.append(" ($columns)");
		sqlBuf.append(" VALUES ($values)");
		StringBuffer columnsName = new StringBuffer();
		StringBuffer values      = new StringBuffer();
		Iterator<Column> iterator = columns.iterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();
			columnsName.append(column.name);
			values.append("?");
			if (iterator.hasNext()) {
				columnsName.append(",");
				values.append(",");
			}
		}
		StringUtils.replaceString("$columns", columnsName.toString(), sqlBuf, false);
		StringUtils.replaceString("$values", values.toString(), sqlBuf, false);
		return sqlBuf.toString();
	}

	/**
	 * The column list is built once for the INSERT part and again for the SELECT part, so the two
	 * always match in order.
	 */
	private String getSqlInsertSelect() throws Exception {
		StringBuffer sqlBuf     = new StringBuffer();
		// dialect 0 is Oracle
		boolean isOracle = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0);
		sqlBuf.append("INSERT INTO ").append(tableName).append(" (").append(getColumns()).append(")");
		StringBuffer selectPart  = new StringBuffer();
		selectPart.append(" SELECT ");
		if (isOracle) {
			selectPart.append(getColumns());
			// TRUNC drops the time part, so DTMOV is stored at midnight of its day.
			StringUtils.replaceString("DTMOV", "TRUNC(DTMOV)", selectPart, false);
		} else {
			selectPart.append(getColumnsWithDefault());
			// Counting whole days from day zero and adding them back gives the date at midnight,
			// the same result as TRUNC on Oracle.
			StringUtils.replaceString("DTMOV", "DATEADD(DAY, DATEDIFF(DAY, 0, DTMOV), 0)", selectPart, false);
		}
		selectPart.append(" FROM ").append(tempTableName).append(orderBy);
		sqlBuf.append(selectPart);
		return sqlBuf.toString();
	}

	private boolean colTypeNumeric(int colType) {
		return (colType == Types.DECIMAL || colType == Types.NUMERIC || colType == Types.INTEGER || colType == Types.SMALLINT || colType == Types.BIGINT);
	}

	private boolean colTypeText(int colType) {
		return (colType == Types.CHAR || colType == Types.VARCHAR);
	}

	/**
	 * Placeholder indexes start at 1 and follow set order, matching getSqlInsert. FLOAT and DOUBLE
	 * values are read as BigDecimal, while SMALLINT, BIGINT and any other type go through
	 * setObject.
	 */
	private void putParameters(PreparedStatement pstm, ResultSet rset) throws Exception {
		int parameterIndex = 1;
		for (Column column : columns) {
			String columnName = column.name;
			short dataType    = column.dataType;
			switch (dataType) {
			case Types.CHAR:
			case Types.VARCHAR:
				pstm.setString(parameterIndex++, rset.getString(columnName));
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.DOUBLE:
				pstm.setBigDecimal(parameterIndex++, rset.getBigDecimal(columnName));
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
				pstm.setTimestamp(parameterIndex++, rset.getTimestamp(columnName));
				break;
			default:
				pstm.setObject(parameterIndex++, rset.getObject(columnName));
				break;
			}
		}
	}

	/**
	 * Writes to standard output, not to a logging framework.
	 */
	private void log(String value) throws Exception {
		System.out.println(value);
	}

	private String getLog(ResultSet rset) throws Exception {
		StringBuffer logBuf = new StringBuffer();
		Iterator<Column> iterator = columns.iterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();
			String columnName = column.name;
			logBuf.append(columnName);
			logBuf.append(" = ");
			logBuf.append(rset.getObject(columnName));
			if (iterator.hasNext()) {
				logBuf.append(", ");
			}
		}
		return logBuf.toString();
	}

	/**
	 * Runs one INSERT per source row. On the first failed insert it prints that row's values and
	 * rethrows the error wrapped in a new Exception, which stops the loop.
	 */
	private void transferDataWhithLog() throws Exception {
		Connection connection         = null;
		ResultSet queTabTempRset = null;
		PreparedStatement pstm        = null;
		NativeSql queTabTemp     = null;
		log("----------- Inicio do log de transferência de dados da " + tempTableName + " para " + tableName + " -----------------");
		try {
			queTabTemp   = new NativeSql(jdbcWrapper);
			queTabTemp.appendSql(getSqlSelect());
			// The connection belongs to jdbcWrapper, so the finally block closes only the
			// statement and result set and releases the query.
			connection = jdbcWrapper.getConnection();
			queTabTempRset = queTabTemp.executeQuery();
			pstm = connection.prepareStatement(getSqlInsert());
			boolean isLogLineByLine = isLogLineByLine();
			while (queTabTempRset.next()) {
				if (isLogLineByLine) {
					log(getLog(queTabTempRset));
				}
				putParameters(pstm, queTabTempRset);
				try {
					pstm.executeUpdate();
				} catch (Exception ex) {
					log("Transferência de dados falhou: " + getLog(queTabTempRset));
					throw new Exception(ex);
				}
			}
		} finally {
			// Runs in the finally block, so the end marker is printed even when a row fails.
			log("----------- Fim do log de transferência de dados da " + tempTableName + " para " + tableName + " -----------------");
			NativeSql.releaseResources(queTabTemp);
			JdbcUtils.closeStatement(pstm);
			JdbcUtils.closeResultSet(queTabTempRset);
		}
	}

	/**
	 * Sends a single INSERT ... SELECT, so the database copies the rows without any of them
	 * passing through Java.
	 */
	private void transferDataWithoutLog() throws Exception {
		Connection connection = null;
		Statement stmt        = null;
		try {
			connection = jdbcWrapper.getConnection();
			stmt = connection.createStatement();
			stmt.executeUpdate(getSqlInsertSelect());
		} finally {
			JdbcUtils.closeStatement(stmt);
		}
	}


	/**
	 * Only TCBINT and TCBLAN can log each row. For example, a parameter of 5 gives true for TCBINT
	 * and false for TCBLAN, while 4 gives true for both.
	 */
	private boolean isLogLineByLine() {
		boolean logLineByLine = false;
		if (paramHabilitaLogTransfTabTemp != LOG_NENHUMA) {
			if (TCBINT.equals(tableName)) {
				if (paramHabilitaLogTransfTabTemp == LOG_TCBINT_LINHA_A_LINHA || paramHabilitaLogTransfTabTemp == LOG_TODAS_LINHA_A_LINHA) {
					logLineByLine = true;
				}
			} else if (TCBLAN.equals(tableName)) {
				if (paramHabilitaLogTransfTabTemp == LOG_TCBLAN_LINHA_A_LINHA || paramHabilitaLogTransfTabTemp == LOG_TODAS_LINHA_A_LINHA) {
					logLineByLine = true;
				}
			}
		}
		return logLineByLine;
	}
	
	/**
	 * For example, a parameter of 2 with TCBLAN gives false, so the bulk path runs. A parameter of
	 * 6 with TCBLAN gives true through isLogLineByLine. Any other table always gives false.
	 */
	private boolean isTransferDataWhithLog() {
		boolean transfComLog = false;
		if (paramHabilitaLogTransfTabTemp != LOG_NENHUMA) {
			if (TCBINT.equals(tableName) && (paramHabilitaLogTransfTabTemp == LOG_TCBINT || paramHabilitaLogTransfTabTemp == LOG_TODAS)) {
				transfComLog = true;
			} else if (TCBLAN.equals(tableName) && (paramHabilitaLogTransfTabTemp == LOG_TCBLAN || paramHabilitaLogTransfTabTemp == LOG_TODAS)) {
				transfComLog = true;
			} else if (isLogLineByLine()) {
				transfComLog = true;
			}
		}
		return transfComLog;
	}
	
	/**
	 * The logged path copies values as read. Unlike the bulk path, it applies no DTMOV truncation
	 * and no default substitution.
	 */
	public void transferData() throws Exception {
		if (isTransferDataWhithLog()) {
			transferDataWhithLog();
		} else {
			transferDataWithoutLog();
		}
	}

	/**
	 * Holds the name, java.sql.Types code and raw COLUMN_DEF text of one metadata column.
	 */
	private static class Column {
		String name;
		short dataType;
		String defaultValue;
	}

}
