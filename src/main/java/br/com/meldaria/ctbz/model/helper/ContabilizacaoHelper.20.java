package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups accounting entries that share the same accounts, cost center, project, history and type
 * into one entry, and binds date filters into the entry queries.
 */
public class ContabilizacaoHelper {

	/**
	 * Matches a history placeholder: two letters or digits between pipes, in any case.
	 */
	private static final Pattern regexHistorico = Pattern.compile("\\|[0-9a-z]{2}\\|",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);

	private ConfiguracaoCtbz configCTBZ;
	private ConfiguracaoCtbzPDD configCtbzPDD;
	private DadosSistema dadosSistema;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private MonitorCTBZ.JobInfo infoAgendamento;
	private Map mapDataUmDia;
	private Map mapDtExec;
	private Map mapDtFimMes;
	private Map mapDtFimMesAnterior;
	private Map mapDtInicioMes;
	private Map mapDtInicioMesAnterior;
	private Map cacheTCBINTSintetiza;
	private PreparedStatement pstmDELETE_TCBINT;
	private PreparedStatement pstmINSERT_TCBINT;
	private PreparedStatement pstmQUERY_TCBLAN;
	private PreparedStatement pstmQUERY_SINTETIZA;
	private PreparedStatement pstmUPDATE_TCBINT_VLRLANC;
	private PreparedStatement pstmUPDATE_VLRLAN_COMP;
	private PreparedStatement pstmQUERY_LOADCACHE_TCBINT;

	/**
	 * Each map holds the parameter position of one date filter per movement, and a position above
	 * zero means that filter is used. Every map must have an entry for strMovimento, or unboxing
	 * fails. Filters are bound in a fixed order and nextParam carries the next free index from one
	 * to the next.
	 */
	private int setParamDataIterator(PreparedStatement psLancto, EntityDAO.CompiledCriteria filtro,
										 String strMovimento, int iniParam) throws Exception{
		
		int nextParam = injectFilterParams(psLancto, filtro, strMovimento, iniParam);
		int posData             = ((Integer) mapDataUmDia.get(strMovimento)).intValue();
		int posDtInicioMes      = ((Integer) mapDtInicioMes.get(strMovimento)).intValue();
		int posDtFimMes         = ((Integer) mapDtFimMes.get(strMovimento)).intValue();
		int posDtExec           = ((Integer) mapDtExec.get(strMovimento)).intValue();
		int posDtInicioMesAnterior = ((Integer) mapDtInicioMesAnterior.get(strMovimento)).intValue();
		int posDtFimMesAnterior= ((Integer) mapDtFimMesAnterior.get(strMovimento)).intValue();

		if(posData > 0) {
			nextParam = setDate(psLancto, posData, configCTBZ.getDataIterator(), nextParam);
		}

		if(posDtInicioMes>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			GregorianCalendar dtInicioMes =  new GregorianCalendar();
			dtInicioMes.setTimeInMillis(dtHoje.getTimeInMillis());
			dtInicioMes.set(GregorianCalendar.DAY_OF_MONTH,1);
			nextParam = setDate(psLancto, posDtInicioMes, new java.sql.Date(dtInicioMes.getTimeInMillis()), nextParam);
		}
		if(posDtFimMes>0) {
			GregorianCalendar dtFimMes = new GregorianCalendar();
			dtFimMes.setTimeInMillis(TimeUtils.getMonthEnd(TimeUtils.clearTime(System.currentTimeMillis())));
			nextParam = setDate(psLancto, posDtFimMes, new java.sql.Date(dtFimMes.getTimeInMillis()), nextParam);
		}
		if(posDtExec>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			nextParam = setDate(psLancto, posDtExec, new java.sql.Date(dtHoje.getTimeInMillis()), nextParam);
		}
		// Day 1 is set before the month is moved back, so a long month cannot roll over. With the
		// lenient calendar, 15 January gives 1 December of the year before.
		if(posDtInicioMesAnterior>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			GregorianCalendar dtInicioMesAnterior = new GregorianCalendar();
			dtInicioMesAnterior.setTimeInMillis(dtHoje.getTimeInMillis());
			dtInicioMesAnterior.set(GregorianCalendar.DAY_OF_MONTH,1);//Primeiro dia do mês
			dtInicioMesAnterior.set(GregorianCalendar.MONTH,dtHoje.get(GregorianCalendar.MONTH)-1);
			nextParam = setDate(psLancto, posDtInicioMesAnterior, new java.sql.Date(dtInicioMesAnterior.getTimeInMillis()), nextParam); //parametro ? substituido pela data local
		}
		if(posDtFimMesAnterior>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			GregorianCalendar dtMesAnterior = new GregorianCalendar();
			dtMesAnterior.setTimeInMillis(dtHoje.getTimeInMillis());
			dtMesAnterior.set(GregorianCalendar.MONTH,dtMesAnterior.get(GregorianCalendar.MONTH)-1);
			GregorianCalendar dtFimMesAnterior = new GregorianCalendar();
			dtFimMesAnterior.setTimeInMillis(TimeUtils.getMonthEnd(TimeUtils.clearTime(dtMesAnterior.getTimeInMillis())));
			nextParam = setDate(psLancto, posDtFimMesAnterior, new java.sql.Date(dtFimMesAnterior.getTimeInMillis()), nextParam); //parametro ? substituido pela data local 
		}

		return nextParam;
	}

	/**
	 * Rows must come back sorted by the grouping columns, because a group ends at the first row
	 * whose key differs. The first row of a group keeps its NUMLANC and later rows are merged into
	 * it. With no rows, nothing is updated or deleted.
	 */
	private void sintetizar(BigDecimal codEmp, BigDecimal nrolote, Timestamp dataReferencia) throws Exception {
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		int novoNumLanc = 0;

		pstmQUERY_SINTETIZA.setBigDecimal(1, codEmp);
		pstmQUERY_SINTETIZA.setTimestamp(2, dataReferencia);
		pstmQUERY_SINTETIZA.setBigDecimal(3, nrolote);
		ResultSet rsSintetiza = pstmQUERY_SINTETIZA.executeQuery();
		boolean hasRegister = rsSintetiza.next();
		if (!hasRegister){
			rsSintetiza.close();
			return;
		}

		if(infoAgendamento != null) {
			infoAgendamento.setStatusCtbz("S");
			infoAgendamento.setQtdeLancAgrupados(0);
			infoAgendamento.setQtdeAgrupamentos(0);
		}
		int qtdeAgrupados = 0;

		int tipoAgrupamento = configCTBZ != null ? configCTBZ.getAgruparLancamentos() : configCtbzPDD.getAgruparLancamentos() ;

		while (hasRegister) {
			novoNumLanc = rsSintetiza.getInt("NUMLANC");

			int antCodCtaCtb = rsSintetiza.getInt("CODCTACTB");
			int antCodConPar = rsSintetiza.getInt("CODCONPAR");
			long antCodCenCus = rsSintetiza.getLong("CODCENCUS");
			long antCodProj = rsSintetiza.getLong("CODPROJ");
			int antCodHistCtb = rsSintetiza.getInt("CODHISTCTB");
			String antTipLanc = rsSintetiza.getString("TIPLANC");

			String antCompl = getHistoricoSintetiza(rsSintetiza.getString("COMPLHIST"));
			Timestamp minDt = rsSintetiza.getTimestamp("DTMOV");
			Timestamp maxDt = rsSintetiza.getTimestamp("DTMOV");
			int minDoc = rsSintetiza.getInt("NUMDOC");
			int maxDoc = rsSintetiza.getInt("NUMDOC");

			boolean primeiroRegistroGrupo = true;

			double curValorAgrupamento = 0;
			
			LctoContabil lctosGrupo = null;

			// Unless the grouping type is 2, rows must also have the same DTMOV to join a group.
			while (hasRegister && antCodCtaCtb == rsSintetiza.getInt("CODCTACTB")
					&& antCodConPar == rsSintetiza.getInt("CODCONPAR")
					&& antCodCenCus == rsSintetiza.getLong("CODCENCUS")
					&& antCodProj == rsSintetiza.getLong("CODPROJ")
					&& antCodHistCtb == rsSintetiza.getInt("CODHISTCTB")
					&& antTipLanc.equals(rsSintetiza.getString("TIPLANC"))
					&& antCompl.equals(getHistoricoSintetiza(rsSintetiza.getString("COMPLHIST")))
					&& (tipoAgrupamento == 2 || (minDt.getTime() == rsSintetiza.getTimestamp("DTMOV").getTime()))) {

				int curNumLanc = rsSintetiza.getInt("NUMLANC");
				double curValor = rsSintetiza.getDouble("VLRLANC");
				String curTipLanc = rsSintetiza.getString("TIPLANC");

				// The total is rounded to 2 places at each step, so 0.1 + 0.2 is kept as 0.30.
				curValorAgrupamento = BigDecimalUtil.getRoundedDouble(curValorAgrupamento + curValor, 2);

				if (tipoAgrupamento == 1) {
					if (minDt.getTime() > rsSintetiza.getTimestamp("DTMOV").getTime()) {
						minDt = rsSintetiza.getTimestamp("DTMOV");
					}
					if (maxDt.getTime() < rsSintetiza.getTimestamp("DTMOV").getTime()) {
						maxDt = rsSintetiza.getTimestamp("DTMOV");
					}
					if (minDoc > rsSintetiza.getInt("NUMDOC")) {
						minDoc = rsSintetiza.getInt("NUMDOC");
					}
					if (maxDoc < rsSintetiza.getInt("NUMDOC")) {
						maxDoc = rsSintetiza.getInt("NUMDOC");
					}
				}

				// The group entry and its cache are loaded only when a second row joins. A group
				// with a single row skips the merge and the batch and only has its TCBLAN row
				// updated.
				if (!primeiroRegistroGrupo) {
					if(lctosGrupo == null) {
						lctosGrupo = new LctoContabil(novoNumLanc, antTipLanc, codEmp, nrolote, dataReferencia);
						lctosGrupo.loadTCBINT();
						loadTCBIntCache(codEmp, dataReferencia, nrolote, antTipLanc, antCodCtaCtb, antCodConPar, antCodCenCus, antCodProj, antCodHistCtb);
					}

					LctoContabil lctosAgrupar = new LctoContabil(curNumLanc, curTipLanc, codEmp, nrolote, dataReferencia);
					lctosAgrupar.loadTCBINTFromCache();

					mergeLctos(lctosGrupo, lctosAgrupar, novoNumLanc);

					qtdeAgrupados++;
				}

				primeiroRegistroGrupo = false;

				hasRegister = rsSintetiza.next();
			}

			if (lctosGrupo != null) {
				executeBatchLctos(lctosGrupo);
			}

			// With no text after the SINTETIZA prefix, the history is built from the date and
			// document ranges of the group.
			String compHist = null;
			if (antCompl.equals("")) {
				compHist = "PERÍODO: " + ddmmyyyyyFormat.format(minDt) + " a " + ddmmyyyyyFormat.format(maxDt) + " - DOCTOS: " + minDoc + " a " + maxDoc;
			} else {
				compHist = antCompl;
			}

			updTCBLAN(antTipLanc, compHist, novoNumLanc, curValorAgrupamento, codEmp, nrolote, dataReferencia);

			if(infoAgendamento != null) {
				infoAgendamento.setQtdeLancAgrupados(qtdeAgrupados);
				infoAgendamento.addQtdeAgrupamentos(1);
			}

		}

		// Runs once after all groups are done.
		pstmUPDATE_VLRLAN_COMP.executeBatch();

		rsSintetiza.close();

		queDelSintetiza(codEmp, nrolote, dataReferencia);
	}

	private void loadTCBIntCache(BigDecimal codEmp, Timestamp dataReferencia, BigDecimal nrolote, String antTipLanc, int antCodCtaCtb, int antCodConPar, long antCodCenCus, long antCodProj, int antCodHistCtb) throws Exception {
		// The cache holds only the current group's rows. A key maps to one LancTCBINT, or to a
		// Collection once several rows share that NUMLANC.
		cacheTCBINTSintetiza.clear();

		ResultSet rset = null;
		try {
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(1, codEmp);
			pstmQUERY_LOADCACHE_TCBINT.setTimestamp(2, dataReferencia);
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(3, nrolote);
			pstmQUERY_LOADCACHE_TCBINT.setString(4, antTipLanc);
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(5, BigDecimal.valueOf(antCodCtaCtb));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(6, BigDecimal.valueOf(antCodConPar));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(7, BigDecimal.valueOf(antCodCenCus));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(8, BigDecimal.valueOf(antCodProj));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(9, BigDecimal.valueOf(antCodHistCtb));

			rset = pstmQUERY_LOADCACHE_TCBINT.executeQuery();

			while(rset.next()) {
				BigDecimal numLanc = rset.getBigDecimal("NUMLANC");

				Object item = cacheTCBINTSintetiza.get(numLanc);

				LancTCBINT tcbint = new LancTCBINT(codEmp, dataReferencia, numLanc.intValue(), antTipLanc, rset.getString("ORIGEM"), rset.getInt("NUNICO"), nrolote, rset.getDouble("VLRLANC"), rset.getBigDecimal("SEQNOTA"));

				if(item == null) { // Nenhum Item na chave
					cacheTCBINTSintetiza.put(numLanc, tcbint);
				} else {
					if(item instanceof Collection) {
						((Collection) item).add(tcbint);
					} else { // Apenas um Item na chave
						Collection wrap = new ArrayList();
						wrap.add(item);
						wrap.add(tcbint);

						cacheTCBINTSintetiza.put(numLanc, wrap);
					}
				}
			}
		} finally {
			closeResultSet(rset);
		}
	}

	/**
	 * Close errors are ignored so that, in a finally block, they do not hide the exception already
	 * being thrown.
	 */
	private void closeResultSet(ResultSet rset) {
		try {
			if(rset != null) {
				rset.close();
			}
		} catch (Exception ex) { }
	}

	/**
	 * Keys are built with numLancBase instead of the row's own number, so each absorbed row lands
	 * on the matching row of the group entry. A match on a row that already belongs to the base
	 * entry is updated. Any other match, and any new key, is inserted. Every absorbed row is
	 * queued for deletion under its original key.
	 */
	private void mergeLctos(LctoContabil tcbLanGrupo, LctoContabil tcbLanAgrupar, int numLancBase) throws Exception {
		Iterator<LancTCBINT> ite = tcbLanAgrupar.lstTcbIntAtual.values().iterator();
		while (ite.hasNext()) {
			LancTCBINT tcbintLctoAgrupar = ite.next();

			String chave = buildChaveLancTCBINT(tcbintLctoAgrupar.codEmp, tcbintLctoAgrupar.dataReferencia, numLancBase, tcbintLctoAgrupar.tipLanc,
					tcbintLctoAgrupar.origem, tcbintLctoAgrupar.nunico, tcbintLctoAgrupar.numLote, tcbintLctoAgrupar.seqNota);

			LancTCBINT lancGrupo = tcbLanGrupo.lstTcbIntAtual.get(chave);
			if(lancGrupo != null) {
				lancGrupo.vlrLanc += tcbintLctoAgrupar.vlrLanc;
				
				if(lancGrupo.numLanc == numLancBase) {
					lancGrupo.atualizarValor = true;
				} else {
					lancGrupo.inserirLinha = true;
				}
			} else {
				tcbintLctoAgrupar.inserirLinha = true;
				tcbLanGrupo.lstTcbIntAtual.put(chave, tcbintLctoAgrupar);
			}

			tcbLanGrupo.lstTcbIntToDel.put(tcbintLctoAgrupar.chave, tcbintLctoAgrupar); // Lancamento que sera deletado para dar lugar ao lancamento de agrupado
		}
	}

	/**
	 * The insert statement is prepared again on each call, and any error closing the old one is
	 * ignored. Deletes run before inserts and updates. Inserts use the group's NUMLANC, while
	 * updates keep the row's own number.
	 */
	private void executeBatchLctos(LctoContabil lctos) throws Exception {
		if(pstmINSERT_TCBINT != null) {
			try{pstmINSERT_TCBINT.close();}catch(Exception ex){}
		}
		pstmINSERT_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queInsTCBINT.sql", false, false));

		if(!lctos.lstTcbIntToDel.isEmpty()){
			for(LancTCBINT lanc : lctos.lstTcbIntToDel.values()) {
				delTCBINT(lanc.tipLanc, lanc.numLanc, lanc.codEmp, lanc.numLote, lanc.dataReferencia, lanc.nunico, lanc.origem, lanc.seqNota);
			}

			pstmDELETE_TCBINT.executeBatch();
		}

		for(LancTCBINT lanc : lctos.lstTcbIntAtual.values()) {
			if(lanc.inserirLinha) {
				insTCBINT(lanc.vlrLanc, lanc.tipLanc, lctos.numLanc, lanc.codEmp, lanc.numLote, lanc.dataReferencia, lanc.nunico, lanc.origem, lanc.seqNota);
			} else if (lanc.atualizarValor) {
				updTCBINTVlrLanc(lanc.vlrLanc, lanc.tipLanc, lanc.numLanc, lanc.codEmp, lanc.numLote, lanc.dataReferencia, lanc.nunico, lanc.origem, lanc.seqNota);
			}
		}

		pstmINSERT_TCBINT.executeBatch();

		pstmUPDATE_TCBINT_VLRLANC.executeBatch();
	}

	/**
	 * Drops the 9-character "SINTETIZA" prefix and reads no further than index 1000. For example,
	 * "SINTETIZA FRETE" gives "FRETE". Null or empty input gives "".
	 */
	private String getHistoricoSintetiza(String s){
		if(StringUtils.getEmptyAsNull(s) == null){
			return "";
		}

		return s.substring("SINTETIZA".length(), Math.min(1000, s.length())).trim();
	}

	/**
	 * Only "D" counts as a debit; any other DC value, null included, is added to credit. Both
	 * totals are rounded to 2 places.
	 */
	private void somaCredDeb(boolean hasRegister, DynamicVO ctbVO) throws Exception{
		if(hasRegister) {
			if ("D".equals(ctbVO.asString("DC"))) {
				dadosSistema.curDebito = BigDecimalUtil.getRoundedDouble((dadosSistema.curDebito + dadosSistema.vlrLanc),2);
			} else {
				dadosSistema.curCredito = BigDecimalUtil.getRoundedDouble((dadosSistema.curCredito + dadosSistema.vlrLanc),2);
			}
		}
	}

	private void substituiNomeTabelasTemporarias(StringBuffer buf) throws Exception{
		// Dialect 0 is treated as Oracle. Other dialects get "#", which SQL Server reads as a
		// local temporary table. So ${TCBLAN} becomes SWTMP_TCBLAN or #SWTMP_TCBLAN.
		boolean isOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
		String tempTablePrefix = isOracle ? "SWTMP_" : "#SWTMP_";
		String[] tabelas = new String[]{"TCBLOT","TCBLAN","TCBINT"};
		for(int i=0; i<tabelas.length; i++){
			String nome = tabelas[i];
			StringUtils.replaceString("${" + nome + "}", tempTablePrefix + nome, buf, true);
		}
	}

	/**
	 * True if any field name in the map appears as a substring of the where clause. An empty map
	 * gives false.
	 */
	private boolean temCampoData(String where, Map camposData) {
	    boolean result = false;
		if(camposData.size() > 0){
			Iterator ite = camposData.entrySet().iterator();
			Map.Entry entry;
			while(ite.hasNext()){
				entry = (Map.Entry) ite.next();
				if(where.indexOf((String) entry.getValue()) > -1){
					result = true;
					break;
				}
			}
		}
		return result;
	}


	private boolean temFiltroDataUmDia(String strMovimento) {
		// A movement with no entry counts as having no one-day filter.
		Object qtdeDataUmDia = mapDataUmDia.get(strMovimento) == null ? new Integer(0) : mapDataUmDia.get(strMovimento);
		return ((Integer)qtdeDataUmDia).intValue() > 0;
	}

	private String traducao(String texto, int intCodNat, long intCodProj, long intCR) throws Exception {

		StringBuffer buff = new StringBuffer(texto);
		Matcher regexMatcher = regexHistorico.matcher(buff);

		// The matcher is reset after each replacement because the buffer has changed length, so
		// the search starts again from the beginning.
		while (regexMatcher.find()) {
			String placeHolder = trocaCodigo(regexMatcher.group(), intCodNat, intCodProj, intCR);
			buff.replace(regexMatcher.start(),regexMatcher.end(),placeHolder);
			regexMatcher.reset();
		}

		return buff.toString();
	}

	/**
	 * Logs NUMLANC and NUNICO of each temporary entry in the current company, batch and reference
	 * date.
	 */
	private void imprimeTCBLANTemp() throws Exception {
		pstmQUERY_TCBLAN.setBigDecimal(1,dadosSistema.empresa);
		pstmQUERY_TCBLAN.setBigDecimal(2,dadosSistema.nrolote);
		pstmQUERY_TCBLAN.setDate(3,new java.sql.Date(dadosSistema.dataReferencia.getTime()));
		ResultSet rs = pstmQUERY_TCBLAN.executeQuery();
		for(boolean hasRegister = rs.next(); hasRegister; hasRegister = rs.next()) {
			log("LANC: " + rs.getInt("NUMLANC")+" NUNICO "+ rs.getInt("NUNICO"));
		}
		rs.close();
	}
}
