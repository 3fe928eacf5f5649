/*
 * Drives the scheduler tick, a manual run and its cancel against an H2 database loaded once from
 * agendamento.sql. Outcomes are checked through AgendamentoCtbzSP services called reflectively and
 * through direct queries made with Rows. A manual run starts its job on a thread of its own. The
 * tests hold the lock that the run takes at its start, so the job stays registered in MonitorCTBZ
 * while it is inspected; they then release the lock and join the thread before reading results.
 * HOJE and REFERENCIA are computed once from the current date, because movements are dated today
 * and lot numbers come back paired with the month reference.
 */
package br.com.meldaria.ctbz.model.facades;

import static br.com.meldaria.ctbz.model.facades.Rows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.ctbz.model.helper.ContabilizacaoHelper;
import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.host.Host;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduler tick, the manual run of a schedule and its cancel (data: agendamento/agendamento.sql). */
public class AgendamentoJobTest {

	/**
	 * Today's date in dd/MM/yyyy, passed as the movement and period dates of the manual runs.
	 */
	private static final String HOJE = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
	/**
	 * Replaces the day with 01 to give the first of the current month; for a HOJE of 17/MM/yyyy
	 * this yields 01/MM/yyyy.
	 */
	private static final String REFERENCIA = "01" + HOJE.substring(2);

	@BeforeClass
	public static void dados() throws Exception {
		System.setProperty("ctbz.db.url", "jdbc:h2:mem:AgendamentoJobTest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		Host.run("sql", "src/test/resources/agendamento/agendamento.sql");
	}

	/** Calls an AgendamentoCtbzSP service with <criterio> of the given attribute pairs; answers the response body. */
	private static Element call(String method, String... attrs) throws Exception {
		Element criterio = new Element("criterio");
		// attrs is read as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < attrs.length; i += 2) criterio.setAttribute(attrs[i], attrs[i + 1]);
		ServiceContext ctx = new ServiceContext(new Element("requestBody").addContent(criterio));
		Object bean = Host.createBean("AgendamentoCtbzSP");
		try {
			bean.getClass().getMethod(method, ServiceContext.class).invoke(bean, ctx);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The service's own exception is rethrown unwrapped, so tests can match its message
			// text.
			throw (Exception) e.getCause();
		}
		return ctx.getBodyElement();
	}

	private static boolean proximoDisparoNoFuturo(int nuAgendamento) throws Exception {
		// True only when exactly one row for the schedule has its next firing later than the
		// database's local time.
		return rows("SELECT 1 FROM TSIAGT WHERE NUAGENDAMENTO = ? AND DHPROXEXEC > LOCALTIMESTAMP", nuAgendamento).size() == 1;
	}

	/** Holds the run at its start (the temporary tables are made under this lock) while the job is looked at. */
	private static ResourceLock.LockHandle seguraExecucao() {
		return ResourceLock.getLock(ContabilizacaoHelper.class.getName());
	}

	/** Waits until the job registered itself in the monitor; answers its thread. */
	private static Thread job(int nuAgendamento) throws Exception {
		// Polls every 5 ms for up to 60 seconds. The deadline only ends the wait: the thread
		// lookup runs either way, and a missing thread ends in the AssertionError below.
		long limite = System.currentTimeMillis() + 60000;
		while (MonitorCTBZ.getInfoJob(new BigDecimal(nuAgendamento)) == null && System.currentTimeMillis() < limite) Thread.sleep(5);
		// The job thread is found among all live threads by its name, "CTBZ Job #" followed by the
		// schedule number.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("CTBZ Job #" + nuAgendamento)) return t;
		throw new AssertionError("thread do job " + nuAgendamento);
	}

	@Test
	public void tickRunsTheDueSchedulesAndLeavesTheirHistory() throws Exception {
		MonitorCTBZ.JobInfo emExecucao = new MonitorCTBZ.JobInfo();
		emExecucao.setNuAgendamento(new BigDecimal(16));
		// Schedule 16 is marked running before the tick, so the tick has to skip it.
		MonitorCTBZ.jobStarted(emExecucao);
		try {
			// The tick answers the names of the jobs it started; only schedule 12 is due and free,
			// so a single name comes back.
			assertEquals("CTBZ Job #12", Host.tick());
		} finally {
			MonitorCTBZ.jobFinished(new BigDecimal(16));
		}
		Element info = call("getInfoAgendamento", "NUAGENDAMENTO", "12").getChild("infoAgendamento");
		assertEquals("2", info.getChildText("qtdeTotalMov"));
		assertEquals("1", info.getChildText("qtdeContabilizados"));
		assertEquals("1", info.getChildText("qtdeNaoContabilizados"));
		// A for this scheduled run, against M for the manual run in the next test.
		assertEquals("A", info.getChildText("tipoCtbz"));
		assertEquals("1 " + REFERENCIA, info.getChildText("nrolote"));
		// The run start as the service formats it is the key that getLotes and getErros need.
		String dhCtz = info.getChildText("dataInicio");

		Element lote = call("getLotes", "NUAGENDAMENTO", "12", "DHCTZ", dhCtz, "TIPO", "CTZ").getChild("lotes").getChild("lote");
		// setScale(2) brings the total to two decimals, so 100 and 100.0 both read 100.00.
		assertEquals("100.00", new BigDecimal(lote.getChildText("totlote")).setScale(2).toString());
		Element erro = call("getErros", "NUAGENDAMENTO", "12", "DHCTZ", dhCtz, "TIPO", "CTZ").getChild("erros").getChild("erro");
		// The single error belongs to movement 2, the one of the two that was not accounted.
		assertEquals("2", erro.getChildText("NUNICO"));
		assertTrue(proximoDisparoNoFuturo(12));

		// 13 not due, 17 inactive, 15 manual, 16 running: not started (above), no firing recorded
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM TSIAGT WHERE NUAGENDAMENTO IN (13, 15, 16, 17) AND DHULTDISP IS NOT NULL"));
	}

	@Test
	public void manualRunShowsItsJobWhileItRunsAndAccountsTheLotAndPeriod() throws Exception {
		Thread job;
		// Taken before the manual request, so the job blocks at its start and stays registered
		// while it is inspected.
		ResourceLock.LockHandle hold = seguraExecucao();
		try {
			// The request returns with the job still held at its start, and job(15) then waits for
			// it to appear in the monitor.
			call("processaContabilizacaoManual", "NUAGENDAMENTO", "15", "NROLOTE", "50", "DTMOV", HOJE, "DTINICIO", HOJE, "DTFIM", HOJE);
			job = job(15);
			Element vivo = call("getInfoAgendamento", "NUAGENDAMENTO", "15").getChild("infoAgendamento");
			assertEquals("E", vivo.getChildText("status"));
			assertEquals("0", vivo.getChildText("qtdeContabilizados"));
			try {
				// A second request for the same schedule while the first is registered must be
				// refused with the message below.
				call("processaContabilizacaoManual", "NUAGENDAMENTO", "15", "NROLOTE", "50");
				fail("segunda execução aceita");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Tarefa de contabilização já em execução."));
			}
		} finally {
			// Released in finally, so the held job can go on even if an assertion fails; otherwise
			// the join below would never return.
			hold.release();
		}
		// Joining after the release waits for the job to finish before its results are read.
		job.join();
		Element info = call("getInfoAgendamento", "NUAGENDAMENTO", "15").getChild("infoAgendamento");
		assertEquals("A", info.getChildText("status"));
		assertEquals("M", info.getChildText("tipoCtbz"));
		assertEquals("1", info.getChildText("qtdeContabilizados"));
		// The lot given in the request, 50, is reported with the month's reference.
		assertEquals("50 " + REFERENCIA, info.getChildText("nrolote"));
	}

	@Test
	public void cancelStopsTheRunningJobAndMovesTheNextFiring() throws Exception {
		Thread job;
		ResourceLock.LockHandle hold = seguraExecucao();
		try {
			// Only the movement date is given here, with no DTINICIO or DTFIM.
			call("processaContabilizacaoManual", "NUAGENDAMENTO", "14", "NROLOTE", "60", "DTMOV", HOJE);
			job = job(14);
			// The cancel is asked for while the job is still held at its start.
			call("finalizaCtbz", "NUAGENDAMENTO", "14");
		} finally {
			hold.release();
		}
		job.join();
		// The cancel leaves its message in the run history, and the next query finds no entries
		// for company 3.
		assertTrue(rows("SELECT CAST(ERROEXEC AS VARCHAR) FROM TCBHCT WHERE NUAGENDCTZ = 14").get(0).startsWith("Operação Cancelada pelo Usuário! Agendamento: 14"));
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM TCBLAN WHERE CODEMP = 3"));
		assertTrue(proximoDisparoNoFuturo(14));

		call("finalizaCtbz", "NUAGENDAMENTO", "13"); // no job: nothing
		// A null DHULTDISP reads as the text "null", because Rows appends the null that getString
		// returns.
		assertEquals(List.of("null"), rows("SELECT DHULTDISP FROM TSIAGT WHERE NUAGENDAMENTO = 13"));
	}
}
