/*
 * Tests FormulaHelper in two ways. The first prints its main's output on a named H2 in-memory
 * database in Oracle mode, once before and once after example data and the accounting process are
 * loaded into it. The second declares a result set's columns as empty BeanShell variables and
 * evaluates a formula over them. The private main() helper captures what main prints by swapping
 * System.out for a buffer.
 */
package br.com.meldaria.ctbz.model.helper;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.Host;
import br.com.meldaria.jape.core.Database;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import bsh.Interpreter;

import org.junit.Test;

/** FormulaHelper.main evaluates acumuladoCTA(10): account 10's debits less credits in TCBSAL. */
public class FormulaHelperTest {

	private static String main() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on and the charset is UTF-8, matching the decoding on the return line.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			FormulaHelper.main(new String[0]);
		} finally {
			// Restored in finally, so a main that throws does not leave standard output redirected
			// for later tests.
			System.setOut(out);
		}
		// trim drops the line end that println adds, so the assertions compare only the printed
		// value.
		return printed.toString("UTF-8").trim();
	}

	@Test
	public void mainImprimeOSaldoDaConta10() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
		// script's rows are still there for the call and the second main.
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:FormulaHelperTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		assertEquals("0", main());
		Host.run("sql", "examples/ctbz-data.sql");
		// the notes' credit (sales) goes to account 10
		try (Connection c = Database.connect(); Statement st = c.createStatement()) {
			st.executeUpdate("UPDATE TGFCTB SET CODCTACTB = '10' WHERE CODTIPOPER = 1100 AND DC = 'C'");
		}
		Host.run("call", "ContabilizacaoSP.processaContabilizacao", "examples/ctbz-notas.xml");
		// Negative because the notes' credit now falls on account 10, and credits are subtracted.
		assertEquals("-1250.5", main());
	}

	/** Without a namespace, the empty variables of number columns are declared as 0. */
	@Test
	public void variaveisVaziasSemNamespaceValemZero() throws Exception {
		// The query selects only literals, so an unnamed private in-memory database with no tables
		// is enough.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:"); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT CAST(7 AS INT) QTDE, CAST(2.5 AS DECIMAL(10,2)) VLR")) {
			Interpreter bsh = new Interpreter();
			FormulaHelper.addEmptyVars(bsh, rs, null, false);
			// Had the row's values been used, the result would be 7 + 2.5 = 9.5; with both names
			// declared as 0 it is 0 + 0 = 0.
			assertEquals(0, FormulaHelper.resultadoFormula(bsh, new StringBuffer("QTDE + VLR")));
		}
	}
}
