/* Stand-in for the platform's stored procedures, bound in H2 by CREATE ALIAS (ctbz-schema.sql).
 * H2 passes the calling connection as the first argument; the others are the call's arguments:
 *   {call STP_ATUALIZA_SALDO_LOTE(?,?,?,?,?)}  (CODEMP int, REFERENCIA date, NUMLOTE int, LANCINI int, LANCFIN int)
 *     -> atualizaSaldoLote(Connection, int codEmp, java.sql.Date referencia, int numLote, int lancIni, int lancFin)
 *        called by ContabilizacaoHelper.atualizaSaldos once per lot, after the run's entries were
 *        transferred to TCBLAN: adds the lot's entries NUMLANC lancIni..lancFin to the monthly
 *        account balances TCBSAL (debits 'D' to VLRDEB, credits 'R' to VLRCRED, per account and
 *        cost centre, null cost centre = 0).
 *   {call STP_ALTERA_CTBZJAVA(?)}  (FLAG int)
 *     -> alteraCtbzJava(Connection, int flag)
 *        called with 1 before and 0 after the temporary-table transfer: marks, for the calling
 *        session, that the Java posting is in progress (H2 session variable @CTBZJAVA). */
package br.com.meldaria.jape.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StoredProcedures {
	public static void atualizaSaldoLote(Connection conn, int codEmp, java.sql.Date referencia, int numLote, int lancIni, int lancFin) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("MERGE INTO TCBSAL S USING ("
				+ " SELECT L.CODEMP, L.REFERENCIA, L.CODCTACTB, NVL(L.CODCENCUS, 0) AS CODCENCUS,"
				+ " SUM(CASE WHEN L.TIPLANC = 'D' THEN L.VLRLANC ELSE 0 END) AS DEB,"
				+ " SUM(CASE WHEN L.TIPLANC = 'R' THEN L.VLRLANC ELSE 0 END) AS CRED"
				+ " FROM TCBLAN L WHERE L.CODEMP = ? AND L.REFERENCIA = ? AND L.NUMLOTE = ? AND L.NUMLANC BETWEEN ? AND ?"
				+ " AND L.CODCTACTB IS NOT NULL GROUP BY L.CODEMP, L.REFERENCIA, L.CODCTACTB, NVL(L.CODCENCUS, 0)) M"
				+ " ON (S.CODEMP = M.CODEMP AND S.REFERENCIA = M.REFERENCIA AND S.CODCTACTB = M.CODCTACTB AND S.CODCENCUS = M.CODCENCUS)"
				+ " WHEN MATCHED THEN UPDATE SET S.VLRDEB = S.VLRDEB + M.DEB, S.VLRCRED = S.VLRCRED + M.CRED"
				+ " WHEN NOT MATCHED THEN INSERT (CODEMP, REFERENCIA, CODCTACTB, CODCENCUS, VLRDEB, VLRCRED)"
				+ " VALUES (M.CODEMP, M.REFERENCIA, M.CODCTACTB, M.CODCENCUS, M.DEB, M.CRED)")) {
			ps.setInt(1, codEmp);
			ps.setDate(2, referencia);
			ps.setInt(3, numLote);
			ps.setInt(4, lancIni);
			ps.setInt(5, lancFin);
			ps.executeUpdate();
		}
	}

	public static void alteraCtbzJava(Connection conn, int flag) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SET @CTBZJAVA = ?")) {
			ps.setInt(1, flag);
			ps.execute();
		}
	}
}
