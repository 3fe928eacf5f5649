package br.com.meldaria.ctbz.model.facades;

import static br.com.meldaria.ctbz.model.facades.Rows.rows;
import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.Host;

import java.util.List;

import org.junit.Test;

/** Two accounting runs at once (two schedules due at one tick): each lot holds its own entries and links. */
public class ExecucoesSimultaneasTest {

	@Test
	public void cadaLoteFicaComSeusLancamentos() throws Exception {
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:ExecucoesSimultaneasTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		for (String script : new String[] { "examples/ctbz-data.sql", "examples/agendamento-data.sql", "src/test/resources/agendamento/simultaneas.sql" })
			Host.run("sql", script);
		assertEquals("CTBZ Job #12\nCTBZ Job #13", Host.tick());
		// per company one lot: debit and credit of each receivable of today (company 1: 80; company 2: 60 and 300 of 10)
		assertEquals(List.of("1 1 160", "2 1 6120"), rows("SELECT CODEMP, COUNT(DISTINCT NUMLOTE), SUM(VLRLANC) FROM TCBLAN GROUP BY CODEMP ORDER BY CODEMP"));
		assertEquals(List.of("1 2 2", "2 602 602"), rows("SELECT L.CODEMP, COUNT(*), (SELECT COUNT(*) FROM TCBINT I JOIN TGFFIN F ON F.NUFIN = I.NUNICO AND F.CODEMP = I.CODEMP WHERE I.CODEMP = L.CODEMP) FROM TCBLAN L GROUP BY L.CODEMP ORDER BY L.CODEMP"));
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM (SELECT NUNICO FROM TCBINT GROUP BY NUNICO, TIPLANC HAVING COUNT(*) <> 1)"));
	}
}
