package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The prepara methods build the statements once. The lanc methods then bind parameters and iterate
 * over the results, reusing the shared dadosLanc and the BeanShell interpreter.
 */
public class ContabilizacaoHelper {
	private MonitorCTBZ.JobInfo infoAgendamento;

	private Map chavePorQuery;

	private ParametrosSistema paramSistema;

	private PreparedStatement pstmQUERY_LIBERA;

	private PreparedStatement pstmQUERY_LOTEESTAABERTO;

	private PreparedStatement pstmQUERY_TGFBAIXA;

	private PreparedStatement pstmQUERY_TGFCAB;

	private PreparedStatement pstmQUERY_TGFCUS;

	private PreparedStatement pstmQUERY_TGFFIN;

	private PreparedStatement pstmQUERY_TGFREN;

	private static Date NULL_DTMOV;

	private ConfiguracaoCtbz configCTBZ;

	private DadosLanc dadosLanc;

	private DadosSistema dadosSistema;

	private Interpreter bsh;

	private JdbcWrapper jdbcWrapper;

	private Map colTGFREN = null;


	/**
	 * Posts each renegotiation row through every accounting line of the renegotiation TOP. It
	 * returns early, without posting, when the query yields no rows. The result set is always
	 * closed.
	 */
	private void lancReneg() throws Exception {
		ResultSet rsTGFREN = null;

		try {
			// The renegotiation TOP fills both of the first two placeholders. The date filter
			// parameters therefore start at index 3.
			this.pstmQUERY_TGFREN.setInt(1, this.paramSistema.intTOPCtbzReneg);
			this.pstmQUERY_TGFREN.setInt(2, this.paramSistema.intTOPCtbzReneg);
			setParamDataIterator(this.pstmQUERY_TGFREN, this.configCTBZ.getFiltroReneg(), "RENEG", 3);
			rsTGFREN = executaQueryMovimento(this.pstmQUERY_TGFREN, "queTGFREN");
			// The column map is built from metadata before next(), so it is filled even when there
			// are no rows. Later calls reuse it, so the query must keep the same column labels
			// across runs.
			if (this.colTGFREN == null) {
				this.colTGFREN = new HashMap();
				int numColumns = rsTGFREN.getMetaData().getColumnCount();
				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFREN.getMetaData().getColumnLabel(j + 1);
					this.colTGFREN.put(coluna, coluna);
				}
			}
			// The status "R" and executouRenegociacao are set only when at least one row comes
			// back.
			boolean hasRegister = rsTGFREN.next();
			if (!hasRegister)
				return;
			if (this.infoAgendamento != null)
				this.infoAgendamento.setStatusCtbz("R");
			this.dadosSistema.executouRenegociacao = true;
			this.dadosLanc = new DadosLanc();
			this.dadosLanc.origemMovto = "R";
			this.dadosLanc.strQueryName = "Renegociação. ";
			this.dadosLanc.intNumTransf = BigDecimal.ZERO;
			Iterator ctbIte;
			for (; hasRegister; hasRegister = rsTGFREN.next()) {
				this.dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(this.bsh, rsTGFREN, "queTGFREN", true);
				preparaVariaveisEmpresa(rsTGFREN.getBigDecimal("FINCODEMP"));
				this.dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFREN.getBigDecimal("FINCODEMP"));
				validaPlanoConta();
				this.dadosLanc.intCodParc = rsTGFREN.getInt("CODPARC");
				this.dadosLanc.datNegocia = rsTGFREN.getTimestamp("DTRENEG");
				this.dadosLanc.intNumeroUnico = rsTGFREN.getInt("NUFIN");
				variaveis("queTGFREN.sql", rsTGFREN);
				this.dadosLanc.datVenc = rsTGFREN.getTimestamp("DTVENC");
				this.dadosLanc.NumDoc = rsTGFREN.getBigDecimal("NUMNOTA");
				// Operator precedence decides the text. A NUMNOTA under 6 digits goes only through
				// stringZero with width 6, and the partner name is not added. Otherwise the number
				// is followed by a space and PARCEIRO. A null NUMNOTA counts as zero, so it always
				// takes the stringZero branch.
				this.dadosLanc.historico =
												String.valueOf(
												BigDecimalUtil.getValueOrZero(rsTGFREN.getBigDecimal("NUMNOTA")))
														.length() < 6 ? StringUtils.stringZero(
														BigDecimalUtil.getValueOrZero(rsTGFREN.getBigDecimal("NUMNOTA")), 6) :
																String.valueOf(
																BigDecimalUtil.getValueOrZero(rsTGFREN.getBigDecimal("NUMNOTA"))) +
																" " + rsTGFREN.getString("PARCEIRO");

				Collection ctbs = getLinhasContabilizacao(BigDecimal.valueOf(this.paramSistema.intTOPCtbzReneg));
				this.dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				ctbIte = ctbs.iterator();
				this.dadosSistema.ultNumLanc = this.dadosSistema.curNumLanc;
				this.dadosSistema.ultTotalLote = this.dadosSistema.ultTotalLote;
				antesDeProcessarTGFCTB(rsTGFREN);
				// Each line reads one line ahead so verificaIntegridade gets the following line,
				// or null on the last one. The continue in this do-while jumps to the while test
				// after ctbVO has advanced, so a skipped last line still ends the loop.
				if (ctbIte.hasNext()) {
					DynamicVO ctbVO = (DynamicVO)ctbIte.next();
					do {
						verificaJobCtbz();
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) {
							proxCtbVO = (DynamicVO)ctbIte.next();
						}
						if (ignorarContabilizacao(ctbVO, rsTGFREN.getInt("FINCODEMP"))) {
							ctbVO = proxCtbVO;
							continue;
						}
						FormulaHelper.addVars(this.bsh, getCamposCTB(ctbVO), "queTGFREN", true);
						this.dadosSistema.intVezes++;
						this.dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						this.dadosLanc.strParametro = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
						this.dadosLanc.booSemHistCTB = StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null;
						this.dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						this.dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						this.dadosLanc.tipLanc = ctbVO.asString("DC");
						// TIPDT chooses the movement date. "V" takes the due date (type 1), "E"
						// takes DTENTSAI (type 3), and any other value takes DTRENEG (type 9). A
						// null date becomes NULL_DTMOV.
						if ("V".equals(ctbVO.asString("TIPDT"))) {
							this.dadosLanc.datMovto = rsTGFREN.getDate("DTVENC");
							this.dadosLanc.tipoDataMov = 1;
						} else if ("E".equals(ctbVO.asString("TIPDT"))) {
							this.dadosLanc.datMovto = rsTGFREN.getDate("DTENTSAI");
							this.dadosLanc.tipoDataMov = 3;
						} else {
							this.dadosLanc.datMovto = rsTGFREN.getDate("DTRENEG");
							this.dadosLanc.tipoDataMov = 9;
						}
						if (this.dadosLanc.datMovto == null)
							this.dadosLanc.datMovto = NULL_DTMOV;
						// Account "RAT", or a cost centre or project found as a substring of
						// "N-R", goes through apportionment. If lancRateio returns false, the row
						// falls back to a single inclui.
						if ("RAT".equals(ctbVO.asString("CODCTACTB")) || "N-R".indexOf(ctbVO.asString("CODCENCUS")) != -1 ||
								(StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) &&
										"N-R".indexOf(ctbVO.asString("CODPROJ")) != -1)) {
							if (!lancRateio(rsTGFREN, "queTGFREN.sql", this.colTGFREN, ctbVO, null))
								inclui(rsTGFREN, rsTGFREN.getInt("NUFIN"), true, "queTGFREN.sql", null, null, false, this.colTGFREN, ctbVO, null);
						} else {
							inclui(rsTGFREN, rsTGFREN.getInt("NUFIN"), true, "queTGFREN.sql", null, null, false, this.colTGFREN, ctbVO, null);
						}
						verificaIntegridade(rsTGFREN, ctbVO, proxCtbVO, rsTGFREN.getInt("FINCODEMP"));
						ctbVO = proxCtbVO;
					} while (ctbVO != null);
				}
				// This counts one movement per renegotiation row, however many lines were posted
				// or skipped.
				if (this.infoAgendamento != null)
					this.infoAgendamento.addQtdeTotalMov(1);
				analisaMovNaoContabilizado();
			}
		} finally {
			if (rsTGFREN != null)
				rsTGFREN.close();
		}
	}

	/**
	 * The reference date is the first day of the month of the configured movement date, at local
	 * midnight. A date on the 17th gives the 1st of the same month. It is stored in dadosSistema
	 * before the company check, so it is kept even when the check throws. An update count of -1 is
	 * returned as 0.
	 */
	private int liberarLancamentos() throws Exception {
		GregorianCalendar data = new GregorianCalendar();
		data.setTimeInMillis(this.configCTBZ.getDataMov().getTime());
		GregorianCalendar dataReferencia = new GregorianCalendar(data.get(Calendar.YEAR), data.get(Calendar.MONTH), 1);
		this.dadosSistema.dataReferencia = new Timestamp(dataReferencia.getTimeInMillis());
		if (this.dadosSistema.empresa == null)
			throw new IllegalStateException("A empresa deve ser informada.");
		this.pstmQUERY_LIBERA.setBigDecimal(1, this.dadosSistema.empresa);
		this.pstmQUERY_LIBERA.setBigDecimal(2, this.dadosSistema.nrolote);
		this.pstmQUERY_LIBERA.setDate(3, new Date(this.dadosSistema.dataReferencia.getTime()));
		this.pstmQUERY_LIBERA.executeUpdate();
		int regUpdates = this.pstmQUERY_LIBERA.getUpdateCount();
		return (regUpdates == -1) ? 0 : regUpdates;
	}

	/**
	 * Only the first row is read. The lot counts as open only when that row's SITUACAO is "A", and
	 * no row means closed.
	 */
	private boolean loteIsAberto(BigDecimal empresa, BigDecimal nrolote, Timestamp dataReferencia) throws Exception {
		ResultSet rsLote = null;
		boolean loteAberto = false;
		try {
			this.pstmQUERY_LOTEESTAABERTO.setBigDecimal(1, empresa);
			this.pstmQUERY_LOTEESTAABERTO.setBigDecimal(2, nrolote);
			this.pstmQUERY_LOTEESTAABERTO.setDate(3, new Date(dataReferencia.getTime()));
			rsLote = this.pstmQUERY_LOTEESTAABERTO.executeQuery();
			if (rsLote.next() && rsLote.getString("SITUACAO").equals("A")) {
				loteAberto = true;
			}
		} finally {
			if (rsLote != null)
				rsLote.close();
		}
		return loteAberto;
	}

	/**
	 * TOTCHE starts at 0 in the "VARS" scope so formulas can read it before anything sets it.
	 */
	private void preparaDadosFormula() throws Exception {
		FormulaHelper.injectFunctions(this.bsh);
		Map TOTCHE = new HashMap();
		TOTCHE.put("TOTCHE", Integer.valueOf(0));
		FormulaHelper.addVars(this.bsh, TOTCHE, "VARS", true);
	}

	/**
	 * The map pairs each table with the alias that addCamposAdicionais uses. NUFIN is recorded as
	 * the key column for this query.
	 */
	private void preparaTGFBAIXA() throws Exception {
		StringBuffer sqlBAIXA = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFBAIXA.sql", true, true));
		Map tabelas = new HashMap();
		tabelas.put("TGFFIN", "FIN");
		tabelas.put("TGFPAR", "PAR");
		tabelas.put("TGFMBC", "MBC");
		tabelas.put("TGFNAT", "NAT");
		tabelas.put("TSICTA", "CTA");
		addCamposAdicionais(sqlBAIXA, tabelas);
		sqlBAIXA = new StringBuffer(injectFilterCriteria(sqlBAIXA.toString(), this.configCTBZ.getFiltroBaixa(), "TGFFIN", "BAIXA", "Baixa"));
		this.pstmQUERY_TGFBAIXA = this.jdbcWrapper.getPreparedStatementForSearch(sqlBAIXA.toString());
		this.pstmQUERY_TGFBAIXA.setFetchSize(100);
		this.chavePorQuery.put("queTGFBAIXA.sql", "NUFIN");
	}

	/**
	 * The NF-e and CT-e snippets use short aliases. They are rewritten to full table names because
	 * this query refers to the tables by name. Each snippet replaces its marker comment literally.
	 */
	private void preparaTGFCAB() throws Exception {
		StringBuffer sqlCAB = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFCAB.sql", true, true));
		Map tabelas = new HashMap();
		tabelas.put("TGFCAB", "CAB");
		tabelas.put("TGFPAR", "PAR");
		addCamposAdicionais(sqlCAB, tabelas);
		String sqlCABCriteria = injectFilterCriteria(sqlCAB.toString(), this.configCTBZ.getFiltroNotas(), "TGFCAB", "NOTA", "Nota");
		String sqlParaTratarNFE = ComercialUtils.getSqlNfeCompleto();
		sqlParaTratarNFE = sqlParaTratarNFE.replaceAll("GEMP.", "TGFEMP.");
		sqlParaTratarNFE = sqlParaTratarNFE.replaceAll("CAB.", "TGFCAB.");
		sqlParaTratarNFE = sqlParaTratarNFE.replaceAll("TPO.", "TGFTOP.");
		sqlCABCriteria = sqlCABCriteria.replace("/* TROCAR STATUSNFE */", sqlParaTratarNFE);
		String sqlParaTratarCTE = ComercialUtils.getSqlCteCompleto();
		sqlParaTratarCTE = sqlParaTratarCTE.replaceAll("GEMP.", "TGFEMP.");
		sqlParaTratarCTE = sqlParaTratarCTE.replaceAll("CAB.", "TGFCAB.");
		sqlParaTratarCTE = sqlParaTratarCTE.replaceAll("TPO.", "TGFTOP.");
		sqlCABCriteria = sqlCABCriteria.replace("/* TROCAR STATUSCTE */", sqlParaTratarCTE);

		this.pstmQUERY_TGFCAB = this.jdbcWrapper.getPreparedStatementForSearch(sqlCABCriteria);
		this.pstmQUERY_TGFCAB.setFetchSize(100);
		this.chavePorQuery.put("queTGFCAB.sql", "NUNOTA");
	}

	private NativeSql pstmQUERY_TGFCUSITE;
	/**
	 * When cost is not kept per company, location or control, the matching join conditions are
	 * blanked so that cost is found across that dimension. The search strings must match the SQL
	 * text exactly, or nothing is removed.
	 */
	private void preparaTGFCUS() throws Exception {
		NativeSql tgfcus = FuncoesContabilizacaoHelper.loadTGFCUS(this.jdbcWrapper);
		ConstrutorExpressoesHelper.removeBlockAndComments(tgfcus);
		StringBuffer queryTGFCUS = tgfcus.getSqlBuf();
		if (!this.paramSistema.booCustoEmp) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", " ", queryTGFCUS, true);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", " ", queryTGFCUS, true);
		}

		if (!this.paramSistema.booCustoLoc) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", " ", queryTGFCUS, true);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", " ", queryTGFCUS, true);
		}

		if (!this.paramSistema.booCustoControle) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", " ", queryTGFCUS, true);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", " ", queryTGFCUS, true);
		}

		this.pstmQUERY_TGFCUS = this.jdbcWrapper.getPreparedStatementForSearch(queryTGFCUS.toString());
	}

	private NativeSql pstmQUERY_CUSTODEV;
	/**
	 * This query is kept as a NativeSql with reused statements instead of a PreparedStatement. Its
	 * join conditions are blanked under the same flags as the cost query.
	 */
	private void preparaCUSTODEV() throws Exception {
		NativeSql custodev = FuncoesContabilizacaoHelper.loadCUSTODEV(this.jdbcWrapper);
		custodev.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(custodev);
		StringBuffer queryCUSTODEV = custodev.getSqlBuf();

		if (!this.paramSistema.booCustoEmp) {
			StringUtils.replaceString("AND CUS.CODEMP = ORI.CODEMP", " ", queryCUSTODEV, true);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", " ", queryCUSTODEV, true);
		}

		if (!this.paramSistema.booCustoLoc) {
			StringUtils.replaceString("AND CUS.CODLOCAL = ORI.CODLOCALORIG", " ", queryCUSTODEV, true);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", " ", queryCUSTODEV, true);
		}

		if (!this.paramSistema.booCustoControle) {
			StringUtils.replaceString("AND CUS.CONTROLE = ORI.CONTROLE", " ", queryCUSTODEV, true);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", " ", queryCUSTODEV, true);
		}

		this.pstmQUERY_CUSTODEV = custodev;
	}

	private PreparedStatement pstmQUERY_CUSTOORIGEM;
	private void preparaCUSTOORIGEM() throws Exception {
		NativeSql custoorigem = FuncoesContabilizacaoHelper.loadCUSTOORIGEM(this.jdbcWrapper);
		ConstrutorExpressoesHelper.removeBlockAndComments(custoorigem);
		StringBuffer queryCUSTOORIGEM = custoorigem.getSqlBuf();

		if (!this.paramSistema.booCustoEmp) {
			StringUtils.replaceString("AND CUS.CODEMP = ORI.CODEMP", " ", queryCUSTOORIGEM, true);
		}

		if (!this.paramSistema.booCustoLoc) {
			StringUtils.replaceString("AND CUS.CODLOCAL = ORI.CODLOCALORIG", " ", queryCUSTOORIGEM, true);
		}

		if (!this.paramSistema.booCustoControle) {
			StringUtils.replaceString("AND CUS.CONTROLE = ORI.CONTROLE", " ", queryCUSTOORIGEM, true);
		}

		// Named parameters become positional ones. Binding must follow the order in which NUNOTA
		// and SEQUENCIA appear in the text.
		StringUtils.replaceString(":NUNOTA", " ? ", queryCUSTOORIGEM, true);
		StringUtils.replaceString(":SEQUENCIA", " ? ", queryCUSTOORIGEM, true);

		this.pstmQUERY_CUSTOORIGEM = this.jdbcWrapper.getPreparedStatementForSearch(queryCUSTOORIGEM.toString());
	}

	private void preparaTGFCUSITE() throws Exception {
		NativeSql tgfcusite = FuncoesContabilizacaoHelper.loadTGFCUSITE(this.jdbcWrapper);
		tgfcusite.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(tgfcusite);
		StringBuffer queryTGFCUSITE = tgfcusite.getSqlBuf();

		if (!this.paramSistema.booCustoEmp) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", " ", queryTGFCUSITE, true);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", " ", queryTGFCUSITE, true);
		}

		if (!this.paramSistema.booCustoLoc) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", " ", queryTGFCUSITE, true);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", " ", queryTGFCUSITE, true);
		}

		if (!this.paramSistema.booCustoControle) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", " ", queryTGFCUSITE, true);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", " ", queryTGFCUSITE, true);
		}

		this.pstmQUERY_TGFCUSITE = tgfcusite;
	}


	private void preparaTGFFIN() throws Exception {
		StringBuffer sqlFIN = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFFIN.sql", true, true));
		Map tabelas = new HashMap();
		tabelas.put("TGFFIN", "FIN");
		tabelas.put("TGFPAR", "PAR");
		tabelas.put("TGFNAT", "NAT");
		tabelas.put("TSICTA", "CTA");
		addCamposAdicionais(sqlFIN, tabelas);
		// If the resource already has its own ORDER BY, the placeholder is only removed. With
		// automatic lot numbering of type 3, rows are ordered by company and then TOP, so each
		// group arrives together. In every other case the order is by NUFIN.
		if (sqlFIN.toString().indexOf("ORDER BY") == -1) {
			if (this.configCTBZ != null && this.configCTBZ.isNroLoteAutomatico() && this.configCTBZ.getTipoNumeracaoLote() == 3) {
				StringUtils.replaceString("${expressao.order}", "ORDER BY TGFFIN.CODEMP, TGFFIN.CODTIPOPER", sqlFIN, true);
			} else
				StringUtils.replaceString("${expressao.order}", "ORDER BY TGFFIN.NUFIN", sqlFIN, true);
		} else {
			StringUtils.replaceString("${expressao.order}", "", sqlFIN, true);
		}
		sqlFIN = new StringBuffer(injectFilterCriteria(sqlFIN.toString(), this.configCTBZ.getFiltroFinanceiro(), "TGFFIN", "FINAN", "Financeiro"));
		this.pstmQUERY_TGFFIN = this.jdbcWrapper.getPreparedStatementForSearch(sqlFIN.toString());
		this.pstmQUERY_TGFFIN.setFetchSize(100);
		System.out.println(sqlFIN.toString());
		this.chavePorQuery.put("queTGFFIN.sql", "NUFIN");
	}
}
