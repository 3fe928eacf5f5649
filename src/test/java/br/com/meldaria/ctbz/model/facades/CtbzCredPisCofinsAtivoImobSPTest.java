/*
 * Calls CtbzCredPisCofinsAtivoImobSP.contabilizar through the host and checks either the report it
 * writes or the lot and entries it creates. Before each test, @Before points the host at a new
 * numbered in-memory database, so the data scripts a test runs never meet earlier tests' lots. The
 * host answers key=value lines, which contabilizar parses into a map that the tests read by key.
 */
package br.com.meldaria.ctbz.model.facades;

import static br.com.meldaria.ctbz.model.facades.Rows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.host.Host;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** CtbzCredPisCofinsAtivoImobSP.contabilizar through the host, on the example data, a database per test. */
public class CtbzCredPisCofinsAtivoImobSPTest {

	private static final String DIR = "src/test/resources/piscofins/";

	/**
	 * Counts the databases made so far; static so that it survives the new instance JUnit creates
	 * for each test.
	 */
	private static int database;

	@Before
	public void database() {
		// Pre-increment, so the first test gets CtbzCredPisCofinsTest1, the second ...Test2, and
		// so on.
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:CtbzCredPisCofinsTest" + ++database + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
	}

	private static Map<String, String> contabilizar() throws Exception {
		return contabilizar("examples/pis-cofins.json");
	}

	private static Map<String, String> contabilizar(String request) throws Exception {
		Map<String, String> answer = new HashMap<>();
		for (String line : Host.run("call", "CtbzCredPisCofinsAtivoImobSP.contabilizar", request).split("\n")) {
			// Each line is split at its first '=', so a value may hold '=' itself; a line without
			// one throws StringIndexOutOfBoundsException.
			answer.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		return answer;
	}

	@Test
	public void anAssetWithoutAccountGivesTheReportAndNoLot() throws Exception {
		Host.run("sql", "examples/pis-cofins-data.sql");
		Map<String, String> answer = contabilizar();
		// Without the accounts script an asset lacks an account, so nothing is accounted and a
		// report is written instead.
		assertEquals("N", answer.get("contabilizado"));
		assertTrue(answer.get("chave").startsWith("bem_sem_conta"));
		assertTrue(answer.get("arquivo").endsWith(answer.get("chave") + "-BensSemConta.pdf"));
		// Only page 1 is read; it must name the company and the asset line, and must not contain
		// "Torno".
		String page = new PdfTextExtractor(new PdfReader(answer.get("arquivo"))).getTextFromPage(1);
		assertTrue(page, page.contains("Empresa Exemplo Ltda") && page.contains("20 B2 Empilhadeira"));
		assertFalse(page, page.contains("Torno"));
		assertEquals(Arrays.asList(), rows("SELECT NUMLOTE FROM TCBLOT"));
	}

	@Test
	public void everyAccountSetAccountsTheMonthInTheLot() throws Exception {
		Host.run("sql", "examples/pis-cofins-data.sql");
		Host.run("sql", "examples/pis-cofins-contas.sql");
		assertEquals("S", contabilizar().get("contabilizado"));
		// Lot 900 totals 138.75, the sum of the pair values 16.5, 76, 8.25 and 38, over 4 entries.
		assertEquals(Arrays.asList("1 2024-03-01 900 138.75 4 A"), rows("SELECT CODEMP, TO_CHAR(REFERENCIA, 'YYYY-MM-DD'), NUMLOTE, TOTLOTE, ULTLANC, SITUACAO FROM TCBLOT"));
		assertEquals(Arrays.asList("1 2024-03-01 900 1"), rows("SELECT CODEMP, TO_CHAR(REFERENCIA, 'YYYY-MM-DD'), NUMLOTE, CODEMPCTB FROM TCBPCI"));
		assertEquals(Arrays.asList("1 D 1101 2101 100 16.5", "1 R 2101 1101 100 16.5",
				"2 D 1102 2102 100 76", "2 R 2102 1102 100 76",
				"3 D 1101 2101 200 8.25", "3 R 2101 1101 200 8.25",
				"4 D 1102 2102 200 38", "4 R 2102 1102 200 38"),
				rows("SELECT NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, CODCENCUS, VLRLANC FROM TCBLAN WHERE CODEMP = 1 AND NUMLOTE = 900 ORDER BY NUMLANC, SEQUENCIA"));
	}

	@Test
	public void theSameMonthAgainIsRefused() throws Exception {
		Host.run("sql", "examples/pis-cofins-data.sql");
		Host.run("sql", "examples/pis-cofins-contas.sql");
		// A run over part of the month first creates lot 901, so the full-month request then finds
		// that lot.
		contabilizar(DIR + "meio-do-mes.json");
		try {
			contabilizar();
			fail("a second lot for the month");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Já existe um lote") && e.getMessage().endsWith("Número do lote: 901"));
		}
		// The count stays at the eight entries made before the refused call, so the refusal wrote
		// none.
		assertEquals(Arrays.asList("8"), rows("SELECT COUNT(*) FROM TCBLAN"));
	}
}
