/*
 * Serves status, error, lot and manual-run requests for scheduled accounting jobs of schedule type
 * CTZ, answering each with an XML element appended to the response body. Running jobs are read
 * from the in-memory MonitorCTBZ registry. When no job is running, results come from persisted
 * AgendamentoTarefa, HistoricoContabilizacao, HistoricoLotes, ErroContabilizacao and MestreLote
 * entities. Each public method opens a JapeSession, reads its inputs from the request's "criterio"
 * child, and closes the session in a finally block. Failures are rethrown as MGEModelException.
 * The dwfFacade field is shared: getErros assigns it before its helper buscaParceiroErro reads it.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.ctbz.model.helper.ConfiguracaoCtbz;
import br.com.meldaria.ctbz.model.job.JobCtbz;
import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.ctbz.model.job.MonitorCTBZ.JobInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MapUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Esta classe deverá somente ter métodos para o suporte de
 * funcionalidades previstas no framework do MGE de suporte a um
 * gerenciamento assíncrono de agendamentos para execução de
 * tarefas de background (cron jobs).
 * 
 */
public class AgendamentoCtbzSPBean implements SessionBean {
	
	/**
	 * Single-letter origin codes matched against the first character of an error's ORIGEM column
	 * in buscaParceiroErro; the switch there compares an int, so each case matches by the
	 * character's code.
	 */
	interface Origem {
		char FINANCEIRO 			= 'F';
		char RENEGOCIACAO 			= 'R';
		char BAIXAS 				= 'B';
		char NOTA 					= 'E';
		char MOVIMENTACAO_BANCARIA 	= 'M';
		char REDUCAO_Z 				= 'Z';
		char JUROS_MENSAIS 			= 'J';
	}
	
	private SessionContext ctx;
	/**
	 * Day/month/year with 24-hour time, used for job start timestamps in the responses; dataFormat
	 * below drops the time and is used for lot references and the default movement date.
	 */
	private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Assigned by getErros and getLotes at the start of each call; buscaParceiroErro reads this
	 * field rather than taking a parameter, so it must be set before that helper runs.
	 */
	private EntityFacade dwfFacade;
	
	//TIPOAGENDAMENTO
	private static final String TIPO_AGENDAMENTO = "CTZ";
	/**
	 * Labels written to a lot's situacao: ABERTO when the master lot's SITUACAO is "A", FECHADO
	 * for any other value, null included.
	 */
	private static final String ABERTO = "Aberto";
	private static final String FECHADO = "Fechado";
	
	public void agendamentoEmExecucao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			
			BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
			JobInfo infoAgendamento = MonitorCTBZ.getInfoJob(nuAgendamento);
			
			Element infoAgendamentoEl = new Element("infoAgendamento");
			
			if (infoAgendamento != null) {
				XMLUtils.addContentElement(infoAgendamentoEl, "status", "E");
				XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
			} else {
				XMLUtils.addContentElement(infoAgendamentoEl, "status", "A");
				XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
			}
			
			ctx.getBodyElement().addContent(infoAgendamentoEl);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}	
	}
	
	/**
	 * The container lifecycle callbacks do no work; the bean holds no resources that need
	 * acquiring or releasing.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
		
	}
	
	public void ejbCreate() throws CreateException {
		
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
		
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
		
	}
	
	/**
	 * Marks the monitored job of the given schedule as finished and then asks
	 * AgendamentoTarefaHelper to schedule the next run for type CTZ. When no job is registered for
	 * that number, nothing happens. Unlike the other service methods, errors go through
	 * throwsMGEExceptionRollingBack, so the container transaction, including the next-run
	 * scheduling, is marked for rollback.
	 */
	public void finalizaCtbz(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			
			BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
			JobInfo infoAgendamento = MonitorCTBZ.getInfoJob(nuAgendamento);
			if (infoAgendamento != null) {
				infoAgendamento.setFinished(true);
				if (infoAgendamento.isFinished()) {
					AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, TIPO_AGENDAMENTO);
				}
			}
			
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}	
	}
	
	/**
	 * Lists every job currently registered in MonitorCTBZ with its description, company, start
	 * time, elapsed time and counters, enriched from the job's AgendamentoTarefa record.
	 */
	public void getAgendamentosExecucao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			Map jobsExecucao = new HashMap();
			jobsExecucao = MonitorCTBZ.getAllJobs();			

			// Orders the running jobs by start timestamp, earliest first, so the oldest run is
			// listed at the top.
			Map jobsExecucaoOrd = MapUtils.sortByValue(jobsExecucao, new Comparator() {  
	            public int compare(Object o1, Object o2) {   
	            	JobInfo j1 = (JobInfo) o1;
	            	JobInfo j2 = (JobInfo) o2;	            	
	                return j1.getDataInicio().compareTo(j2.getDataInicio());  
	            }  
	        });
			
			String tipoAge = TIPO_AGENDAMENTO;
			// Sequence 1, the schedule number and type CTZ together form the AgendamentoTarefa
			// primary key read for each job below.
			BigDecimal sequencia = BigDecimal.valueOf(1);
			
			Element agendamentosEl = new Element("agendamentos");
			Element agendamentoEl = null;
			Timestamp dataInicio;
			DynamicVO agendamentoTarefaVO = null;
			JobInfo jobInfo = null;
			
			for (Iterator ite = jobsExecucaoOrd.entrySet().iterator(); ite.hasNext();) {
				Map.Entry entry = (Map.Entry) ite.next();
				jobInfo = (JobInfo) entry.getValue();
				dataInicio = jobInfo.getDataInicio();
				
				agendamentoTarefaVO = (DynamicVO) EntityFacadeFactory
					.getDWFFacade().findEntityByPrimaryKeyAsVO(
							"AgendamentoTarefa",
							new Object[] { jobInfo.getNuAgendamento(), tipoAge, sequencia });
				
				agendamentoEl = new Element("agendamento");
				
				XMLUtils.addContentElement(agendamentoEl, "status", "Em Execução");
				XMLUtils.addContentElement(agendamentoEl, "descricao",agendamentoTarefaVO.asString("DESCRICAO"));
				XMLUtils.addContentElement(agendamentoEl, "empresa", agendamentoTarefaVO.asString("Empresa.NOMEFANTASIA"));
				XMLUtils.addContentElement(agendamentoEl, "dataInicio", dataHoraFormat.format(dataInicio));
				// Elapsed time is computed live as now minus the start time in milliseconds; for
				// example, a job started a minute and a half ago passes 90000 to the formatter.
				XMLUtils.addContentElement(agendamentoEl, "tempoExecucao", TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - dataInicio.getTime()));
				XMLUtils.addContentElement(agendamentoEl, "qtdeTotalMov", String.valueOf(jobInfo.getQtdeTotalMov()));
				XMLUtils.addContentElement(agendamentoEl, "qtdeContabilizados", String.valueOf(jobInfo.getQtdeContabilizados()));
				XMLUtils.addContentElement(agendamentoEl, "qtdeNaoContabilizados", String.valueOf(jobInfo.getQtdeNaoContabilizados()));
				XMLUtils.addContentElement(agendamentoEl, "tipoCtbz", String.valueOf(jobInfo.getTipoCtbz()));
				// A job with no lot number yields an empty string rather than the text "null".
				XMLUtils.addContentElement(agendamentoEl, "nrolote", String.valueOf(jobInfo.getNrolote() == null ? "" : jobInfo.getNrolote()));
				
				agendamentosEl.addContent(agendamentoEl);
				
			}
			
			ctx.getBodyElement().addContent(agendamentosEl);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Returns one page of ErroContabilizacao rows for a schedule run, identified by NUAGENDAMENTO,
	 * TIPO and DHCTZ. The optional filters are a sequence range, unposted-only, ignoring ZERO
	 * messages, unique number, TOP and origin. Each row gets its partner and TOP posting code. The
	 * response also carries the page's first and last NUSEQERR and a FIMPAGINA flag. The client
	 * sends the returned NUSEQERRFIM back, without NUSEQERRINI, to fetch the next page.
	 */
	public void getErros(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			
			// The page size comes from a system parameter and is cast to BigDecimal, so the
			// parameter must be numeric.
			int registrosPagina = ((BigDecimal) ParameterUtils.getParameter("ctbz.naocontabilizados.maximo.por.pagina")).intValue();
			hnd = JapeSession.open();
			// Sets the shared facade before the loop, where buscaParceiroErro uses it.
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			
			BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
			Timestamp dhCtz = XMLUtils.getRequiredAttributeAsTimestamp(criterio, "DHCTZ");
			String tipoAge = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
			
			BigDecimal nuSeqIni = XMLUtils.getAttributeAsBigDecimal(criterio, "NUSEQERRINI");
			BigDecimal nuSeqFim = XMLUtils.getAttributeAsBigDecimal(criterio, "NUSEQERRFIM");
			BigDecimal nunico = XMLUtils.getAttributeAsBigDecimal(criterio, "NUNICO");
			BigDecimal top = XMLUtils.getAttributeAsBigDecimal(criterio, "TOP");
			String origem = XMLUtils.getAttributeAsString(criterio, "ORIGEM");
			
			boolean apenasNaoCont = XMLUtils.getAttributeAsBoolean(criterio, "APENASNC");
			boolean ignoraZero = XMLUtils.getAttributeAsBoolean(criterio, "IGNORAZERO");
			
			Collection<DynamicVO> erros; 
			
			StringBuffer where = new StringBuffer();
			where.append("this.NUAGENDCTZ = ? AND this.TIPO = ? AND this.DHCTZ = ? ");
			
			Collection param = new ArrayList();
			param.add(nuAgendamento);
			param.add(tipoAge);			
			param.add(dhCtz);
			
			// With both bounds given, an inclusive range is fetched, for example to re-read a page
			// already seen.
			if(nuSeqIni != null && nuSeqFim != null) {
				where.append("AND (this.NUSEQERR >= ? AND this.NUSEQERR <= ?) ");
				param.add(nuSeqIni);
				param.add(nuSeqFim);
			}
			
			// With only the end bound given, the query continues after it. For example,
			// NUSEQERRFIM=250 returns errors with NUSEQERR 251 and above. A start bound without an
			// end bound adds no sequence filter.
			if(nuSeqIni == null && nuSeqFim != null) {
				where.append("AND (this.NUSEQERR > ?) ");
				param.add(nuSeqFim);
			}
			
			if(apenasNaoCont) {
				where.append("AND (this.CONTABILIZADO = ?) ");
				param.add("N"); //Apenas erros
			}
			
			// The comparison upper-cases the description, so "zero", "Zero" and "ZERO" anywhere in
			// it all exclude the row.
			if(ignoraZero) {
				where.append("AND (upper(this.DESCRICAO) not like ?) ");
				param.add("%ZERO%"); //ignora mensagens que contém a palavra ZERO
			}
			
			if(nunico != null) {
				where.append("AND (this.NUNICO = ?) ");
				param.add(nunico); //Numero único
			}
			
			if(top != null) {
				where.append("AND (this.CODTIPOPER = ?) ");
				param.add(top); //Top de contabilização
			}
			
			if(origem != null) {				
				where.append("AND (this.ORIGEM = ?) ");
				param.add(origem);
			}

			FinderWrapper finder = new FinderWrapper("ErroContabilizacao", where.toString(), param.toArray());
			// Ascending NUSEQERR order is what makes the last row read the page's upper bound. The
			// page size itself is enforced by the loop below, not by the finder.
			finder.setOrderBy("this.NUSEQERR");
			finder.setFowardOnly(true);
			finder.setMaxResults(-1);
			erros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
			
			Element errosEl = null;
			errosEl = new Element("erros");
			
			Element limiteIniEl = new Element("limiteIni");
			Element limiteFimEl = new Element("limiteFim");
			
			Iterator errIte = erros.iterator();
			
			Element erroEl;
			DynamicVO erroVO;
			int qtdeErros;

			BigDecimal lancamento;
			String chave;
			// The TreeMap reorders the page by its string key, so the XML is not emitted in
			// NUSEQERR order.
			Map result = new TreeMap();
			// Caches posting codes per TOP and sequence for this request only, so repeated TOPs on
			// one page cost one lookup.
			Map<String, BigDecimal> mapLancamentoPorTop = new HashMap<String, BigDecimal>();
			
			DynamicVO parceiroVO;
			// Stops after registrosPagina rows, or earlier when the results run out; qtdeErros
			// counts the rows emitted.
			for (qtdeErros = 0; errIte.hasNext() && qtdeErros < registrosPagina; qtdeErros++) {

				erroVO = (DynamicVO) errIte.next();
				
				// The first row read has the smallest sequence on the page and becomes the
				// NUSEQERRINI bound.
				if (qtdeErros == 0) { // primeiro 
					XMLUtils.addContentElement(limiteIniEl, "NUSEQERRINI", erroVO.asBigDecimal("NUSEQERR"));
				}
				
				erroEl = new Element("erro");
				XMLUtils.addContentElement(erroEl, "ORIGEM", erroVO.asString("ORIGEM").toString());
				XMLUtils.addContentElement(erroEl, "NUNICO", erroVO.asBigDecimal("NUNICO"));
				XMLUtils.addContentElement(erroEl, "TIPLANC", erroVO.asString("TIPLANC"));
				XMLUtils.addContentElement(erroEl, "CODTIPOPER", erroVO.asBigDecimal("CODTIPOPER"));
				XMLUtils.addContentElement(erroEl, "SEQCTB", erroVO.asBigDecimal("SEQCTB"));
				XMLUtils.addContentElement(erroEl, "CONTABILIZADO", erroVO.asString("CONTABILIZADO"));
				XMLUtils.addContentElement(erroEl, "DESCRICAO", erroVO.asString("DESCRICAO"));
				
				// The partner may be null for origins without one; the two lines below then write
				// 0 and an empty name.
				parceiroVO = buscaParceiroErro(erroVO);
				
				XMLUtils.addContentElement(erroEl, "CODPARCEIRO", parceiroVO == null ? BigDecimalUtil.ZERO_VALUE : parceiroVO.asBigDecimalOrZero("CODPARC"));
				XMLUtils.addContentElement(erroEl, "NOMEPARCEIRO",  parceiroVO == null ? "" : parceiroVO.asString("NOMEPARC"));
				
				// obtém o lançamento da TOP
				lancamento = getLancamentoPelaTop(dwfFacade, mapLancamentoPorTop, erroVO);
				XMLUtils.addContentElement(erroEl, "LANCAMENTO", lancamento != null ? lancamento.toString() : "");
				
				// The sort key is the origin, a colon, then NUNICO and NUSEQERR each passed
				// through stringZero with width 10. With fixed-width numbers, elements are grouped
				// by origin, then by unique number, then by sequence.
				chave = erroVO.asString("ORIGEM") + ":" + StringUtils.stringZero(erroVO.asBigDecimal("NUNICO"), 10) + StringUtils.stringZero(erroVO.asBigDecimal("NUSEQERR"), 10);
				
				result.put(chave, erroEl);
				
				// Keeps the latest NUSEQERR read, which is the highest on the page because of the
				// finder's ordering. If no row is read, the value sent in the request is echoed
				// back unchanged, possibly null.
				nuSeqFim = erroVO.asBigDecimal("NUSEQERR");
				
			}
			
			errosEl.addContent(result.values());

			Element fimPaginaEl = new Element("fimPagina");
			// "S" means no rows remain after this page. With a page size of 100 and exactly 100
			// matching rows, the iterator is exhausted and "S" is sent, so no empty extra page is
			// requested.
			if(!errIte.hasNext()) {
				XMLUtils.addContentElement(fimPaginaEl, "FIMPAGINA", "S");
			} else {
				XMLUtils.addContentElement(fimPaginaEl, "FIMPAGINA", "N");
			}
			
			XMLUtils.addContentElement(limiteFimEl, "NUSEQERRFIM", nuSeqFim);
			
			errosEl.addContent(limiteIniEl);
			errosEl.addContent(limiteFimEl);
			errosEl.addContent(fimPaginaEl);
			
			ctx.getBodyElement().addContent(errosEl);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session opened after the Jape session is closed first, in reverse order of
			// opening.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Finds the partner behind an error by loading the source record named by ORIGEM and NUNICO.
	 * Financial, settlement, renegotiation and monthly-interest origins read Financeiro, invoices
	 * read CabecalhoNota, and bank movements read MovimentoBancario. Any other code returns null.
	 */
	private DynamicVO buscaParceiroErro(DynamicVO erroVO) throws Exception {
		// A null ORIGEM becomes -1, which matches no case and falls to the default branch.
		int origem = erroVO.asString("ORIGEM") != null? erroVO.asString("ORIGEM").charAt(0): -1;
		BigDecimal numeroUnico = erroVO.asBigDecimal("NUNICO");
		
		DynamicVO origemVO = null;
		DynamicVO parceiroVO = null;
		
		switch (origem) {
		case Origem.FINANCEIRO:
		case Origem.BAIXAS:
		case Origem.RENEGOCIACAO:
		case Origem.JUROS_MENSAIS:
			origemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", numeroUnico);
			// When the source lookup yields null, the partner with code zero is used instead of
			// the record's own partner.
			parceiroVO = origemVO != null? origemVO.asDymamicVO("Parceiro") : (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimal.ZERO);
			break;
		case Origem.NOTA:
			origemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
			parceiroVO = origemVO != null? origemVO.asDymamicVO("Parceiro") : (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimal.ZERO);
			break;
		case Origem.MOVIMENTACAO_BANCARIA:
			origemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", numeroUnico);
			// A bank movement always reports the partner with code zero, whatever the movement
			// record holds.
			parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimal.ZERO);
			break;
		// Z and any unknown code return null; the caller then writes CODPARCEIRO 0 and an empty
		// NOMEPARCEIRO.
		default: //REDUCAOZ
			break;
		}
		
		return parceiroVO;
	}
	
	/**
	 * Describes one schedule. When its job is running, the live counters come from MonitorCTBZ.
	 * Otherwise the newest history record and its highest lot are reported. When neither exists, a
	 * blank waiting entry is returned.
	 */
	public void getInfoAgendamento(ServiceContext ctx) throws MGEModelException {
		DynamicVO historicoCtbzVO = null;
		DynamicVO loteVO = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"criterio");
			
			BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
			JobInfo infoAgendamento = MonitorCTBZ.getInfoJob(nuAgendamento);
			
			Element infoAgendamentoEl = new Element("infoAgendamento");
			
			if (infoAgendamento != null) {
				
				// Works on a clone, so every field written comes from one copy rather than from
				// the object the running job keeps updating.
				infoAgendamento = (JobInfo) infoAgendamento.clone();
				Timestamp dataInicio = infoAgendamento.getDataInicio();
	
				XMLUtils.addContentElement(infoAgendamentoEl, "status", infoAgendamento.getStatus());
				XMLUtils.addContentElement(infoAgendamentoEl, "statusCtbz", infoAgendamento.getStatusCtbz());
				XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
				XMLUtils.addContentElement(infoAgendamentoEl, "dataInicio", dataHoraFormat.format(dataInicio));
				XMLUtils.addContentElement(infoAgendamentoEl, "tempoExecucao", TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - dataInicio.getTime()));
				XMLUtils.addContentElement(infoAgendamentoEl, "qtdeTotalMov", String.valueOf(infoAgendamento.getQtdeTotalMov()));
				XMLUtils.addContentElement(infoAgendamentoEl, "qtdeContabilizados", String.valueOf(infoAgendamento.getQtdeContabilizados()));
				XMLUtils.addContentElement(infoAgendamentoEl, "qtdeNaoContabilizados", String.valueOf(infoAgendamento.getQtdeNaoContabilizados()));
				XMLUtils.addContentElement(infoAgendamentoEl, "qtdeAgrupados", String.valueOf(infoAgendamento.getQtdeLancAgrupados()));
				XMLUtils.addContentElement(infoAgendamentoEl, "qtdeAgrupamentos", String.valueOf(infoAgendamento.getQtdeAgrupamentos()));
				XMLUtils.addContentElement(infoAgendamentoEl, "tipoCtbz", String.valueOf(infoAgendamento.getTipoCtbz()));
				XMLUtils.addContentElement(infoAgendamentoEl, "nrolote", String.valueOf(infoAgendamento.getNrolote() == null ? "" : infoAgendamento.getNrolote()));
				
			} else {
				
				String tipoAge = TIPO_AGENDAMENTO;
				
				// Sorting by DHCTZ descending makes the first element the most recent run of this
				// schedule.
				FinderWrapper finder = new FinderWrapper(
						"HistoricoContabilizacao", "this.NUAGENDCTZ = ? AND this.TIPO = ?",
						new Object[] {nuAgendamento, tipoAge});
				finder.setOrderBy("this.DHCTZ DESC");
				
				Collection<DynamicVO> historicos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

				if (!historicos.isEmpty()) { // Historico encontrado
					
					historicoCtbzVO = historicos.iterator().next();
					
					FinderWrapper finderLotes = new FinderWrapper(
							"HistoricoLotes", "this.NUAGENDCTZ = ? AND this.TIPO = ? AND this.DHCTZ = ?",
							new Object[] {nuAgendamento, tipoAge, historicoCtbzVO.asTimestamp("DHCTZ")});
					// Descending NUMLOTE means only the highest lot number of that run is
					// reported, as its number followed by a space and its reference date.
					finderLotes.setOrderBy("this.NUMLOTE DESC");
					
					Collection<DynamicVO> lotes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderLotes);
			
					// The status is "A" even when history exists, because no job is running.
					// Unlike the live branch, no grouping counters are sent, and nrolote is
					// omitted entirely when the run has no lots.
					XMLUtils.addContentElement(infoAgendamentoEl, "status", "A");
					XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
					XMLUtils.addContentElement(infoAgendamentoEl, "dataInicio", dataHoraFormat.format(historicoCtbzVO.getProperty("DHCTZ")));
					XMLUtils.addContentElement(infoAgendamentoEl, "tempoExecucao", TimeUtils.milisegundos2HHmmss(historicoCtbzVO.asBigDecimal("MINUTOSCTZ").longValue()));
					XMLUtils.addContentElement(infoAgendamentoEl, "qtdeTotalMov", historicoCtbzVO.getProperty("QTDLANCTOT").toString());
					XMLUtils.addContentElement(infoAgendamentoEl, "qtdeContabilizados", historicoCtbzVO.getProperty("QTDLANCCTZ").toString());
					XMLUtils.addContentElement(infoAgendamentoEl, "qtdeNaoContabilizados", historicoCtbzVO.getProperty("QTDLANCNCTZ").toString());
					XMLUtils.addContentElement(infoAgendamentoEl, "tipoCtbz", historicoCtbzVO.getProperty("TIPOEXEC").toString());
				
					// existe lotes e foi atribuido a variavel
					if (!lotes.isEmpty()) {
						// Foi selecionado o primeiro registro, maior numero do lote
						loteVO = lotes.iterator().next();
						XMLUtils.addContentElement(infoAgendamentoEl, "nrolote", loteVO.getProperty("NUMLOTE").toString() + " " + dataFormat.format(loteVO.getProperty("REFERENCIA")));
					}
				
				} else { // Agendamento esta aguardando execucao
					// The schedule has never run: zero counts and blank fields keep the response
					// shape the client expects.
					XMLUtils.addContentElement(infoAgendamentoEl, "status", "A");
					XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
					XMLUtils.addContentElement(infoAgendamentoEl, "dataInicio", "");
					XMLUtils.addContentElement(infoAgendamentoEl, "tempoExecucao", "");
					XMLUtils.addContentElement(infoAgendamentoEl, "qtdeTotalMov", "0");
					XMLUtils.addContentElement(infoAgendamentoEl, "qtdeContabilizados", "0");
					XMLUtils.addContentElement(infoAgendamentoEl, "qtdeNaoContabilizados", "0");
					XMLUtils.addContentElement(infoAgendamentoEl, "tipoCtbz", "");
					XMLUtils.addContentElement(infoAgendamentoEl, "nrolote", "");
					
				}
				
			}
			
			ctx.getBodyElement().addContent(infoAgendamentoEl);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Lists the lots written by one schedule run. Each lot is enriched with its MestreLote total,
	 * last entry and open or closed state when that master record can be found.
	 */
	public void getLotes(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			
			BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
			Timestamp dhCtz = XMLUtils.getRequiredAttributeAsTimestamp(criterio, "DHCTZ");
			String tipoAge = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
			
			FinderWrapper finder = new FinderWrapper(
					"HistoricoLotes", "this.NUAGENDCTZ = ? AND this.TIPO = ? AND this.DHCTZ = ? ",
					new Object[] {nuAgendamento, tipoAge, dhCtz});
			
			Collection<DynamicVO> lotes = dwfFacade.findByDynamicFinderAsVO(finder);
			Element lotesEl = new Element("lotes");

			// Cache de mestrelote. Evita busca a cada iteração no lote.
			Map<String, DynamicVO> mapLotes = new HashMap<String, DynamicVO>();
			String key;
			Element loteEl;
			DynamicVO loteVO;
			Timestamp referencia;
			DynamicVO mestreLoteVO;
			
			for (Iterator iterator = lotes.iterator(); iterator.hasNext();) {
				
				loteVO = (DynamicVO) iterator.next();
				referencia = loteVO.asTimestamp("REFERENCIA");

				loteEl = new Element("lote");
				XMLUtils.addContentElement(loteEl, "codemp", loteVO.asBigDecimal("CODEMP"));
				XMLUtils.addContentElement(loteEl, "empresa", loteVO.asString("Empresa.NOMEFANTASIA").toString());
				XMLUtils.addContentElement(loteEl, "numlote", loteVO.asBigDecimal("NUMLOTE"));
				XMLUtils.addContentElement(loteEl, "referencia", referencia != null ? dataFormat.format(referencia) : "");

				mestreLoteVO = null;
				
				// Cache key of company, formatted reference and lot number. For example, company 1
				// and lot 12 give "1-" plus the reference date plus "-12", so rows repeating a lot
				// reuse one lookup.
				key = loteVO.asBigDecimal("CODEMP") + "-" + dataFormat.format(referencia) + "-" + loteVO.asBigDecimal("NUMLOTE");
				
				if(mapLotes.containsKey(key)) {
					mestreLoteVO = mapLotes.get(key);
				} else {
					// A lot whose master record is not found is not cached. Its element simply
					// omits totlote, ultlanc and situacao, and the same key is looked up again if
					// it recurs.
					try {
						mestreLoteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MestreLote", new Object[]{ loteVO.asBigDecimal("CODEMP"), referencia,  loteVO.asBigDecimal("NUMLOTE") });
						mapLotes.put(key, mestreLoteVO);
					} catch (FinderException e) {
						// ignora, somente para manter null.
					}					
				}
				
				if(mestreLoteVO != null) {
					XMLUtils.addContentElement(loteEl, "totlote", mestreLoteVO.asBigDecimal("TOTLOTE"));
					XMLUtils.addContentElement(loteEl, "ultlanc", mestreLoteVO.asBigDecimal("ULTLANC"));
					XMLUtils.addContentElement(loteEl, "situacao", "A".equals(mestreLoteVO.asString("SITUACAO")) ? ABERTO : FECHADO);
				}
				
				lotesEl.addContent(loteEl);				
			}
			ctx.getBodyElement().addContent(lotesEl);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Starts a manual CTZ run for a schedule and lot. It copies the schedule's stored
	 * configuration, overrides it with the request's values and launches a JobCtbz. Nothing is
	 * added to the response body.
	 */
	public void processaContabilizacaoManual(ServiceContext ctx) throws MGEModelException {
		DynamicVO agendamentoTarefaVO = null;
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
			BigDecimal nrolote = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NROLOTE"); // Numero do lote
			String dataMov = XMLUtils.getAttributeAsString(criterio, "DTMOV"); // Data movimentacao
			String dataInicio = XMLUtils.getAttributeAsString(criterio, "DTINICIO"); // Data de inicio agendamendo
			String dataFim = XMLUtils.getAttributeAsString(criterio, "DTFIM"); // Data de fim agendamento
			String tipoAge = TIPO_AGENDAMENTO;
			BigDecimal sequencia = BigDecimal.valueOf(1);
			
			// Consulta dados do agendamento e verifica se o job ja esta em execucao
			agendamentoTarefaVO = (DynamicVO) EntityFacadeFactory
				.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"AgendamentoTarefa",
						new Object[] { nuAgendamento, tipoAge, sequencia });
			
			JobInfo jobInfo = MonitorCTBZ
					.getInfoJob(agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"));
			
			// Refuses to start a second job while MonitorCTBZ still has one for this schedule.
			if (jobInfo != null) {
				throw new Exception("Tarefa de contabilização já em execução.");
			}			
			
			// Obter Configuracao da tarefa de agendamento
			Element configAgendamento  = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
			// The job is configured from the schedule's stored "parametros" element, edited in
			// place by the steps below.
			Element parametros = configAgendamento.getChild("parametros");
			
			// Marks the run as non-automatic, copies the schedule's execution type and sets the
			// lot number to be reprocessed.
			XMLUtils.addContentElement(parametros, "execautomatica", false);
			XMLUtils.addContentElement(parametros, "tipoexec", agendamentoTarefaVO.asString("TIPOEXEC"));
			XMLUtils.addContentElement(parametros, "nrolote", nrolote.toString()); // Reinsere o numero do lote a ser reprocessado
			
			// The period is overridden only when DTINICIO is non-empty and the configuration
			// already has a periodo element. DTFIM is copied as received, even when absent.
			if (StringUtils.getEmptyAsNull(dataInicio) != null) {
				Element periodo = parametros.getChild("periodo");
				if (periodo != null) {
					XMLUtils.setAttibuteValue(periodo, "datainicio", dataInicio);
					XMLUtils.setAttibuteValue(periodo, "datafim", dataFim);
				}
			}
			
			// Without DTMOV, the movement date defaults to today with the time cleared, formatted
			// as dd/MM/yyyy.
			Timestamp hoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
			if (dataMov != null) {
				XMLUtils.addContentElement(parametros, "datamov", dataMov);
			} else {
				XMLUtils.addContentElement(parametros, "datamov", dataFormat.format(hoje));
			}

			BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			if (usuarioLogado != null) {
				XMLUtils.addContentElement(parametros, "usuarioLogado", usuarioLogado.toString());
			}
			
			// The job is built from the edited parametros, so every override above must be applied
			// before this line.
			JobCtbz jobCtbz = new JobCtbz(nuAgendamento, new ConfiguracaoCtbz(parametros));
			jobCtbz.executeParalell();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	// Obtem o lançamento a partir da TOP, utilizado mapa para não ocorrer buscas desnecessarias
	private BigDecimal getLancamentoPelaTop(EntityFacade dwfFacade, Map<String, BigDecimal> mapLancamentoPorTop, DynamicVO erroVO) throws Exception {
		BigDecimal lancamento = null;
		// Cache key of TOP and accounting sequence. For example, CODTIPOPER 100 with SEQCTB 1
		// gives "100-1", so later errors with the same pair skip the lookup.
		String key = erroVO.asBigDecimal("CODTIPOPER") + "-" + erroVO.asBigDecimal("SEQCTB");
		if(mapLancamentoPorTop.containsKey(key)) {
			lancamento = mapLancamentoPorTop.get(key);
		} else {
			// When no ParametroContabilizacao row exists, null is returned and nothing is cached,
			// so the same key is queried again on the next error that uses it.
			try {
				DynamicVO topContabilizacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroContabilizacao", new Object[] { erroVO.asBigDecimal("CODTIPOPER"), erroVO.asBigDecimal("SEQCTB") });
				lancamento = topContabilizacaoVO.asBigDecimal("LANCAMENTO");
				mapLancamentoPorTop.put(key, lancamento);
			} catch (FinderException e) {
				// ignora, somente para manter null.
			}
		}
		return lancamento;
	}
	
	/**
	 * The container supplies this context; it is kept only so throwsMGEExceptionRollingBack can
	 * mark the transaction for rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	/**
	 * Used by finalizaCtbz: it marks the transaction rollback-only before rethrowing, so a failure
	 * discards the transaction's work instead of only reporting the error.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e)
			throws MGEModelException {
		ctx.setRollbackOnly(); // Mark any outer transaction for rollback...
		MGEModelException.throwMe(e);
	}

	
}
