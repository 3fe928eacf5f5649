package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;

import bsh.Interpreter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Resolves and opens the accounting lot for each entry. Prepared statements and two caches are
 * kept per instance: query results by company/month/range, and running lot counters by
 * company/lot/reference.
 */
public class ContabilizacaoHelper {
	private ConfiguracaoCtbz configCTBZ;
	private ContabilizacaoHelper.DadosLanc dadosLanc;
	private ContabilizacaoHelper.DadosSistema dadosSistema;
	private Interpreter bsh;
	private JdbcWrapper jdbcWrapper;
	private MonitorCTBZ.JobInfo infoAgendamento;
	private Map mapLoteAberto;
	private Map cacheQueryLoteAberto;
	private PreparedStatement pstmUPDATE_SITUACAO_TCBLOT;
	private PreparedStatement pstmQUERY_LOTEABERTO;
	private PreparedStatement pstmQUERY_LOTEFECHADO;
	private PreparedStatement pstmQUERY_PROXLOTE;
	private PreparedStatement pstmQUERY_TCBLOT;
	private SimpleDateFormat sdfDDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Running state of a lot within this run. The *Original fields start equal to ultLanc and
	 * totLote.
	 */
	private class LoteAberto {
		private BigDecimal codEmp;
		private BigDecimal nroLote;
		private Timestamp dataReferencia;
		private double totLote = 0.0D;
		private double totLoteOriginal = 0.0D;
		private int ultLanc = 0;
		private int ultLancOriginal = 0;

		public LoteAberto(BigDecimal codEmp, BigDecimal nroLote, Timestamp dataReferencia, int ultLanc,
				double totLote) {
			this.codEmp = codEmp;
			this.nroLote = nroLote;
			this.dataReferencia = dataReferencia;
			this.ultLanc = ultLanc;
			this.ultLancOriginal = ultLanc;
			this.totLote = totLote;
			this.totLoteOriginal = totLote;
		}
	}

	/**
	 * Lot lookup result, cached in cacheQueryLoteAberto under the montaChaveQueryLoteAberto key.
	 */
	private class QueryLoteAbertoResult {
		private int nroLote;
		private int ultLanc = 0;
		private double totLote = 0.0D;
	}

	private void verificaNroLote() throws Exception {
		int loteIni = 0;
		int loteFim = 0;
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(this.dadosLanc.datMovto.getTime());
		// Field 5 is DAY_OF_MONTH. The day is read first, then the calendar moves to day 1, so the
		// lot reference is always the first of the movement's month.
		int dia = cal.get(5);
		cal.set(5, 1);
		// Lot range by numbering type: 0 = per day, 1 = sequential, 2 = fixed per day, 3 = period type
		if (this.configCTBZ.isNroLoteAutomatico()) {
			if (this.configCTBZ.getTipoNumeracaoLote() == 0) {
				// Per-day numbering puts the day in the thousands. A movement on the 17th searches
				// lots 17001 to 17999.
				loteIni = dia * 1000 + 1;
				loteFim = dia * 1000 + 999;
			} else if (this.configCTBZ.getTipoNumeracaoLote() == 2) {
				// A fixed lot per day gives a single-lot range. On the 17th with lotefixo 5, both
				// bounds are 17005.
				loteIni = dia * 1000 + this.configCTBZ.getLotefixo().intValue();
				loteFim = dia * 1000 + this.configCTBZ.getLotefixo().intValue();
			} else if (this.configCTBZ.getTipoNumeracaoLote() == 1) {
				loteIni = 1;
				loteFim = 99999;
			} else if (this.configCTBZ.getTipoNumeracaoLote() == 3) {
				loteIni = this.dadosLanc.codTipoPer;
				loteFim = this.dadosLanc.codTipoPer;
			}
		} else {
			loteIni = this.configCTBZ.getNrolote().intValue();
			loteFim = this.configCTBZ.getNrolote().intValue();
		}

		// Time is cleared so the key and the DATE parameters match one calendar day.
		Timestamp dtMov = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
		double totLote = 0.0D;
		int qtdeLanc = 0;
		QueryLoteAbertoResult queryLoteAbertoResult;
		ResultSet rsTemLote;
		ResultSet rsTemLoteFechado;
		String chave;
		if (this.configCTBZ.isNroLoteAutomatico()) {
			chave = this.montaChaveQueryLoteAberto(this.dadosSistema.empresa.intValue(), dtMov, loteIni, loteFim);
			// Cache hits skip every query and do not re-publish the "queLote" variables to the
			// interpreter. The key only changes when the company, the month or the range changes.
			queryLoteAbertoResult = (QueryLoteAbertoResult) this.cacheQueryLoteAberto.get(chave);
			if (queryLoteAbertoResult == null) {
				this.pstmQUERY_LOTEABERTO.setBigDecimal(1, this.dadosSistema.empresa);
				this.pstmQUERY_LOTEABERTO.setDate(2, new Date(dtMov.getTime()));
				this.pstmQUERY_LOTEABERTO.setBigDecimal(3, BigDecimal.valueOf(loteIni));
				this.pstmQUERY_LOTEABERTO.setBigDecimal(4, BigDecimal.valueOf(loteFim));
				rsTemLote = this.pstmQUERY_LOTEABERTO.executeQuery();
				if (rsTemLote.next()) {
					queryLoteAbertoResult = this.new QueryLoteAbertoResult();
					queryLoteAbertoResult.nroLote = rsTemLote.getInt("NUMLOTE");
					queryLoteAbertoResult.ultLanc = this.getUltimopLancamento(this.dadosSistema.empresa,
							rsTemLote.getBigDecimal("NUMLOTE"), rsTemLote.getTimestamp("REFERENCIA"),
							rsTemLote.getInt("ULTLANC"));
					queryLoteAbertoResult.totLote = rsTemLote.getDouble("TOTLOTE");
					this.cacheQueryLoteAberto.put(chave, queryLoteAbertoResult);
					FormulaHelper.addVars(this.bsh, rsTemLote, "queLote", false);
				} else {
					this.pstmQUERY_LOTEFECHADO.setBigDecimal(1, this.dadosSistema.empresa);
					this.pstmQUERY_LOTEFECHADO.setDate(2, new Date(dtMov.getTime()));
					this.pstmQUERY_LOTEFECHADO.setBigDecimal(3, BigDecimal.valueOf(loteIni));
					this.pstmQUERY_LOTEFECHADO.setBigDecimal(4, BigDecimal.valueOf(loteFim));
					rsTemLoteFechado = this.pstmQUERY_LOTEFECHADO.executeQuery();
					if (rsTemLoteFechado.next()) {
						// A closed lot in the range aborts the run unless auto-reopen is on and
						// numbering type is 3. With type 3, loteIni equals loteFim, so the UPDATE
						// reopens exactly the lot that was found.
						if (!this.configCTBZ.isReOpenLoteAutomatico()
								|| this.configCTBZ.getTipoNumeracaoLote() != 3) {
							throw new MGEModelException("Não foi possível concluir a contabilização porque o lote de número "
									+ rsTemLoteFechado.getInt("NUMLOTE") + " está fechado.");
						}

						this.pstmUPDATE_SITUACAO_TCBLOT.setString(1, "A");
						this.pstmUPDATE_SITUACAO_TCBLOT.setBigDecimal(2, this.dadosSistema.empresa);
						this.pstmUPDATE_SITUACAO_TCBLOT.setBigDecimal(3, BigDecimal.valueOf(loteIni));
						this.pstmUPDATE_SITUACAO_TCBLOT.setDate(4, new Date(dtMov.getTime()));
						this.pstmUPDATE_SITUACAO_TCBLOT.executeUpdate();
						queryLoteAbertoResult = this.new QueryLoteAbertoResult();
						queryLoteAbertoResult.nroLote = rsTemLoteFechado.getInt("NUMLOTE");
						queryLoteAbertoResult.ultLanc = this.getUltimopLancamento(this.dadosSistema.empresa,
								rsTemLoteFechado.getBigDecimal("NUMLOTE"),
								rsTemLoteFechado.getTimestamp("REFERENCIA"), rsTemLoteFechado.getInt("ULTLANC"));
						queryLoteAbertoResult.totLote = rsTemLoteFechado.getDouble("TOTLOTE");
						this.cacheQueryLoteAberto.put(chave, queryLoteAbertoResult);
						FormulaHelper.addVars(this.bsh, rsTemLoteFechado, "queLote", false);
					}
					rsTemLoteFechado.close();
				}
				rsTemLote.close();
			}
		} else {
			// With a manual lot number, the reference is the system reference date with the time
			// cleared, not the first of the movement's month.
			dtMov = new Timestamp(TimeUtils.clearTime(this.dadosSistema.dataReferencia.getTime()));
			chave = this.montaChaveQueryLoteAberto(this.dadosSistema.empresa.intValue(), dtMov,
					this.configCTBZ.getNrolote().intValue(), this.configCTBZ.getNrolote().intValue());
			queryLoteAbertoResult = (QueryLoteAbertoResult) this.cacheQueryLoteAberto.get(chave);
			if (queryLoteAbertoResult == null) {
				this.pstmQUERY_TCBLOT.setBigDecimal(1, this.dadosSistema.empresa);
				this.pstmQUERY_TCBLOT.setBigDecimal(2, this.configCTBZ.getNrolote());
				this.pstmQUERY_TCBLOT.setDate(3, new Date(dtMov.getTime()));
				rsTemLote = null;

				try {
					rsTemLote = this.pstmQUERY_TCBLOT.executeQuery();
					if (rsTemLote.next()) {
						queryLoteAbertoResult = this.new QueryLoteAbertoResult();
						queryLoteAbertoResult.nroLote = rsTemLote.getInt("NUMLOTE");
						queryLoteAbertoResult.ultLanc = this.getUltimopLancamento(this.dadosSistema.empresa,
								rsTemLote.getBigDecimal("NUMLOTE"), rsTemLote.getTimestamp("REFERENCIA"),
								rsTemLote.getInt("ULTLANC"));
						queryLoteAbertoResult.totLote = rsTemLote.getDouble("TOTLOTE");
						this.cacheQueryLoteAberto.put(chave, queryLoteAbertoResult);
						FormulaHelper.addVars(this.bsh, rsTemLote, "queLote", false);
						// Here loteIni and loteFim both equal the configured lot. If that lot is
						// also found closed, the result built from the closed row replaces the one
						// cached just above.
						this.pstmQUERY_LOTEFECHADO.setBigDecimal(1, this.dadosSistema.empresa);
						this.pstmQUERY_LOTEFECHADO.setDate(2, new Date(dtMov.getTime()));
						this.pstmQUERY_LOTEFECHADO.setBigDecimal(3, BigDecimal.valueOf(loteIni));
						this.pstmQUERY_LOTEFECHADO.setBigDecimal(4, BigDecimal.valueOf(loteFim));
						rsTemLoteFechado = null;

						try {
							rsTemLoteFechado = this.pstmQUERY_LOTEFECHADO.executeQuery();
							if (rsTemLoteFechado.next()) {
								if (!this.configCTBZ.isReOpenLoteAutomatico()
										|| this.configCTBZ.getTipoNumeracaoLote() != 3) {
									throw new MGEModelException(
											"Não foi possível concluir a contabilização porque o lote de número "
													+ rsTemLoteFechado.getInt("NUMLOTE") + " está fechado.");
								}

								this.pstmUPDATE_SITUACAO_TCBLOT.setString(1, "A");
								this.pstmUPDATE_SITUACAO_TCBLOT.setBigDecimal(2, this.dadosSistema.empresa);
								this.pstmUPDATE_SITUACAO_TCBLOT.setBigDecimal(3, BigDecimal.valueOf(loteIni));
								this.pstmUPDATE_SITUACAO_TCBLOT.setDate(4, new Date(dtMov.getTime()));
								this.pstmUPDATE_SITUACAO_TCBLOT.executeUpdate();
								queryLoteAbertoResult = this.new QueryLoteAbertoResult();
								queryLoteAbertoResult.nroLote = rsTemLoteFechado.getInt("NUMLOTE");
								queryLoteAbertoResult.ultLanc = this.getUltimopLancamento(this.dadosSistema.empresa,
										rsTemLoteFechado.getBigDecimal("NUMLOTE"),
										rsTemLoteFechado.getTimestamp("REFERENCIA"), rsTemLoteFechado.getInt("ULTLANC"));
								queryLoteAbertoResult.totLote = rsTemLoteFechado.getDouble("TOTLOTE");
								this.cacheQueryLoteAberto.put(chave, queryLoteAbertoResult);
								FormulaHelper.addVars(this.bsh, rsTemLoteFechado, "queLote", false);
							}
						} finally {
							JdbcUtils.closeResultSet(rsTemLoteFechado);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsTemLote);
				}
			}
		}

		// Number and reference are overwritten only when they differ from the lot found.
		if (queryLoteAbertoResult != null) {
			if (dtMov.getTime() != this.dadosSistema.dataReferencia.getTime()
					|| queryLoteAbertoResult.nroLote != this.dadosSistema.nrolote.intValue()) {
				this.dadosSistema.nrolote = BigDecimal.valueOf(queryLoteAbertoResult.nroLote);
				this.dadosSistema.dataReferencia = dtMov;
			}

			// This key uses Timestamp.toString, unlike the dd/MM/yyyy keys of
			// montaChaveQueryLoteAberto. Entries in mapLoteAberto must be stored with this same
			// format to be found.
			chave = "" + this.dadosSistema.empresa + ":" + this.dadosSistema.nrolote + ":"
					+ this.dadosSistema.dataReferencia;
			LoteAberto loteAberto = (LoteAberto) this.mapLoteAberto.get(chave);
			// The first sight of a lot in this run takes its start from the database, and only
			// then is iniNumLanc set. Later entries continue from the running counters in
			// mapLoteAberto.
			if (loteAberto == null) {
				this.dadosSistema.iniNumLanc = queryLoteAbertoResult.ultLanc;
				totLote = queryLoteAbertoResult.totLote;
				qtdeLanc = queryLoteAbertoResult.ultLanc;
			} else {
				totLote = loteAberto.totLote;
				qtdeLanc = loteAberto.ultLanc;
			}

			this.dadosSistema.totalLote = totLote;
			this.dadosSistema.curNumLanc = qtdeLanc;
			this.atualizaCacheLotes(qtdeLanc, totLote);
		} else {
			// No usable lot was found, so a new number is taken. ULTLOTE 0 means the range is
			// empty and loteIni is used. Otherwise the highest number plus one is used: with 17003
			// present, the new lot is 17004.
			rsTemLote = null;

			try {
				this.pstmQUERY_PROXLOTE.setBigDecimal(1, this.dadosSistema.empresa);
				this.pstmQUERY_PROXLOTE.setTimestamp(2, dtMov);
				this.pstmQUERY_PROXLOTE.setBigDecimal(3, BigDecimal.valueOf(loteIni));
				this.pstmQUERY_PROXLOTE.setBigDecimal(4, BigDecimal.valueOf(loteFim));
				rsTemLote = this.pstmQUERY_PROXLOTE.executeQuery();
				rsTemLote.next();
				if (rsTemLote.getInt("ULTLOTE") == 0) {
					this.dadosSistema.nrolote = BigDecimal.valueOf(loteIni);
				} else {
					this.dadosSistema.nrolote = BigDecimal.valueOf(rsTemLote.getInt("ULTLOTE") + 1);
				}

				this.dadosSistema.dataReferencia = dtMov;
				this.gravaLote();
			} finally {
				if (rsTemLote != null) {
					rsTemLote.close();
				}

			}
		}

		// Only set when the run is driven by a scheduled job.
		if (this.infoAgendamento != null) {
			this.infoAgendamento.setNrolote(this.dadosSistema.nrolote);
		}

	}

	// Returns the greater of the highest NUMLANC in TCBLAN for the lot and the ULTLANC recorded in TCBLOT
	private int getUltimopLancamento(BigDecimal codEmp, BigDecimal numLote, Timestamp referencia, int ultLancTcblot)
			throws Exception {
		PreparedStatement pstm = null;
		ResultSet rs = null;

		try {
			pstm = this.jdbcWrapper.getPreparedStatementForSearch(
					"SELECT nullValue(MAX(NUMLANC), 0) AS ULTLANC FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ?");
			pstm.setBigDecimal(1, codEmp);
			pstm.setTimestamp(2, referencia);
			pstm.setBigDecimal(3, numLote);
			rs = pstm.executeQuery();
			// No row, or a TCBLAN maximum not above TCBLOT, falls back to the TCBLOT value. With
			// TCBLAN at 12 and ULTLANC at 10, 12 is returned. nullValue yields 0 for a lot with no
			// entries.
			if (!rs.next() || rs.getInt("ULTLANC") <= ultLancTcblot) {
				return ultLancTcblot;
			}

			return rs.getInt("ULTLANC");
		} finally {
			// Errors while closing are swallowed so they cannot hide the query result or the
			// original exception.
			try {
				if (pstm != null) {
					pstm.close();
				}

				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignored) {
			}

		}
	}

	/**
	 * Example: company 1 with range 17001 to 17999 gives "1:<dd/MM/yyyy>:17001:17999".
	 */
	private String montaChaveQueryLoteAberto(int codEmp, java.util.Date ref, int loteIni, int loteFin) {
		return "" + codEmp + ":" + this.sdfDDMMYYYY.format(ref) + ":" + loteIni + ":" + loteFin;
	}

	/**
	 * Only ever returns true. Every failed check throws instead.
	 */
	private boolean verificaParametros() throws Exception {
		boolean booTemEmpresa = false;
		Map selTCBEMP = this.quedTCBemp();

		// The company is checked before any other parameter.
		if(dadosSistema.empresa == null)
			throw new IllegalStateException("A empresa deve ser informada.");

		if (booTemEmpresa) {
			if (selTCBEMP == null) {
				throw new IllegalStateException("Empresa não cadastrada na TCBEMP.");
			}

			if (configCTBZ.getDataMov() == null) {
				configCTBZ.setDataMov((Timestamp) selTCBEMP.get("REFERENCIA"));
			}

			if (configCTBZ.getDataMov().getTime() <= ((Timestamp) selTCBEMP.get("DTINICPERCTB")).getTime()
					|| configCTBZ.getDataMov().getTime() >= ((Timestamp) selTCBEMP.get("DTFIMPERCTB")).getTime()) {
				throw new MGEModelException("A data do movimento deve estar dentro do período contábil.");
			}
		}

		if (this.configCTBZ.getDataMov() == null) {
			throw new MGEModelException("A data do movimento deve ser informada.");
		}

		if (this.dadosSistema.nrolote == null) {
			throw new MGEModelException("O número do lote deve ser informado.");
		}

		// At least one movement kind must be selected.
		if (!this.configCTBZ.isFinanceiro() && !this.configCTBZ.isBaixa() && !this.configCTBZ.isNota()
				&& !this.configCTBZ.isBancario() && !this.configCTBZ.isLivro() && !this.configCTBZ.isReducaoZ()
				&& !this.configCTBZ.isRenegociacao() && !this.configCTBZ.isJuroMulta()
				&& !this.configCTBZ.isJurosAVP()) {
			throw new MGEModelException("Escolha algum movimento para contabilizar.");
		} else if (this.configCTBZ.getDataInicio().getTime() > this.configCTBZ.getDataFim().getTime()) {
			throw new MGEModelException(
					"Período para gerar dia a dia com data final menor que data inicial.");
		} else {
			return true;
		}
	}

	/**
	 * Same format as the query key, but with a single lot number in place of a range.
	 */
	private String montaChaveLote(int codEmp, int nroLote, java.util.Date ref) {
		return "" + codEmp + ":" + this.sdfDDMMYYYY.format(ref) + ":" + nroLote;
	}

	private class CampoCalculado {
		private String NATCTA = "";
		private String NATCTA2 = "";
		private double DIFICMS = 0.0D;
		private double TOTPRODUTO = 0.0D;
		private double TOTSERVICO = 0.0D;
		private int CODHISTNAT = 0;
		private int CODHISTNAT2 = 0;
		private int CODNAT = 0;
	}

	private class DadosComunsQuery {
		private Date DATMOV;
		private String CENCUSCONST;
		private String CODCENCUS;
		private String CODCTACTB;
		private String CTACTBCONST;
		private String DC;
		private String HISTCTB;
		private String PARCEIRO;
		private String SINTETIZA;
		private String TIPDT;
		private Timestamp DATVENC;
		private Timestamp DTNEG;
		private int CODEMP;
		private int CODHISTCTB;
		private int CODTIPOPER;
		private int LANCAMENTO;
		private int NUNOTA;
		private int SEQUENCIA;
	}

	private class DadosLanc {
		private BigDecimal antNUBco;
		private BigDecimal seqCtb;
		private Date datMovto;
		private Collection mapLancamentos = new ArrayList();
		private Collection lctosFormulaZERO = new ArrayList();
		private String historico = "";
		private String origemMovto = "";
		private String strParametro = "";
		private String strQueryName = "";
		private String tipLanc = "";
		private Timestamp datNegocia;
		private Timestamp datVenc;
		private boolean booSemHistCTB = false;
		private boolean booSoma = false;
		private boolean todosContabilizados = true;
		private boolean temVlrLanc = false;
		private boolean temTCBLAN = false;
		private int statusRateio = 0;
		private BigDecimal NumDoc = BigDecimal.ZERO;
		private int codTipoPer = 0;
		private int intCodParc = 0;
		private int intLancamento = 0;
		private int intLivSequencia = 0;
		private BigDecimal intNumTransf = BigDecimal.ZERO;
		private int intNumeroUnico = 0;
		private BigDecimal natEmp = BigDecimal.ZERO;
		private int tipoDataMov = 0;
		private int qtdFormulasProcessadas = 0;
		private BigDecimal codEmpNegoc = null;
		private boolean topTemParamSintetiza = false;
		/**
		 * Codes for tipoDataMov.
		 */
		private static final int TIPO_DT_VENCTO = 1;
		private static final int TIPO_DT_BAIXA = 2;
		private static final int TIPO_DT_ENTSAI = 3;
		private static final int TIPO_DT_MOVIM = 4;
		private static final int TIPO_DT_NEGOC = 5;
		private static final int TIPO_DT_CONCILIA = 6;
		private static final int TIPO_DT_LANC_BANC = 7;
		private static final int TIPO_DT_DOC = 8;
		private static final int TIPO_DT_RENEG = 9;
		private static final int TIPO_DT_REFERENCIA = 10;
		private static final int TIPO_DT_JUROAVP = 11;
		/**
		 * Codes for statusRateio. 0 means not yet determined.
		 */
		private static final int STATUS_RATEIO_DESCONHECIDO = 0;
		private static final int STATUS_RATEIO_POSSUI = 1;
		private static final int STATUS_RATEIO_NAO_POSSUI = 2;
	}
}
