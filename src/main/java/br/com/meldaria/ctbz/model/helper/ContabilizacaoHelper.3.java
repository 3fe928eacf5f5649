package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ContabilizacaoHelper {

	private JdbcWrapper jdbcWrapper;
	private EntityFacade dwfEntityFacade;
	private PreparedStatement pstmDELETE_TCBINT;
	private PreparedStatement pstmDELETE_SINT_TCBINT;
	private PreparedStatement pstmDELETE_TCBLOT;
	private PreparedStatement pstmDELETE_TCBLAN;
	private PreparedStatement pstmDELETE_SINTETIZA;
	private PreparedStatement pstmQUERY_SINTETIZA;
	private PreparedStatement pstmQUERY_TCBLOT;
	private PreparedStatement pstmINSERT_TCBLOT;
	private PreparedStatement pstmINSERT_TCBLAN;
	private PreparedStatement pstmUPDATE_TCBINT;
	private PreparedStatement pstmUPDATE_VLRLAN_COMP;
	private PreparedStatement pstmINSERT_TCBINT;
	private PreparedStatement pstmUPDATE_TCBINT_SOMA;
	private PreparedStatement pstmQUERY_LOADTCBINT;
	private PreparedStatement pstmQUERY_LOADCACHE_TCBINT;
	private PreparedStatement pstmUPDATE_TCBINT_VLRLANC;

	private String sqlDeleteTcbhlt;

	private DadosSistema dadosSistema;
	private DadosLanc dadosLanc;
	private ConfiguracaoCtbz configCTBZ;
	private ConfiguracaoCtbzPDD configCtbzPDD;

	private Timestamp startTime;
	private long horaInicial;
	private Interpreter bsh;
	private Map formulas;
	private boolean paramCtbzMultPartidas;

	/**
	 * Keeps the running last entry number and batch total next to the values read when the batch
	 * was opened.
	 */
	private class LoteAberto {
		private BigDecimal codEmp;
		private BigDecimal nroLote;
		private Timestamp dataReferencia;
		private double totLote = 0;
		private double totLoteOriginal = 0;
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

	private Map mapLoteAberto;

	/**
	 * Books the PDD entries for the configured titles into a new batch inside one transaction,
	 * then returns a "resultado" element with a summary message.
	 */
	public Element processaCtbzPdd(ConfiguracaoCtbzPDD configCtbzPDD) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Element resElement = new Element("resultado");
		// This check sits outside the try, so a missing configuration surfaces as a plain
		// Exception and is not passed through MGEModelException.
		if (configCtbzPDD == null) {
			throw new Exception("Erro interno ConfiguracaoCtbz está nulo!");
		}
		try {
			// The millisecond start feeds the elapsed time in the final message. startTime drops
			// milliseconds.
			horaInicial = dataAtual().getTimeInMillis();
			startTime = new Timestamp(dataAtualSemMilisegundos().getTimeInMillis());
			this.configCtbzPDD = configCtbzPDD;
			dadosSistema = new DadosSistema();
			dadosSistema.empresa = configCtbzPDD.getEmpresa();
			dadosSistema.nrolote = configCtbzPDD.getNrolote();

			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();

					DynamicVO empCtbVO = getEmpCTB();
					// Only "S" enables cost centres. Otherwise each entry gets cost centre 0.
					boolean utilizaCentroResultado = "S".equals(empCtbVO.asString("UTILCENCUS"));

					criaTabelasTemporarias();

					formulas = new HashMap();
					bsh = new Interpreter();
					bsh.set("__snkUseFormulaCompatibility", true);

					// The reference date is the first day of the movement's month, so a movement
					// on day 17 is booked against day 1 of that same month.
					GregorianCalendar dataReferencia = new GregorianCalendar();
					dataReferencia.setTimeInMillis(configCtbzPDD.getDataMov().getTime());
					dataReferencia.set(GregorianCalendar.DAY_OF_MONTH, 1);
					dadosSistema.dataReferencia = new Timestamp(dataReferencia.getTimeInMillis());

					sqlDeleteTcbhlt = getResource("br/com/meldaria/ctbz/model/resources/delTCBHLT.sql", false, false);
					pstmDELETE_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/delTCBLOT.sql", false, false));
					pstmQUERY_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queLote.sql", false, false));
					pstmINSERT_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queINSTCBLOT.sql", false, false));
					pstmINSERT_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queInsTCBLAN.sql", false, false));
					pstmDELETE_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queDelLan.sql", false, false));
					pstmQUERY_SINTETIZA = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queSintetiza.sql", false, false));
					pstmUPDATE_TCBINT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/updTCBINT.sql", false, false));
					pstmUPDATE_VLRLAN_COMP = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/updTCBLAN.sql", false, false));
					pstmDELETE_TCBINT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/delTCBINT.sql", false, false));
					pstmUPDATE_TCBINT_SOMA = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/updTCBINTSoma.sql", false, false));
					pstmINSERT_TCBINT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queInsTCBINT.sql", false, false));
					pstmDELETE_SINTETIZA = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queDelSintetiza.sql", false, false));
					pstmDELETE_SINT_TCBINT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queDelSintInt.sql", false, false));
					pstmQUERY_LOADTCBINT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queLoadTCBINT.sql", false, false));
					pstmQUERY_LOADCACHE_TCBINT = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/queLoadCacheTCBINT.sql", false, false));
					pstmUPDATE_TCBINT_VLRLANC = jdbcWrapper.getPreparedStatementForSearch(
							getResource("br/com/meldaria/ctbz/model/resources/updTCBINTVlrLanc.sql", false, false));

					pstmQUERY_TCBLOT.setBigDecimal(1, dadosSistema.empresa);
					pstmQUERY_TCBLOT.setBigDecimal(2, dadosSistema.nrolote);
					pstmQUERY_TCBLOT.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));

					ResultSet rs = null;
					try {
						rs = pstmQUERY_TCBLOT.executeQuery();
						// A row here means a batch with this company, batch number and reference
						// month already exists, so the run stops before anything is written.
						if (rs.next()) {
							throw new Exception("Lote informado já existe.");
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}

					gravaLote();

					// Each finder receives at most 1000 ids. For example, 2500 ids run three
					// finders of 1000, 1000 and 500, and empty chunks are skipped.
					Collection<Collection<BigDecimal>> splitedParams = CollectionUtils
							.splitList((List) configCtbzPDD.getNufins(), 1000);

					Collection<DynamicVO> financeirosPDDVo = new ArrayList<>();

					for (Collection<BigDecimal> collection : splitedParams) {
						if (collection.size() == 0) {
							continue;
						}
						FinderWrapper titulosFinder = new FinderWrapper("Financeiro",
								"$IN{this.NUFIN}IN$ inCollection[0]");
						titulosFinder.setMaxResults(-1);
						titulosFinder.setFinderArguments(new Object[] { collection });

						Collection<DynamicVO> finsVO = dwfEntityFacade.findByDynamicFinderAsVO(titulosFinder);
						financeirosPDDVo.addAll(finsVO);
					}

					dadosLanc = new DadosLanc();
					EntityDAO finDAO = dwfEntityFacade.getDAOInstance("Financeiro");

					for (DynamicVO finVO : financeirosPDDVo) {
						// Origin "2" marks a recovery run and "1" a regular run.
						dadosLanc.origemMovto = configCtbzPDD.isRecuperacaoPdd() ? "2" : "1";
						dadosLanc.intNumeroUnico = finVO.asBigDecimalOrZero("NUFIN").intValue();
						ResultSet rsFin = buildResultSetFromFinVO(finVO, finDAO);
						// Title variables are loaded only when the built result set has a row.
						if (rsFin.next()) {
							// TGFFIN
							variaveis("queTGFFIN", rsFin);
						}
						// Each title produces a pair of entries, "D" then "R", sharing one entry
						// number with the debit and credit accounts swapped.
						dadosSistema.tipLanc = "D";
						incluirLancamentoPDD(finVO, utilizaCentroResultado);
						dadosSistema.tipLanc = "R";
						incluirLancamentoPDD(finVO, utilizaCentroResultado);
					}

					// Grouped entries are summarised per open batch before the temporary tables
					// are transferred.
					if (configCtbzPDD.getAgruparLancamentos() != 0) {
						Iterator ite = mapLoteAberto.entrySet().iterator();
						while (ite.hasNext()) {
							Map.Entry entry = (Map.Entry) ite.next();
							LoteAberto loteAberto = (LoteAberto) entry.getValue();
							sintetizar(loteAberto.codEmp, loteAberto.nroLote, loteAberto.dataReferencia);
						}
					}
					transfereDadosTabelasTemp();

					Map resumoPorLotes = montaResumoLotes();
					int qtdeTotalLote = totalizaLotes(resumoPorLotes);

					atualizaSaldos(jdbcWrapper, resumoPorLotes);

					if (configCtbzPDD.isRecuperacaoPdd()) {
						try {
							// The context flag is present only while the titles are updated. The
							// finally block removes it even when an update fails.
							JapeSessionContext.putProperty("recuperando.ctbz.financeiro.pdd", "true");
							for (DynamicVO finVO : financeirosPDDVo) {
								PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
										new Object[] { finVO.asBigDecimal("NUFIN") });
								// The title is reloaded by primary key so the PDD change is
								// applied to its current values.
								finVO = (DynamicVO) entityFinVO.getValueObject();
								finVO.setProperty("PDD", "N");
								entityFinVO.setValueObject((EntityVO) finVO);
							}
						} finally {
							JapeSessionContext.removeProperty("recuperando.ctbz.financeiro.pdd");
						}
					}

					StringBuffer msgInfo = new StringBuffer();
					// A count of zero reports that nothing was booked.
					if (qtdeTotalLote > 0) {
						msgInfo.append(qtdeTotalLote);
						msgInfo.append(" lançamentos contabilizados.\n");
					} else {
						msgInfo.append("Nenhum lançamento contabilizado.\n");
					}
					msgInfo.append("Contabilização concluída em ");
					msgInfo.append(
							TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - ContabilizacaoHelper.this.horaInicial));
					Element msgElement = new Element("mensagem");
					msgElement.addContent(msgInfo.toString());

					resElement.addContent(msgElement);
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session and the Jape session are closed on every path, including failure.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

		return resElement;
	}

	/**
	 * Inserts one entry for the title using the side given by dadosSistema.tipLanc.
	 */
	private void incluirLancamentoPDD(DynamicVO finVO, boolean utilizaCentroResultado) throws Exception {

		// Only the debit side advances the entry number, so the later "R" call for the same title
		// reuses it. Debit must therefore always run before return.
		if ("D".equals(dadosSistema.tipLanc)) {
			dadosSistema.curNumLanc++;
			atualizaCacheLotes(dadosSistema.curNumLanc, dadosSistema.totalLote);
		}

		// Nulls count as zero, so 100.00 + 5.50 gives 105.50. The value is stored rounded to 2
		// decimals and made non-negative.
		dadosSistema.vlrLanc = finVO.asBigDecimalOrZero("VLRDESDOB")
				.add(finVO.asBigDecimalOrZero("VLRVENDOR")).doubleValue();
		pstmINSERT_TCBLAN.setBigDecimal(1, dadosSistema.empresa);
		pstmINSERT_TCBLAN.setBigDecimal(2, dadosSistema.nrolote);
		pstmINSERT_TCBLAN.setBigDecimal(3, BigDecimal.valueOf(dadosSistema.curNumLanc));
		pstmINSERT_TCBLAN.setDate(4, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
		pstmINSERT_TCBLAN.setBigDecimal(5, configCtbzPDD.getUsuarioLogado());
		pstmINSERT_TCBLAN.setString(6, "S");
		// For "D", column 7 takes the credit account and column 8 the debit account. The else
		// branch reverses them.
		if ("D".equals(dadosSistema.tipLanc)) {
			pstmINSERT_TCBLAN.setBigDecimal(7, configCtbzPDD.getContaCredito());
			pstmINSERT_TCBLAN.setBigDecimal(8, configCtbzPDD.getContaDebito());
		} else {
			pstmINSERT_TCBLAN.setBigDecimal(7, configCtbzPDD.getContaDebito());
			pstmINSERT_TCBLAN.setBigDecimal(8, configCtbzPDD.getContaCredito());
		}

		pstmINSERT_TCBLAN.setBigDecimal(9, utilizaCentroResultado ? finVO.asBigDecimal("CODCENCUS") : BigDecimal.ZERO);
		pstmINSERT_TCBLAN.setBigDecimal(10,
				BigDecimalUtil.getValueOrZero(configCtbzPDD.getHistorico()));
		// When grouping is on, the complement gets a "SINTETIZAR " prefix before translation. With
		// grouping 0 the prefix is empty.
		StringBuffer buf = new StringBuffer(configCtbzPDD.getAgruparLancamentos() == 0 ? "" : "SINTETIZAR ");
		buf.append(configCtbzPDD.getComplemento());
		String traducaoComp = traducao(buf.toString(), finVO.asBigDecimal("CODNAT").intValue(), finVO.asLong("CODPROJ"),
				finVO.asLong("CODCENCUS"));
		pstmINSERT_TCBLAN.setString(11, traducaoComp.trim());
		pstmINSERT_TCBLAN.setDouble(12, Math.abs(BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2)));
		pstmINSERT_TCBLAN.setTimestamp(13, TimeUtils.clearTime(configCtbzPDD.getDataMov()));
		pstmINSERT_TCBLAN.setTimestamp(14, finVO.asTimestamp("DTVENC"));
		pstmINSERT_TCBLAN.setString(15, dadosSistema.tipLanc);
		pstmINSERT_TCBLAN.setBigDecimal(16, finVO.asBigDecimal("NUMNOTA"));
		pstmINSERT_TCBLAN.setBigDecimal(17, finVO.asBigDecimal("CODPROJ"));

		// With multiple entries per document and no grouping, consecutive entries of the same
		// title get sequences 1, 2, …. For example, title 50 gives D=1 and R=2, and title 51
		// restarts at 1. Otherwise the current sequence is left as it is.
		if (paramCtbzMultPartidas && configCtbzPDD.getAgruparLancamentos() == 0) {
			if (dadosSistema.ultNumDoc == dadosLanc.intNumeroUnico) {
				dadosSistema.curNumSeq++;
			} else {
				dadosSistema.curNumSeq = 1;
				dadosSistema.ultNumDoc = dadosLanc.intNumeroUnico;
			}
		}

		pstmINSERT_TCBLAN.setBigDecimal(18, BigDecimal.valueOf(dadosSistema.curNumSeq));
		try {
			execTCBLANInsert();
			queTCBLANAfterPost();
		} catch (Exception e) {
			// A failed insert or after-post step triggers removal of this entry number only when
			// writing to the database is enabled. Errors from that removal are ignored.
			if (configCtbzPDD != null && configCtbzPDD.isGravaBD() || configCTBZ != null && configCTBZ.isGravaBD()) {
				try {
					queDelLan(dadosSistema.empresa, dadosSistema.nrolote,
							new BigDecimal(dadosSistema.curNumLanc), dadosSistema.dataReferencia);
				} catch (Exception ex) {
				}
			}
		}
	}
}
