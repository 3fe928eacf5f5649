/*
 * Checks ContabilizacaoSP.processaContabilizacao over seven origins. Each origin comes from its
 * own example request and goes into its own lot, 31 to 37, and one more case covers company 3. The
 * database is loaded once. accountsOnce holds the common checks: two entries accounted, the
 * movement whose debit formula gives zero reported, the entry rows, link rows and lot total as
 * expected, and then a second run that adds nothing. Links carry one origin letter per source,
 * such as B for settlements and M for bank movements.
 */
package br.com.meldaria.ctbz.model.facades;

import static br.com.meldaria.ctbz.model.facades.Rows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.host.Host;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The accounting run over the seven origins besides notes and financial titles, one lot each. */
public class OrigensContabilizacaoTest {

	@BeforeClass
	public static void data() throws Exception {
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:CtbzOrigensTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		Host.run("sql", "examples/origens-data.sql");
		Host.run("sql", "src/test/resources/origens/empresa3.sql");
	}

	private static String call(String request) throws Exception {
		// Host.call takes the request as a File and answers the XML reply as text.
		return Host.call("ContabilizacaoSP.processaContabilizacao", new File(request));
	}

	/**
	 * Runs the request twice: the first run accounts the pairs (NUMLANC TIPLANC account CR project
	 * value) with their links (NUNICO TIPLANC ORIGEM) and the lot total and lists the movement whose
	 * debit formula gives zero; the second accounts nothing more.
	 */
	private static void accountsOnce(String request, int lote, String zero, List<String> lancamentos, List<String> links, String lot)
			throws Exception {
		String first = call(request);
		assertTrue(first, first.startsWith("<resultado><mensagem>2 lançamentos contabilizados."));
		// Origins with no zero-debit movement pass null to skip this check.
		if (zero != null) {
			// The refused movement appears by its unique number alongside the debit total of 0.00.
			assertTrue(first, first.contains("<numunico>" + zero + "</numunico>") && first.contains("não conferem: Tot. Débito: 0.00"));
		}
		String lan = "SELECT NUMLANC, TIPLANC, CODCTACTB, CODCENCUS, CODPROJ, VLRLANC FROM TCBLAN WHERE NUMLOTE = ? ORDER BY NUMLANC, TIPLANC";
		assertEquals(lancamentos, rows(lan, lote));
		// Ordered by entry and type; every expected list holds one link per side of each entry.
		assertEquals(links, rows("SELECT NUNICO, TIPLANC, ORIGEM FROM TCBINT WHERE NUMLOTE = ? ORDER BY NUMLANC, TIPLANC", lote));
		// The lot row is total and last entry, for example 700 2 for settlements: 500 plus 200
		// over two entries.
		assertEquals(Arrays.asList(lot), rows("SELECT TOTLOTE, ULTLANC FROM TCBLOT WHERE NUMLOTE = ?", lote));

		String second = call(request);
		assertTrue(second, second.startsWith("<resultado><mensagem>Nenhum lançamento contabilizado."));
		// The second run leaves the entry rows exactly as the first left them.
		assertEquals(lancamentos, rows(lan, lote));
	}

	@Test
	public void settlements() throws Exception {
		accountsOnce("examples/origens-baixa.xml", 31, "313",
				Arrays.asList("1 D 1111 0 0 500", "1 R 1120 0 0 500", "2 D 1111 0 0 200", "2 R 1120 0 0 200"),
				Arrays.asList("311 D B", "311 R B", "312 D B", "312 R B"), "700 2");
	}

	@Test
	public void bankTransfersGiveOnePairForTheirTwoMovements() throws Exception {
		// A transfer's two movements share one pair: the debit links to one movement and the
		// credit to the other, as 322 and 321 do.
		accountsOnce("examples/origens-bancario.xml", 32, null,
				Arrays.asList("1 D 1112 0 0 300", "1 R 1111 0 0 300", "2 D 1112 0 0 150", "2 R 1111 0 0 150"),
				Arrays.asList("322 D M", "321 R M", "324 D M", "323 R M"), "450 2");
	}

	/** Rule R of the book: the company's cost centre and no project. */
	@Test
	public void fiscalBook() throws Exception {
		// Cost centre 10 sits on both sides, and project is 0.
		accountsOnce("examples/origens-livro.xml", 33, "333",
				Arrays.asList("1 D 3301 10 0 180", "1 R 2101 10 0 180", "2 D 3301 10 0 60", "2 R 2101 10 0 60"),
				Arrays.asList("331 D L", "331 R L", "332 D L", "332 R L"), "240 2");
	}

	/** Rule R of the book for a company without a cost centre: the note's cost centre and project. */
	@Test
	public void fiscalBookOfACompanyWithoutCostCentreTakesTheNotes() throws Exception {
		assertTrue(call("src/test/resources/origens/livroEmpresa3.xml").startsWith("<resultado><mensagem>1 lançamentos contabilizados."));
		// Company 3's single pair takes cost centre 20 and project 30 from the note.
		assertEquals(Arrays.asList("D 20 30 36", "R 20 30 36"),
				rows("SELECT TIPLANC, CODCENCUS, CODPROJ, VLRLANC FROM TCBLAN WHERE CODEMP = 3 ORDER BY TIPLANC"));
	}

	@Test
	public void zReductionsWithTheTopOfTheParameter() throws Exception {
		accountsOnce("examples/origens-reducaoZ.xml", 34, "343",
				Arrays.asList("1 D 1101 0 0 320", "1 R 3102 0 0 320", "2 D 1101 0 0 180", "2 R 3102 0 0 180"),
				Arrays.asList("341 D Z", "341 R Z", "342 D Z", "342 R Z"), "500 2");
	}

	@Test
	public void renegotiationsWithTheTopOfTheParameter() throws Exception {
		accountsOnce("examples/origens-renegociacao.xml", 35, "353",
				Arrays.asList("1 D 1121 0 0 600", "1 R 1120 0 0 600", "2 D 1121 0 0 400", "2 R 1120 0 0 400"),
				Arrays.asList("351 D R", "351 R R", "352 D R", "352 R R"), "1000 2");
	}

	@Test
	public void interestAndFines() throws Exception {
		accountsOnce("examples/origens-juroMulta.xml", 36, "363",
				Arrays.asList("1 D 1120 0 0 10", "1 R 4201 0 0 10", "2 D 1120 0 0 5", "2 R 4201 0 0 5"),
				Arrays.asList("361 D J", "361 R J", "362 D J", "362 R J"), "15 2");
	}

	@Test
	public void presentValueAdjustments() throws Exception {
		// The total 37.5 is 25 plus 12.5.
		accountsOnce("examples/origens-jurosAVP.xml", 37, "373",
				Arrays.asList("1 D 4301 0 0 25", "1 R 1122 0 0 25", "2 D 4301 0 0 12.5", "2 R 1122 0 0 12.5"),
				Arrays.asList("371 D P", "371 R P", "372 D P", "372 R P"), "37.5 2");
	}
}
