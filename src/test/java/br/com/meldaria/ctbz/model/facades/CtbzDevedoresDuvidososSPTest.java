/*
 * Runs CtbzDevedoresDuvidososSP.processaContabilizacaoPDD through Host.call on XML requests from
 * src/test/resources/pdd, against one H2 database loaded once from two scripts. Each test checks
 * the start of the reply text or the exception, then reads lots, entries, links and title flags
 * directly.
 */
package br.com.meldaria.ctbz.model.facades;

import static br.com.meldaria.ctbz.model.facades.Rows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.host.Host;
import br.com.meldaria.modelcore.MGEModelException;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CtbzDevedoresDuvidososSPTest {

	private static final String PDD = "CtbzDevedoresDuvidososSP.processaContabilizacaoPDD";

	@BeforeClass
	public static void data() throws Exception {
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:CtbzPddTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		Host.run("sql", "examples/pdd-data.sql");
		Host.run("sql", "src/test/resources/pdd/data.sql");
	}

	private static String call(String request) throws Exception {
		// Host.call is given the request as a File and answers the reply as text.
		return Host.call(PDD, new File("src/test/resources/pdd/" + request));
	}

	@Test
	public void provisionCreatesTheLotAndADebitCreditPairPerTitle() throws Exception {
		assertTrue(call("provisao.xml").startsWith("<resultado><mensagem>2 lançamentos contabilizados."));
		// Two titles give two entries, and the lot total 355.5 is 100 plus 255.5.
		assertEquals(Arrays.asList("2 355.5"), rows("SELECT ULTLANC, TOTLOTE FROM TCBLOT WHERE NUMLOTE = 7001"));
		assertEquals(Arrays.asList(
				"501 D 455 210 100 PDD NF 000501", "501 R 210 455 100 PDD NF 000501",
				"502 D 455 210 255.5 PDD NF NFS-77", "502 R 210 455 255.5 PDD NF NFS-77"),
				rows("SELECT NUMDOC, TIPLANC, CODCTACTB, CODCONPAR, VLRLANC, COMPLHIST FROM TCBLAN WHERE NUMLOTE = 7001 ORDER BY NUMDOC, TIPLANC"));
	}

	@Test
	public void anExistingLotIsRefused() throws Exception {
		try {
			call("loteExistente.xml");
			fail();
		} catch (MGEModelException e) {
			assertEquals("Lote informado já existe.", e.getMessage());
		}
		// The refusal leaves lot 7002 without entries.
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM TCBLAN WHERE NUMLOTE = 7002"));
	}

	@Test
	public void groupedRecoveryAccountsOnePairAndTakesTheTitlesOutOfPdd() throws Exception {
		assertTrue(call("recuperacao.xml").startsWith("<resultado><mensagem>1 lançamentos contabilizados."));
		// Grouping books both titles, 100 and 255.5, as one pair of 355.5.
		assertEquals(Arrays.asList("D 210 455 355.5 Reversao PDD", "R 455 210 355.5 Reversao PDD"),
				rows("SELECT TIPLANC, CODCTACTB, CODCONPAR, VLRLANC, COMPLHIST FROM TCBLAN WHERE NUMLOTE = 7003 ORDER BY TIPLANC"));
		// Each title still keeps its own D and R links to the single pair.
		assertEquals(Arrays.asList("1001 D 2", "1001 R 2", "1002 D 2", "1002 R 2"),
				rows("SELECT NUNICO, TIPLANC, ORIGEM FROM TCBINT WHERE NUMLOTE = 7003 ORDER BY NUNICO, TIPLANC"));
		// Reads the flag of every title in the table; both now read N.
		assertEquals(Arrays.asList("N", "N"), rows("SELECT PDD FROM TGFFIN ORDER BY NUFIN"));
	}
}
