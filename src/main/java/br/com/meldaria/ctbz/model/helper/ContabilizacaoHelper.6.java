package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.ejb.FinderException;

public class ContabilizacaoHelper {
	private ConfiguracaoCtbz configCTBZ;

	private DadosSistema dadosSistema;

	private EntityFacade dwfEntityFacade;

	private Interpreter bsh;

	private Map aliquotas;

	private Map formulasCompiladas;

	private java.util.Map lisCRs = null;

	private java.util.Map lisPRJs = null;

	private java.util.Map lisContas = null;

	private java.util.Map mapLoteAberto;

	private java.util.Map parceiroTransportadoraNota;

	private PreparedStatement pstmQUERY_CABFINCENCUS;

	private PreparedStatement pstmQUERY_CAMPOS_DATA;

	private NativeSql pstmQUERY_TCBLANQTDE;

	private NativeSql queUpdateTCBLANSequencia;

	private NativeSql queUpdateTCBLANSequenciaVlrLanc;

	private class LoteAberto
	{
		private BigDecimal codEmp = null;

		private BigDecimal nroLote = null;

		private Timestamp dataReferencia = null;

		private double totLote = 0D;

		private double totLoteOriginal = 0D;

		private int ultLanc = 0;

		private int ultLancOriginal = 0;

		public LoteAberto(BigDecimal codEmp, BigDecimal nroLote, Timestamp dataReferencia, int ultLanc, double totLote)
		{
			this.codEmp = codEmp;
			this.nroLote = nroLote;
			this.dataReferencia = dataReferencia;
			this.ultLanc = ultLanc;
			// The starting count and total are also kept in the original fields, so they remain
			// available after ultLanc and totLote change.
			this.ultLancOriginal = ultLanc;
			this.totLote = totLote;
			this.totLoteOriginal = totLote;
		}
	}

	private void executaCTBZ()
	throws Exception
	{
		// The account, cost-centre and project caches and the set of operation types without
		// configuration are reset at the start of each run, so nothing carries over from a
		// previous one.
		lisContas.clear();
		this.lisCRs.clear();
		this.lisPRJs.clear();
		dadosSistema.naoContabilizadosTopSemCfg = new HashSet();

		long dataMovExe = this.configCTBZ.getDataInicio().getTime();

		Calendar calDataMovExe = new GregorianCalendar();
		calDataMovExe.setTimeInMillis(dataMovExe);

		Calendar calDataFinal = new GregorianCalendar();
		calDataFinal.setTimeInMillis(this.configCTBZ.getDataFim().getTime());

		// Referencia contabil: primeiro dia do mes do movimento
		GregorianCalendar dataReferencia = new GregorianCalendar();
		dataReferencia.setTimeInMillis(dataMovExe);
		dataReferencia.set(Calendar.DAY_OF_MONTH, 1);

		verificaCriterioAutomatico();

		while (dentroPeriodo(calDataMovExe, calDataFinal))
		{
			long tempAtual = System.currentTimeMillis();
			this.configCTBZ.setDataIterator(new Date(calDataMovExe.getTimeInMillis()));

			// The day stays at 1, so setting year and month never rolls over. A movement on day 17
			// of a month is referenced to day 1 of that same month.
			dataReferencia.set(Calendar.YEAR, calDataMovExe.get(Calendar.YEAR));
			dataReferencia.set(Calendar.MONTH, calDataMovExe.get(Calendar.MONTH));

			this.dadosSistema.dataReferencia = new Timestamp(dataReferencia.getTimeInMillis());
			// Each module runs when it has not run yet in this execution or when
			// temFiltroDataUmDia holds for it. The call order fixes the order in which entries are
			// created within a day.
			if (this.configCTBZ.isFinanceiro() && (!this.dadosSistema.executouFinanceiro || temFiltroDataUmDia("FINAN")))
				lancFin();
			if (this.configCTBZ.isBaixa() && (!this.dadosSistema.executouBaixa || temFiltroDataUmDia("BAIXA")))
				lancBaixa();
			if (this.configCTBZ.isBancario() && (!this.dadosSistema.executouMovBancario || temFiltroDataUmDia("BANCARIO")))
				lancMBC();
			if (this.configCTBZ.isNota() && (!this.dadosSistema.executouNota || temFiltroDataUmDia("NOTA")))
				lancNota();
			if (this.configCTBZ.isLivro() && (!this.dadosSistema.executouLivro || temFiltroDataUmDia("LIVRO")))
				lancLivro();
			if (this.configCTBZ.isReducaoZ() && (!this.dadosSistema.executouReducaoZ || temFiltroDataUmDia("REDZ")))
				lancRedZ();
			if (this.configCTBZ.isRenegociacao() && (!this.dadosSistema.executouRenegociacao || temFiltroDataUmDia("RENEG")))
				lancReneg();
			if (this.configCTBZ.isJuroMulta() && (!this.dadosSistema.executouJuroMulta || temFiltroDataUmDia("JUROMULTA")))
				lancJuroMulta();
			if (this.configCTBZ.isJurosAVP() && (!this.dadosSistema.executouJuroAVP || temFiltroDataUmDia("JUROSAVP")))
				lancJuroAVP();
			if (configCTBZ.getAgruparLancamentos() != 0)
			{
				java.util.Map.Entry entry;
				// The for-update clause calls sintetizar after each entry is read, so each open
				// lot in mapLoteAberto is summarised once per day of the loop, before any
				// counterpart is generated below.
				for (java.util.Iterator ite = mapLoteAberto.entrySet().iterator(); ite.hasNext(); sintetizar(((LoteAberto) entry.getValue()).codEmp, ((LoteAberto) entry.getValue()).nroLote, ((LoteAberto) entry.getValue()).dataReferencia))
					entry = (java.util.Map.Entry) ite.next();
			}
			if (this.configCTBZ.isGravaBD())
			{
				java.util.Map.Entry entry;
				// Counterparts are generated only after every lot has been summarised. They are
				// written only when the run records to the database.
				for (java.util.Iterator ite = mapLoteAberto.entrySet().iterator(); ite.hasNext(); geraContraPartida(((LoteAberto) entry.getValue()).codEmp, ((LoteAberto) entry.getValue()).nroLote, ((LoteAberto) entry.getValue()).dataReferencia))
					entry = (java.util.Map.Entry) ite.next();

			}
			// The loop advances one calendar day at a time, and dentroPeriodo decides when it
			// stops.
			calDataMovExe.add(Calendar.DATE, 1);
		}
	}

	private double executaFormula(String formula, DynamicVO ctbVO)  throws Exception
	{
		// An empty or null formula yields 0 and is never compiled or cached.
		if (StringUtils.getEmptyAsNull(formula) == null)
			return 0d;
		// Compiled formulas are cached by operation type and sequence, not by formula text, for
		// example "5:3". A later call with a different text under the same key reuses the first
		// compiled formula.
		String cachedKey = ctbVO.asInt("CODTIPOPER") + ":" + ctbVO.asInt("SEQUENCIA");
		CompiledFormula cf = (CompiledFormula) this.formulasCompiladas.get(cachedKey);
		if (cf == null)
			try
			{
				cf = FormulaHelper.compile(bsh, new StringBuffer(formula));
				formulasCompiladas.put(cachedKey, cf);
			}
			catch (Throwable e)
			{
				StringBuffer msgBuf = new StringBuffer();
				msgBuf.append("Erro ao compilar a fórmula da TOP ").append(ctbVO.asInt("CODTIPOPER")).append(" sequencia ")
				.append(ctbVO.asInt("SEQUENCIA")).append(".\n");
				msgBuf.append("Verifique se as variáveis estão nomeadas corretamente e as\n");
				msgBuf.append("funções estão sendo usadas de forma correta.\n");
				msgBuf.append("TEXTO DA FORMULA:\n").append(formula);
				msgBuf.append("\n\nMensagem do avaliador de fórmulas:\n");
				msgBuf.append(ExceptionNavigator.getLastNotEmptyMessage(e));
				throw new Exception(msgBuf.toString());
			}
		Object result = null;
		try
		{
			result = cf.evaluate();
		}
		catch (Throwable e)
		{
			String msgException = ExceptionNavigator.getLastNotEmptyMessage(e);
			// A formula that refers to a variable the evaluator does not know yields 0 instead of
			// stopping the run. Any other evaluation error is raised with the formula text.
			if (msgException != null && msgException.toUpperCase().indexOf("UNDEFINED VARIABLE") > -1)
				return 0d;

			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append("Erro ao avaliar a fórmula da TOP ").append(ctbVO.asInt("CODTIPOPER")).append(" sequencia ")
			.append(ctbVO.asInt("SEQUENCIA")).append(".\n");
			msgBuf.append("Verifique se as variáveis estão nomeadas corretamente e as\n");
			msgBuf.append("funções estão sendo usadas de forma correta.\n");
			msgBuf.append("TEXTO DA FORMULA:\n").append(formula);
			msgBuf.append("\n\nMensagem do avaliador de fórmulas:\n");
			msgBuf.append(msgException == null ? "" : msgException);
			throw new Exception(msgBuf.toString());
		}
		if (result == null)
		{
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append("Resultado nulo ao avaliar a fórmula da TOP ").append(ctbVO.asInt("CODTIPOPER")).append(" sequencia ")
			.append(ctbVO.asInt("SEQUENCIA")).append(".");
			msgBuf.append("\nTEXTO DA FORMULA:\n").append(formula);
			throw new Exception(msgBuf.toString());
		}
		// Any Number result is accepted and converted to double with scale 2. Strings and booleans
		// are rejected with the formula text.
		if (!(result instanceof Number))
		{
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append("A fórmula da TOP ").append(ctbVO.asInt("CODTIPOPER")).append(" sequencia ")
			.append(ctbVO.asInt("SEQUENCIA")).append(" retornou um valor inválido (não numérico): ").append(result.toString());
			msgBuf.append("\nVerifique se os possíveis valores da fórmula são todos numéricos ou variáveis/campos numéricos.");
			msgBuf.append("\nTEXTO DA FORMULA:\n").append(formula);
			throw new Exception(msgBuf.toString());
		}
		else
		{
			return BigDecimalUtil.getRoundedDouble(((Number) result).doubleValue(), 2);
		}
	}

	private ResultSet executaQueryMovimento(PreparedStatement psMov, String movName) throws Exception
	{
		log("Executando query '"+movName+"'");
		long starTime = dataAtual().getTimeInMillis();
		ResultSet rsMov = psMov.executeQuery();
		log("Query '"+movName+"' executada em "+TimeUtils.milisegundos2HHmmss(System.currentTimeMillis()-starTime));
		return rsMov;
	}

	private void log(String s)
	{
		System.out.println("[Contabilização] "+s);
	}

	private Map findCamposData(Map nomeTabelas) throws Exception
	{
		Map camposData = new HashMap();
		for (java.util.Iterator ite = nomeTabelas.entrySet().iterator(); ite.hasNext();)
		{
			java.util.Map.Entry entry = (java.util.Map.Entry) ite.next();
			pstmQUERY_CAMPOS_DATA.setString(1, (String) entry.getValue());
			ResultSet rsCamposData = pstmQUERY_CAMPOS_DATA.executeQuery();
			// The key is movement.table.field and maps to table.field. For movement M, table T and
			// field F, "M.T.F" maps to "T.F".
			String nomeTabela = (String) entry.getValue() + ".";
			String nomeMovimento = (String) entry.getKey() + ".";
			while (rsCamposData.next())
			{
				String nomeCampo = rsCamposData.getString("NOMECAMPO");
				camposData.put(nomeMovimento+nomeTabela+nomeCampo, nomeTabela+nomeCampo);
			}
			rsCamposData.close();
		}

		return camposData;
	}

	private DynamicVO findParceiroTransportadoraNota(BigDecimal nunota) throws Exception
	{
		DynamicVO parcTranspVO = null;

		try
		{
			// Partners are cached per note number. A FinderException is swallowed, and null is
			// returned without being cached.
			parcTranspVO = (DynamicVO) parceiroTransportadoraNota.get(nunota);
			if (parcTranspVO == null)
			{
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
				parcTranspVO = cabVO.asDymamicVO("Transportadora");
				parceiroTransportadoraNota.put(nunota, parcTranspVO);
			}
		}
		catch (FinderException erFin)
		{}

		return parcTranspVO;
	}

	private void geraContraPartida(BigDecimal empresa, BigDecimal nrolote, Timestamp dataReferencia)
	throws Exception
	{
		this.pstmQUERY_TCBLANQTDE.setNamedParameter("CODEMP", empresa);
		this.pstmQUERY_TCBLANQTDE.setNamedParameter("NUMLOTE", nrolote);
		this.pstmQUERY_TCBLANQTDE.setNamedParameter("REFERENCIA", dataReferencia);
		ResultSet rsTCBLANQtdeTIPLANC = this.pstmQUERY_TCBLANQTDE.executeQuery();
		while (rsTCBLANQtdeTIPLANC.next())
		{
			BigDecimal codContraPartida = rsTCBLANQtdeTIPLANC.getBigDecimal("CODCTACTB");
			// The counterpart takes the opposite entry type: "R" becomes "D", and any other value,
			// including null, becomes "R".
			String tipLanContraPartida = "R".equals(rsTCBLANQtdeTIPLANC.getString("TIPLANC")) ? "D" : "R";
			BigDecimal vlrLanc = rsTCBLANQtdeTIPLANC.getBigDecimal("VLRLANC");
			int qtdLancamento = rsTCBLANQtdeTIPLANC.getInt("QTDLANC");
			// A single entry is updated by its number alone. Two or more entries for the same
			// account and type use the update that also carries the value. Counts of zero or below
			// add nothing to either batch.
			if (qtdLancamento == 1)
			{
				this.queUpdateTCBLANSequencia.setNamedParameter("CODCONPAR", codContraPartida);
				this.queUpdateTCBLANSequencia.setNamedParameter("CODEMP", empresa);
				this.queUpdateTCBLANSequencia.setNamedParameter("NUMLOTE", nrolote);
				this.queUpdateTCBLANSequencia.setNamedParameter("NUMLANC", rsTCBLANQtdeTIPLANC.getBigDecimal("NUMLANC"));
				this.queUpdateTCBLANSequencia.setNamedParameter("REFERENCIA", new java.sql.Date(dataReferencia.getTime()));
				this.queUpdateTCBLANSequencia.setNamedParameter("TIPLANC", tipLanContraPartida);
				this.queUpdateTCBLANSequencia.addBatch();
				continue;
			}
			if (qtdLancamento >= 2)
			{
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("CODCONPAR", codContraPartida);
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("CODEMP", empresa);
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("NUMLOTE", nrolote);
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("NUMLANC", rsTCBLANQtdeTIPLANC.getBigDecimal("NUMLANC"));
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("REFERENCIA", new java.sql.Date(dataReferencia.getTime()));
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("TIPLANC", tipLanContraPartida);
				this.queUpdateTCBLANSequenciaVlrLanc.setNamedParameter("VLRLANC", vlrLanc);
				this.queUpdateTCBLANSequenciaVlrLanc.addBatch();
			}
			//com 2 ou mais lancamentos para a mesma data, conta e tipLanc => update com o valor
		}
		// Both batches are flushed before the result set is closed, so rows still queued after the
		// last full batch are written.
		this.queUpdateTCBLANSequencia.flushBatchTail();
		this.queUpdateTCBLANSequenciaVlrLanc.flushBatchTail();

		JdbcUtils.closeResultSet(rsTCBLANQtdeTIPLANC);
	}

	private double getAliquota(int ufEmp) throws Exception
	{
		double aliquota = 0d;
		try
		{
			// Only rates that are found are cached. A state with no matching row, or one whose
			// lookup throws FinderException, is queried again on every call and yields 0.
			DynamicVO aliqVO = (DynamicVO)aliquotas.get(ufEmp);
			if (aliqVO == null)
			{
				// The rate is the one whose origin and destination are both the company's own
				// state.
				Collection c = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AliquotaICMS", "this.UFORIG = ? AND this.UFDEST = ? AND this.TIPRESTRICAO = 'S' AND this.TIPRESTRICAO2 = 'S'", new Object[] {new BigDecimal(ufEmp), new BigDecimal(ufEmp)}));
				if (!c.isEmpty())
				{
					aliqVO = (DynamicVO)c.iterator().next();
					aliquotas.put(ufEmp, aliqVO);
					aliquota = aliqVO.asDouble("ALIQUOTA");
				}
			}
			else
				aliquota = aliqVO.asDouble("ALIQUOTA");
		}
		catch (FinderException erFin)
		{

		}
		return aliquota;
	}

	private class CencusProjeto
	{
		long cenCus = -1;

		long projeto = -1;
	}

	private CencusProjeto getCencusProjCabFinan(int nuNota, int codParc) throws java.lang.Exception
	{

		ResultSet rsCabFinCenCus = null;
		CencusProjeto result = new CencusProjeto();

		// Unlike the -1 defaults of the class, this method returns 0 for both cost centre and
		// project when no row is found.
		result.cenCus = 0;
		result.projeto = 0;

		try {
			// The query uses the note number and the partner twice each, so the four parameters
			// must stay in this order.
			pstmQUERY_CABFINCENCUS.setBigDecimal(1, new BigDecimal(nuNota));
			pstmQUERY_CABFINCENCUS.setBigDecimal(2, new BigDecimal(codParc));
			pstmQUERY_CABFINCENCUS.setBigDecimal(3, new BigDecimal(nuNota));
			pstmQUERY_CABFINCENCUS.setBigDecimal(4, new BigDecimal(codParc));

			rsCabFinCenCus = pstmQUERY_CABFINCENCUS.executeQuery();

			if (rsCabFinCenCus.next()) {
				result.cenCus = rsCabFinCenCus.getLong("CODCENCUS");
				result.projeto = rsCabFinCenCus.getLong("CODPROJ");
			}
		} finally {
			if (rsCabFinCenCus != null)
				rsCabFinCenCus.close();
		}

		return result;
	}

	private Map getCamposCTB(DynamicVO ctbVO)
	{
		Map mapDynamicVO = new HashMap();
		mapDynamicVO.put("SEQUENCIA", ctbVO.asInt("SEQUENCIA"));
		mapDynamicVO.put("DC", ctbVO.asString("DC"));
		mapDynamicVO.put("CENCUSCONST", ctbVO.asString("CENCUSCONST"));
		mapDynamicVO.put("PROJCONST", ctbVO.asString("PROJCONST"));
		mapDynamicVO.put("CTACTBCONST", ctbVO.asString("CTACTBCONST"));
		mapDynamicVO.put("CODHISTCTB", ctbVO.asInt("CODHISTCTB"));
		mapDynamicVO.put("CODCENCUS", ctbVO.asString("CODCENCUS"));
		mapDynamicVO.put("CODPROJ", ctbVO.asString("CODPROJ"));
		mapDynamicVO.put("CODCTACTB", ctbVO.asString("CODCTACTB"));
		mapDynamicVO.put("TIPDT", ctbVO.asString("TIPDT"));
		mapDynamicVO.put("CODEMP", ctbVO.asInt("CODEMP"));
		mapDynamicVO.put("SINTETIZA", ctbVO.asString("SINTETIZA"));
		mapDynamicVO.put("LANCAMENTO", ctbVO.asInt("LANCAMENTO"));
		// The HISTCTB key is filled from the HISTORICO column, not from a column of the same name.
		mapDynamicVO.put("HISTCTB", ctbVO.asString("HISTORICO"));
		return mapDynamicVO;
	}
}
