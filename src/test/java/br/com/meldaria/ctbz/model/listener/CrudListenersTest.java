/*
 * Drives the host's save, list and metadata commands against one named H2 in-memory database that
 * all tests of the class share. crud.sql loads it once, before any test runs. The tests therefore
 * share rows. options() rewrites the TSIPAR flags in place before each metadata read. The history
 * test sets a system property around one call and clears it afterwards.
 */
package br.com.meldaria.ctbz.model.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.host.Host;
import br.com.meldaria.jape.core.Database;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

/** The platform's CRUD part, through the host: the listeners and the field interceptor the entity dictionary registers. */
public class CrudListenersTest {

	@BeforeClass
	public static void data() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the script's data between the separate connections that each
		// host command opens.
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:CrudListenersTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		Host.run("sql", resource("crud.sql"));
	}

	private static String resource(String name) throws Exception {
		// Host.run takes file paths, so the classpath resource becomes a file. A missing resource
		// makes getResource return null, and this line then throws.
		return new File(CrudListenersTest.class.getResource("/crud/" + name).toURI()).getPath();
	}

	@Test
	public void savingAScheduleStoresItsBase64ConfigDecodedAndAnEmptyOneAsItIs() throws Exception {
		assertTrue(Host.run("save", "AgendamentoTarefa", "examples/agendamento.properties")
				.contains("CONFIG=<config><parametros><empresa>1</empresa></parametros></config>,"));
		// H2 in Oracle mode treats an empty string as NULL, so a stored empty CONFIG prints as
		// null.
		assertTrue(Host.run("save", "AgendamentoTarefa", resource("agendamento-vazio.properties")).contains("CONFIG=null,"));
	}

	@Test
	public void theHistoryListShowsThe30NewestRunsUnlessAllAreAsked() throws Exception {
		String list = Host.run("list", "HistoricoContabilizacao", "this.NUAGENDCTZ = 14");
		assertTrue(list.startsWith("HistoricoContabilizacao{DHCTZ=2024-01-31 02:00:00.0,"));
		// The default list stops at 30 rows, although the next call shows that 31 match schedule
		// 14.
		assertTrue(list.endsWith("DHCTZ=2024-01-02 02:00:00.0, ERROEXEC=null, MINUTOSCTZ=1000, NUAGENDCTZ=14, QTDLANCCTZ=2, QTDLANCNCTZ=0, QTDLANCTOT=2, TIPO=CTZ, TIPOEXEC=A, }\n30 registro(s)"));
		System.setProperty("mostrar.todos.os.historicos", "S");
		try {
			assertTrue(Host.run("list", "HistoricoContabilizacao", "this.NUAGENDCTZ = 14").endsWith("\n31 registro(s)"));
		} finally {
			// Cleared in finally so that other tests in the same JVM see the default limit even if
			// the assertion fails.
			System.clearProperty("mostrar.todos.os.historicos");
		}
	}

	private static String options(String empresa, String contaBancaria, String projeto) throws Exception {
		try (Connection c = Database.connect(); PreparedStatement st = c.prepareStatement(
				"UPDATE TSIPAR SET LOGICO = CASE CHAVE WHEN 'fin.utiliza.natureza.por.empresa' THEN ? WHEN 'mgefin.relacao.natureza.conta.bancaria' THEN ? ELSE ? END")) {
			st.setString(1, empresa);
			st.setString(2, contaBancaria);
			st.setString(3, projeto);
			st.executeUpdate();
		}
		// Returns the metadata text after the flags change, so each call shows the options for
		// that combination.
		return Host.run("metadata", "ParametroContabilizacao");
	}

	@Test
	public void theTopAccountOptionsFollowTheThreeParametersAndTheAdditionalAccountColumns() throws Exception {
		String adicionais = ", AD_PARC01=Conta Adicional 01 do Parceiro, AD_PARCTR01=Conta Adicional 01 da Transportadora, AD_PROD02=Conta Adicional 02 do Produto\n";
		// Taken together: company S gives company, whatever the others are; company N with bank
		// account S gives CR; both N with project S gives project. The listener line and the
		// interceptor line must agree.
		assertEquals("CODCTACTB: NATXPROJ=Natureza por Projeto" + adicionais + "CODCTACTB (interceptor): NATXPROJ=Natureza por Projeto", options("N", "N", "S"));
		assertEquals("CODCTACTB: NATXEMP=Natureza por Empresa" + adicionais + "CODCTACTB (interceptor): NATXEMP=Natureza por Empresa", options("S", "S", "S"));
		assertEquals("CODCTACTB: NATXCR=Natureza por CR" + adicionais + "CODCTACTB (interceptor): NATXCR=Natureza por CR", options("N", "S", "S"));
		// parameters not configured: nature per CR
		assertEquals("CODCTACTB: NATXCR=Natureza por CR" + adicionais + "CODCTACTB (interceptor): NATXCR=Natureza por CR", options(null, null, null));
	}
}
