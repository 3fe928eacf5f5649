package br.com.meldaria.ctbz.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.host.Host;
import br.com.meldaria.jape.core.Database;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** CtbzCredPisCofinsAtivoImobSP.contabilizar through the host, on the data in piscofins/. */
public class CtbzCredPisCofinsAtivoImobSPTest {

	private static final String DIR = "src/test/resources/piscofins/";

	@BeforeClass
	public static void database() {
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:CtbzCredPisCofinsTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
	}

	private static Map<String, String> contabilizar() throws Exception {
		return contabilizar("examples/pis-cofins.json");
	}

	private static Map<String, String> contabilizar(String request) throws Exception {
		Map<String, String> answer = new HashMap<>();
		for (String line : Host.run("call", "CtbzCredPisCofinsAtivoImobSP.contabilizar", request).split("\n")) {
			answer.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		return answer;
	}

	/** The rows of a query, one "a b c" line each. */
	private static String rows(String sql) throws Exception {
		StringBuilder text = new StringBuilder();
		try (Connection c = Database.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					text.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				text.append('\n');
			}
		}
		return text.toString();
	}

	@Test
	public void anAssetWithoutAccountGivesTheReportAndNoLot() throws Exception {
		Host.run("sql", DIR + "dados.sql");
		Map<String, String> answer = contabilizar();
		assertEquals("N", answer.get("contabilizado"));
		assertTrue(answer.get("chave").startsWith("bem_sem_conta"));
		assertTrue(answer.get("arquivo").endsWith(answer.get("chave") + "-BensSemConta.pdf"));
		String page = new PdfTextExtractor(new PdfReader(answer.get("arquivo"))).getTextFromPage(1);
		assertTrue(page, page.contains("Empresa Teste Ltda") && page.contains("20 B2 Empilhadeira"));
		assertFalse(page, page.contains("Torno"));
		assertEquals("", rows("SELECT NUMLOTE FROM TCBLOT"));
	}

	@Test
	public void everyAccountSetAccountsTheMonthInTheLot() throws Exception {
		Host.run("sql", DIR + "dados.sql");
		Host.run("sql", DIR + "contas.sql");
		assertEquals("S", contabilizar().get("contabilizado"));
		assertEquals("1 2024-03-01 900 138.75 4 A\n", rows("SELECT CODEMP, TO_CHAR(REFERENCIA, 'YYYY-MM-DD'), NUMLOTE, TOTLOTE, ULTLANC, SITUACAO FROM TCBLOT"));
		assertEquals("1 2024-03-01 900 1\n", rows("SELECT CODEMP, TO_CHAR(REFERENCIA, 'YYYY-MM-DD'), NUMLOTE, CODEMPCTB FROM TCBPCI"));
		assertEquals("1 D 1101 2101 100 16.50\n1 R 2101 1101 100 16.50\n"
				+ "2 D 1102 2102 100 76.00\n2 R 2102 1102 100 76.00\n"
				+ "3 D 1101 2101 200 8.25\n3 R 2101 1101 200 8.25\n"
				+ "4 D 1102 2102 200 38.00\n4 R 2102 1102 200 38.00\n",
				rows("SELECT NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, CODCENCUS, VLRLANC FROM TCBLAN WHERE CODEMP = 1 AND NUMLOTE = 900 ORDER BY NUMLANC, SEQUENCIA"));
	}

	@Test
	public void theSameMonthAgainIsRefused() throws Exception {
		Host.run("sql", DIR + "dados.sql");
		Host.run("sql", DIR + "contas.sql");
		contabilizar(DIR + "meio-do-mes.json");
		try {
			contabilizar();
			fail("a second lot for the month");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Já existe um lote") && e.getMessage().endsWith("Número do lote: 901"));
		}
		assertEquals("8\n", rows("SELECT COUNT(*) FROM TCBLAN"));
	}
}
