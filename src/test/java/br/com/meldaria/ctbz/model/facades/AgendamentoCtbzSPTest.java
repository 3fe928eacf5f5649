/*
 * Exercises the AgendamentoCtbzSP bean's query services against an in-memory H2 database in Oracle
 * mode, loaded once from two SQL scripts before any test runs. Each test builds a requestBody with
 * an optional criterio element and invokes the named service method reflectively through call. It
 * then flattens the response with rows into pipe-joined strings and compares them with expected
 * lists. Tests that need a running job register a JobInfo through static MonitorCTBZ calls and
 * remove it in a finally block, so later tests never see it still registered.
 */
package br.com.meldaria.ctbz.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.host.Host;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgendamentoCtbzSPTest {

	@BeforeClass
	public static void data() throws Exception {
		// Set before any Host.run so both scripts and the later bean calls point at this named
		// in-memory database; DB_CLOSE_DELAY=-1 keeps H2 from dropping it when a connection
		// closes.
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:AgendamentoCtbzSPTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		Host.run("sql", "examples/monitor-data.sql");
		// The monitor script is found on the test classpath and turned into a filesystem path,
		// because Host.run is given a path string as in the line above.
		Host.run("sql", new File(AgendamentoCtbzSPTest.class.getResource("/monitor/monitor.sql").toURI()).getPath());
	}

	/** Calls the service of the bean with the given criterio (or none) and returns the response body. */
	private static Element call(String method, String criterio) throws Exception {
		Element body = new Element("requestBody");
		// The criterio text is parsed as its own document and its root detached, since JDOM
		// refuses to add an element that still has a parent document.
		if (criterio != null) body.addContent(new SAXBuilder().build(new StringReader(criterio)).detachRootElement());
		ServiceContext ctx = new ServiceContext(body);
		Object bean = Host.createBean("AgendamentoCtbzSP");
		// An exception thrown by the service reaches the test wrapped in
		// InvocationTargetException, because the method is invoked reflectively.
		bean.getClass().getMethod(method, ServiceContext.class).invoke(bean, ctx);
		// The service writes its answer into the same context, so the body is read back from ctx
		// once invoke returns.
		return ctx.getBodyElement();
	}

	/** The texts of each child's children, joined with '|' (one string per child). */
	private static List<String> rows(Element parent, String child) {
		// Empty sub-elements still add a separator, which is why the expected rows hold runs such
		// as "||" where fields are blank.
		List<String> rows = new ArrayList<>();
		for (Object c : parent.getChildren(child)) {
			StringBuilder row = new StringBuilder();
			for (Object field : ((Element) c).getChildren())
				row.append(row.length() > 0 ? "|" : "").append(((Element) field).getText());
			rows.add(row.toString());
		}
		return rows;
	}

	private static String emExecucao(String nuAgendamento) throws Exception {
		// Only the status text of infoAgendamento is returned: E when the monitor holds the job, A
		// otherwise, as the test below expects.
		return call("agendamentoEmExecucao", "<criterio NUAGENDAMENTO=\"" + nuAgendamento + "\"/>").getChild("infoAgendamento").getChildText("status");
	}

	@Test
	public void agendamentoEmExecucaoAnswersWhetherTheMonitorHoldsTheJob() throws Exception {
		// Schedule 7001 is not registered in the monitor, so it reports the idle status.
		assertEquals("A", emExecucao("7001"));
		MonitorCTBZ.JobInfo info = new MonitorCTBZ.JobInfo();
		info.setNuAgendamento(new BigDecimal(7002));
		// Only the schedule number is set, and that is enough for the bean to report the job as
		// running.
		MonitorCTBZ.jobStarted(info);
		try {
			assertEquals("E", emExecucao("7002"));
		} finally {
			// Removed by number in finally, so the job does not stay registered if the assertion
			// fails.
			MonitorCTBZ.jobFinished(new BigDecimal(7002));
		}
	}

	@Test
	public void getInfoAgendamentoAnswersBlanksBeforeAnyRunAndTheNewestRunWithItsHighestLotAfter() throws Exception {
		// Schedule 13 has no run in the data, so apart from status and number every field is blank
		// or zero.
		assertEquals(Arrays.asList("A|13|||0|0|0||"), rows(call("getInfoAgendamento", "<criterio NUAGENDAMENTO=\"13\"/>"), "infoAgendamento"));
		// For schedule 12 the newest run is reported, and the last field pairs the run's highest
		// lot, 3017, with its reference.
		assertEquals(Arrays.asList("A|12|15/03/2024 02:00:05|00:00:03|5|1|4|M|3017 15/03/2024"),
				rows(call("getInfoAgendamento", "<criterio NUAGENDAMENTO=\"12\"/>"), "infoAgendamento"));
	}

	@Test
	public void getLotesListsTheRunsLotsWithTheLotMasterWhereItExists() throws Exception {
		// DHCTZ must equal the run start exactly as getInfoAgendamento formats it.
		Element lotes = call("getLotes", "<criterio NUAGENDAMENTO=\"12\" DHCTZ=\"15/03/2024 02:00:05\" TIPO=\"CTZ\"/>").getChild("lotes");
		// Lots 3015 and 3016 carry total, entry count and situation from the lot master, while
		// 3017 has no master row and so ends after its reference.
		assertEquals(Arrays.asList("1|Matriz|3015|15/03/2024|1500.00|4|Aberto", "1|Matriz|3016|15/03/2024|200.00|2|Fechado", "1|Matriz|3017|15/03/2024"),
				rows(lotes, "lote"));
	}

	@Test
	public void getErrosPagesByNuseqerrWithThePartnerOfTheOriginAndTheTopLine() throws Exception {
		// Left unclosed so that each call can append optional attributes before closing the
		// element.
		String criterio = "<criterio NUAGENDAMENTO=\"12\" DHCTZ=\"15/03/2024 02:00:05\" TIPO=\"CTZ\" ";
		Element erros = call("getErros", criterio + "/>").getChild("erros");
		// Without NUSEQERRFIM the first page is returned, covering sequences 1 to 2, and FIMPAGINA
		// is N because more errors follow.
		assertEquals(Arrays.asList("E|600|D|1100|1|N|Conta contábil não informada|20|Fornecedor B|7", "F|500|D|1100|1|N|Valor zero na fórmula|10|Cliente A|7"), rows(erros, "erro"));
		assertEquals(Arrays.asList("1", "2", "N"), Arrays.asList(erros.getChild("limiteIni").getChildText("NUSEQERRINI"),
				erros.getChild("limiteFim").getChildText("NUSEQERRFIM"), erros.getChild("fimPagina").getChildText("FIMPAGINA")));

		// Passing the previous page's last sequence, 2, asks for the page after it; this one ends
		// the list, so FIMPAGINA is S.
		erros = call("getErros", criterio + "NUSEQERRFIM=\"2\"/>").getChild("erros");
		assertEquals(Arrays.asList("M|700|R|1100|2|S|Lançamento gerado com aviso|0|<SEM PARCEIRO>|", "Z|800|R|1100|1|N|Centro de resultado inativo|0||7"), rows(erros, "erro"));
		assertEquals("S", erros.getChild("fimPagina").getChildText("FIMPAGINA"));
	}

	@Test
	public void getErrosKeepsOnlyUnaccountedErrorsWithoutZeroInTheMessage() throws Exception {
		// APENASNC and IGNORAZERO together keep only unaccounted errors whose message does not
		// mention zero, so the only page spans sequences 2 to 4 and is the last.
		Element erros = call("getErros", "<criterio NUAGENDAMENTO=\"12\" DHCTZ=\"15/03/2024 02:00:05\" TIPO=\"CTZ\" APENASNC=\"true\" IGNORAZERO=\"true\"/>").getChild("erros");
		assertEquals(Arrays.asList("2", "4", "S"), Arrays.asList(erros.getChild("limiteIni").getChildText("NUSEQERRINI"),
				erros.getChild("limiteFim").getChildText("NUSEQERRFIM"), erros.getChild("fimPagina").getChildText("FIMPAGINA")));
	}

	@Test
	public void getAgendamentosExecucaoListsTheMonitorsJobsOldestFirst() throws Exception {
		MonitorCTBZ.JobInfo diaria = new MonitorCTBZ.JobInfo(), mensal = new MonitorCTBZ.JobInfo();
		diaria.setNuAgendamento(new BigDecimal(12));
		mensal.setNuAgendamento(new BigDecimal(13));
		MonitorCTBZ.jobStarted(diaria);
		MonitorCTBZ.jobStarted(mensal);
		// jobStarted fills dataInicio, so afterwards the monthly job's start is moved 60000 ms
		// before the daily one's; this makes the job registered second the oldest.
		mensal.setDataInicio(new Timestamp(diaria.getDataInicio().getTime() - 60000));
		try {
			List<String> agendamentos = new ArrayList<>();
			for (String row : rows(call("getAgendamentosExecucao", null).getChild("agendamentos"), "agendamento"))
				agendamentos.add(String.join("|", Arrays.asList(row.split("\\|")).subList(0, 3)));
			assertEquals(Arrays.asList("Em Execução|Contabilização mensal|Matriz", "Em Execução|Contabilização diária|Matriz"), agendamentos);
		} finally {
			MonitorCTBZ.jobFinished(new BigDecimal(12));
			MonitorCTBZ.jobFinished(new BigDecimal(13));
		}
	}
}
