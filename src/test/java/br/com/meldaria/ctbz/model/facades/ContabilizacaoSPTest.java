/*
 * Runs ContabilizacaoSP.processaContabilizacao through Host.run on XML requests from
 * src/test/resources/ctbz and checks the entries, links and lot totals it writes. The database is
 * loaded once and shared by all tests, which keep apart by reading distinct lot numbers. processa
 * parses the host's reply text into XML. Its mensagem child reports how many entries were
 * accounted, and its naoContabilizados child lists the refused movements. Running a request a
 * second time and finding no new entries shows that a movement is accounted only once.
 */
package br.com.meldaria.ctbz.model.facades;

import static br.com.meldaria.ctbz.model.facades.Rows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.host.Host;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The on-demand accounting run over the notes and titles of src/test/resources/ctbz/contabilizacao.sql. */
public class ContabilizacaoSPTest {
	private static final String DIR = "src/test/resources/ctbz/";

	@BeforeClass
	public static void dados() throws Exception {
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:ContabilizacaoSPTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		Host.run("sql", DIR + "contabilizacao.sql");
	}

	private static Element processa(String request) throws Exception {
		// The host answers the service's response as text, and only its root element is returned.
		String out = Host.run("call", "ContabilizacaoSP.processaContabilizacao", DIR + request);
		return new SAXBuilder().build(new StringReader(out)).getRootElement();
	}

	private static List<String> lancamentos(int lote) throws Exception {
		// Ordered by entry number, then type, so each pair shows its D row before its R row;
		// values lose trailing zeros through Rows, so 250.50 reads 250.5.
		return rows("SELECT NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, VLRLANC FROM TCBLAN WHERE NUMLOTE = ? ORDER BY NUMLANC, TIPLANC", lote);
	}

	private static List<String> vinculos(int lote) throws Exception {
		// Ordered by entry, type and unique number, so an entry linked to several movements lists
		// them in number order.
		return rows("SELECT NUMLANC, TIPLANC, NUNICO, ORIGEM FROM TCBINT WHERE NUMLOTE = ? ORDER BY NUMLANC, TIPLANC, NUNICO", lote);
	}

	@Test
	public void notasViramLancamentosUmaVezSo() throws Exception {
		Element resultado = processa("notas.xml");
		// The message doubles as the failure text, so a refusal shows what the service said.
		assertTrue(resultado.getChildText("mensagem"), resultado.getChildText("mensagem").startsWith("2 lançamentos contabilizados."));
		// Two notes give two D/R pairs in lot 1.
		assertEquals(List.of("1 D 1101 3101 1000", "1 R 3101 1101 1000", "2 D 1101 3101 250.5", "2 R 3101 1101 250.5"), lancamentos(1));
		// note 103's TOP has no accounting line
		assertEquals(List.of("1 D 101 E", "1 R 101 E", "2 D 102 E", "2 R 102 E"), vinculos(1));
		// The total 1250.5 is 1000 plus 250.5, one value per pair, and the last entry number is 2.
		assertEquals(List.of("1250.5 2"), rows("SELECT TOTLOTE, ULTLANC FROM TCBLOT WHERE NUMLOTE = 1"));

		// A second run accounts nothing and leaves the four rows in place, so notes already linked
		// are not picked up again.
		assertTrue(processa("notas.xml").getChildText("mensagem").startsWith("Nenhum lançamento contabilizado."));
		assertEquals(4, lancamentos(1).size());
	}

	@Test
	public void titulosComFormulaZeroNumLadoNaoSaoContabilizados() throws Exception {
		Element resultado = processa("financeiro.xml");
		assertTrue(resultado.getChildText("mensagem"), resultado.getChildText("mensagem").startsWith("2 lançamentos contabilizados."));
		// Title 203 is refused, since its formula gives zero on one side, so only two pairs are
		// written.
		assertEquals(List.of("1 D 1102 1101 400", "1 R 1101 1102 400", "2 D 1102 1101 125.25", "2 R 1101 1102 125.25"), lancamentos(2));
		assertEquals(List.of("1 D 201 F", "1 R 201 F", "2 D 202 F", "2 R 202 F"), vinculos(2));
		List<?> naoContabilizados = resultado.getChild("naoContabilizados").getChildren();
		assertEquals(2, naoContabilizados.size());
		// Every item in naoContabilizados names title 203.
		for (Object nc : naoContabilizados)
			assertEquals("203", ((Element) nc).getChildText("numunico"));
		// 525.25 is 400 plus 125.25.
		assertEquals(List.of("525.25 2"), rows("SELECT TOTLOTE, ULTLANC FROM TCBLOT WHERE NUMLOTE = 2"));
		assertTrue(processa("financeiro.xml").getChildText("mensagem").startsWith("Nenhum lançamento contabilizado."));
		assertEquals(4, lancamentos(2).size());
	}

	@Test
	public void agruparLancamentosSintetizaUmLancamentoPorConta() throws Exception {
		assertTrue(processa("agrupar.xml").getChildText("mensagem").startsWith("1 lançamentos contabilizados."));
		// Grouping yields a single pair in lot 3, and both notes, 105 and 106, are linked to each
		// side of entry 1.
		assertEquals(List.of("1 D 1101 3101 100", "1 R 3101 1101 100"), lancamentos(3));
		assertEquals(List.of("1 D 105 E", "1 D 106 E", "1 R 105 E", "1 R 106 E"), vinculos(3));
		// Every entry of the lot shares one complement naming the period and the document range of
		// the grouped notes.
		assertEquals(List.of("PERÍODO: 20/03/2024 a 20/03/2024 - DOCTOS: 6001 a 6002"), rows("SELECT DISTINCT COMPLHIST FROM TCBLAN WHERE NUMLOTE = 3"));
	}

	/** A title whose debit account is not given removes only its own entries, not the title before it. */
	@Test
	public void tituloRecusadoNaoApagaOAnterior() throws Exception {
		Element resultado = processa("recusado.xml");
		assertTrue(resultado.getChildText("mensagem"), resultado.getChildText("mensagem").startsWith("1 lançamentos contabilizados."));
		// Title 205, before the refused title, keeps its pair in lot 5.
		assertEquals(List.of("1 D 1102 1101 40", "1 R 1101 1102 40"), lancamentos(5));
		assertEquals(List.of("1 D 205 F", "1 R 205 F"), vinculos(5));
		// The first refused movement is the one checked.
		Element primeiro = (Element) resultado.getChild("naoContabilizados").getChildren().get(0);
		assertEquals("206", primeiro.getChildText("numunico"));
		assertTrue(primeiro.getChildText("descricao"), primeiro.getChildText("descricao").contains("Não foi informada a conta"));
	}

	/** In a lot holding entries 1 to 9, a rejected first movement does not restart the numbering. */
	@Test
	public void loteComLancamentosContinuaNumeracaoAposMovimentoRecusado() throws Exception {
		assertTrue(processa("loteComLancamentos.xml").getChildText("mensagem").startsWith("1 lançamentos contabilizados."));
		// The lot already holds entries up to 9, so the new pair continues at 10 even though a
		// movement before it was rejected.
		assertEquals(List.of("10 D 1101 3101 70", "10 R 3101 1101 70"), lancamentos(42));
		// 970 is the earlier total plus 70, so the lot held 900 before this run.
		assertEquals(List.of("970 10"), rows("SELECT TOTLOTE, ULTLANC FROM TCBLOT WHERE NUMLOTE = 42"));
	}

	/** A filter naming the month's end before its start, between two values, binds each date and value to its own mark. */
	@Test
	public void filtroComDatasDoMesEntreValores() throws Exception {
		Path pedido = Files.createTempFile("filtroDatas", ".xml");
		// The request file holds the placeholder HOJE, which is replaced with today's date in a
		// temporary copy, so the month-based filter finds the movement.
		Files.writeString(pedido, Files.readString(Path.of(DIR + "filtroDatas.xml")).replace("HOJE", new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
		// Host.run is called directly, since only the message text is checked.
		assertTrue(Host.run("call", "ContabilizacaoSP.processaContabilizacao", pedido.toString()).contains("1 lançamentos contabilizados."));
		assertEquals(List.of("1 D 207 F", "1 R 207 F"), vinculos(8));
	}

	/** Accounting lines filtered by ${nunico} are looked up again for each note. */
	@Test
	public void linhasFiltradasPeloNumeroUnicoDeCadaNota() throws Exception {
		assertTrue(processa("filtroNunico.xml").getChildText("mensagem").startsWith("1 lançamentos contabilizados."));
		assertEquals(List.of("1 D 109 E", "1 R 109 E"), vinculos(9));
	}

	@Test
	public void pedidoIncompletoERecusado() throws Exception {
		// Each case pairs a request file with the exact message that its refusal must carry.
		for (String[] caso : new String[][] { { "semEmpresa.xml", "A empresa deve ser informada." },
				{ "semMovimento.xml", "Nenhum movimento definido para contabilizar!" } }) {
			try {
				processa(caso[0]);
				// fail raises an AssertionError, which is not an Exception and so escapes the
				// catch below.
				fail(caso[0]);
			} catch (Exception e) {
				assertEquals(caso[1], e.getMessage());
			}
		}
		// Neither refused request wrote any entry to lot 4.
		assertEquals(List.of(), lancamentos(4));
	}
}
