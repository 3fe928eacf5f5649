/*
 * Finds the accounting schedules that are due and starts one job for each. onSchedule first
 * queries, in its own short session, the AgendamentoTarefa rows that are active, have type CTZ,
 * are not manual and whose next run time has arrived. It then handles each row in a fresh
 * low-priority session. A row is skipped while MonitorCTBZ still reports its job. Otherwise the
 * row's stored parametros are extended, a JobCtbz is started, and a transaction records the next
 * trigger.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.ctbz.model.helper.ConfiguracaoCtbz;
import br.com.meldaria.ctbz.model.job.JobCtbz;
import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AgendadorCtbzJobBean implements SessionBean {

	private SessionContext ctx;

	private SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Passed to agendaProximoDisparo. It matches the TIPOAGE = 'CTZ' literal in the finder, so the
	 * two must change together.
	 */
	private static final String TIPO_AGENDAMENTO = "CTZ";

	public AgendadorCtbzJobBean() {
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void onSchedule() throws Exception, MGEModelException {

		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> agendamentosTarefa = null;

		// One instant binds both finder parameters, so every due check compares against the moment
		// the call started.
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try {
			// The query runs in its own session, which is closed before any job starts. Each
			// schedule below opens a new handle in hnd.
			hnd = JapeSession.open();
			StringBuffer whereBuf = new StringBuffer(256);
			whereBuf.append(
					" nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = 'CTZ' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
			whereBuf.append(" (this.DHPROXEXEC <= ? ) AND this.TIPOEXEC <> 'M' ");
			FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());
			// The arguments fill the two ? marks in order: first the DHULTEXEC bound, then the
			// DHPROXEXEC bound.
			finder.setFinderArguments(new Object[] { dtAtual, dtAtual });
			agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(finder);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
			try {
				hnd = JapeSession.open();
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

				BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");

				MonitorCTBZ.JobInfo infoAgendamento = MonitorCTBZ.getInfoJob(nuAgendamento);

				if (infoAgendamento != null) { // Nâo executa agendamentos de jobs em paralelo.

					// The continue still runs the finally block, so the handle opened for this row
					// is closed before the next row.
					continue; // Executa próximo agendamento.

				} else { // [ Não tem job em execução para este agendamento, então pode executar este
							// agendamento ]

					Element configAgendamento = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);

					// Run flags are appended to the stored parametros element. execautomatica true
					// marks this scheduled path; ContabilizacaoSPBean sets false on the same key.
					Element parametros = configAgendamento.getChild("parametros");

					XMLUtils.addContentElement(parametros, "execautomatica", true);
					XMLUtils.addContentElement(parametros, "tipoexec", agendamentoTarefaVO.asString("TIPOEXEC"));
					XMLUtils.addContentElement(parametros, "nrolote", "-1");

					// datamov is today with the time cleared, so after formatting with df its time
					// part always reads 00:00:00.
					Timestamp hoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
					XMLUtils.addContentElement(parametros, "datamov", df.format(hoje));

					JobCtbz jobCtbz = new JobCtbz(nuAgendamento, new ConfiguracaoCtbz(parametros));

					// The job is started before rescheduling. If building or starting the job
					// throws, the catch below skips agendaProximoDisparo, so the row keeps its old
					// DHPROXEXEC and matches the finder again on a later call.
					jobCtbz.executeParalell();

					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							// nuAgendamento is effectively final, which lets the anonymous TXBlock
							// capture it.
							AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, TIPO_AGENDAMENTO);
						}
					});

				} // [ FIM Não tem job em execução para este agendamento, então pode executar este
					// agendamento ]

			} catch (Exception e) {
				// Failures are only printed, so one failing schedule does not stop the loop over
				// the remaining rows.
				e.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
