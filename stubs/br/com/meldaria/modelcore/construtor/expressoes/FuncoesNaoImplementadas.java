/*
 * Stand-in for the platform's FuncoesNaoImplementadas: formula functions the expression builder
 * offers outside the accounting formulas. Registered in an AvaliadorFormula, acumuladoCTA answers
 * an accounting account's accumulated balance from the stand-in database's TCBSAL.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.jape.core.Database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FuncoesNaoImplementadas {

	private FuncoesNaoImplementadas() {
	}

	/** Accumulated balance of an accounting account: its debits less its credits over all its TCBSAL rows (0 without rows). */
	public static Object acumuladoCTA(Object codCta) throws SQLException {
		try (Connection conn = Database.connect();
				PreparedStatement ps = conn.prepareStatement("SELECT SUM(VLRDEB - VLRCRED) FROM TCBSAL WHERE CODCTACTB = ?")) {
			ps.setObject(1, codCta);
			ResultSet rs = ps.executeQuery();
			BigDecimal saldo = rs.next() ? rs.getBigDecimal(1) : null;
			return saldo == null ? BigDecimal.ZERO : saldo;
		}
	}
}
