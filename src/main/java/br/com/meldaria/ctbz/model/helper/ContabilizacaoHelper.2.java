package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import bsh.Interpreter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ContabilizacaoHelper {
    private long horaInicial;
    private int totalLctosNaoContab = 0;
    private Timestamp startTime;
    private ConfiguracaoCtbz configCTBZ;
    private MonitorCTBZ.JobInfo infoAgendamento;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private Map lisContas = null;
    private Map lisCRs = null;
    private Map lisPRJs = null;
    private ParametrosSistema paramSistema;
    private DadosSistema dadosSistema;
    private Map formulas;
    private Interpreter bsh;
    private PreparedStatement pstmQUERY_dTCBEMP;

    /**
     * Added to the result element in the second transaction.
     */
    private Element naoContsElement = new Element("naoContabilizados");
    private String msgErroHistorico;
    private Map mapLoteAberto;


    /**
     * Holds the company and lot passed to getLock, so releaseLock can free the same pair.
     */
    private class LockInfo {
        BigDecimal codEmp;
        BigDecimal numLote;
    }

    public Element processa(ConfiguracaoCtbz configCTBZ, MonitorCTBZ.JobInfo infoAgen) throws Exception {
        JapeSession.SessionHandle hnd = null;
        LockInfo lkInfo = null;
        Element resElement = new Element("resultado");

        // This is checked before any session is opened, so a null configuration writes no error
        // history.
        if (configCTBZ == null)
            throw new Exception("Erro interno ConfiguracaoCtbz está nulo!");
        try {
            this.configCTBZ = configCTBZ;
            this.infoAgendamento = infoAgen;

            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            hnd.setCanTimeout(false);

            dadosSistema = new DadosSistema();
            dadosSistema.empresa = configCTBZ.getEmpresa();
            dadosSistema.nrolote = configCTBZ.getNrolote();
            dadosSistema.qtdNaoContabilizadosTopSemCfg = 0;
            // The lock is always released in the finally block, whether the run succeeds or fails.
            lkInfo = getLock(dadosSistema.empresa, dadosSistema.nrolote);
            horaInicial = dataAtual().getTimeInMillis();
            // Milliseconds are dropped from startTime, while horaInicial keeps them for measuring
            // the elapsed time.
            startTime = new Timestamp(dataAtualSemMilisegundos().getTimeInMillis());
            // This is a one-element array because the anonymous TXBlock can only capture final
            // locals, and it must hand the lot total to the second transaction.
            final int[] qtdeTotalLote = new int[1];
            qtdeTotalLote[0] = 0;
            // Filled inside the first transaction and read afterwards by the separate balance
            // update and the summary, so it must stay final and be filled only once.
            final Map resumoPorLotes = new HashMap();
            // When true, balances are updated only after the first transaction has committed, in
            // their own JDBC session. When false, they are updated inside it, so a balance failure
            // also rolls back the posting.
            Boolean paramAtualizaSaldoEmSeparado = ((Boolean) MGECoreParameter.getParameter("ctbz.contabiliza.autualiza.saldo.em.separado")).booleanValue();
            // 604800 seconds is 7 days (7 × 24 × 3600), so a long posting run is not cut off by
            // the transaction timeout.
            TXManagerUtil.lookup().setTransactionTimeout(604800);

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                    jdbcWrapper.openSession();
                    criaTabelasTemporarias();
                    formulas = new HashMap();
                    bsh = new Interpreter();
                    bsh.set("__snkUseFormulaCompatibility", true);
                    lisContas = new HashMap();
                    lisCRs = new HashMap();
                    lisPRJs = new HashMap();
                    paramSistema = new ParametrosSistema();
                    pstmQUERY_dTCBEMP = jdbcWrapper.getPreparedStatement(getResource("br/com/meldaria/ctbz/model/resources/quedTCBemp.sql", false, false));

                    if (infoAgendamento != null) {
                        infoAgendamento.setTipoCtbz(configCTBZ.isExecAutomatica() ? "A" : "M");
                    }

                    if (verificaParametros()) {
                        contabilizar();

                        if (configCTBZ.isGravaBD() && !configCTBZ.isGerarLancLiberados()) {
                        }
                    }

                    // The status is set whether or not verificaParametros allowed the posting to
                    // run.
                    if (infoAgendamento != null) {
                        infoAgendamento.setStatusCtbz("X");
                    }
                    // Temporary table data must be transferred before the lots are summarised,
                    // because the summary and the lot total are built from it.
                    transfereDadosTabelasTemp();
                    resumoPorLotes.putAll(montaResumoLotes());
                    qtdeTotalLote[0] = totalizaLotes(resumoPorLotes);

                    if (!paramAtualizaSaldoEmSeparado) {
                        atualizaSaldos(jdbcWrapper, resumoPorLotes);
                    }
                }
            });

            if (paramAtualizaSaldoEmSeparado) {
                JdbcWrapper jdbc = null;
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();
                    atualizaSaldos(jdbc, resumoPorLotes);
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }

            // The summary and history are written in a second transaction, so they only run once
            // the posting transaction has completed.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    StringBuffer msgInfo = new StringBuffer();
                    if (qtdeTotalLote[0] > 0) {
                        msgInfo.append(qtdeTotalLote[0]);
                        msgInfo.append(" lançamentos contabilizados.\n");
                    } else
                        msgInfo.append("Nenhum lançamento contabilizado.\n");
                    if (totalLctosNaoContab > 0) {
                        msgInfo.append(totalLctosNaoContab);
                        msgInfo.append(" lançamentos não contabilizados.\n");
                    }
                    msgInfo.append("Contabilização concluída em ");
                    msgInfo.append(TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - horaInicial));
                    Element msgElement = new Element("mensagem");
                    msgElement.addContent(msgInfo.toString());
                    resElement.addContent(msgElement);
                    resElement.addContent(naoContsElement);

                    StringBuffer topSemCgf = new StringBuffer();
                    if (dadosSistema.naoContabilizadosTopSemCfg != null && !dadosSistema.naoContabilizadosTopSemCfg.isEmpty()) {
                        topSemCgf.append("\nAs seguintes TOPs não possuem configuração de contabilização e impediram o processamento de ");
                        topSemCgf.append(dadosSistema.qtdNaoContabilizadosTopSemCfg).append(" registros: ");
                        Iterator<BigDecimal> ite = dadosSistema.naoContabilizadosTopSemCfg.iterator();
                        while (ite.hasNext()) {
                            BigDecimal codTop = ite.next();
                            topSemCgf.append(codTop);
                            if (ite.hasNext()) {
                                topSemCgf.append(",");
                            }
                        }
                    }

                    StringBuffer lotesDiferenca = new StringBuffer();
                    // Each open lot is checked for balance, with credits ('R') counted as negative
                    // and debits ('D') as positive. For example, D 100.00 and R 99.99 leave 0.01,
                    // which is reported. A difference below one cent is treated as rounding.
                    if (mapLoteAberto != null && !mapLoteAberto.isEmpty()) {
                        JdbcWrapper jdbc = null;
                        try {
                            // This uses its own JDBC session, closed in the finally block,
                            // separate from the one used for posting.
                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                            NativeSql queValidaTotalLotes = new NativeSql(jdbc);
                            queValidaTotalLotes.appendSql(" SELECT nullValue(SUM( CASE WHEN LAN.TIPLANC = 'R' THEN LAN.VLRLANC * -1 ");
                            queValidaTotalLotes.appendSql("                            WHEN LAN.TIPLANC = 'D' THEN LAN.VLRLANC END ");
                            queValidaTotalLotes.appendSql("                     ),0) AS DIFERENCA ");
                            queValidaTotalLotes.appendSql(" FROM TCBLOT LOT ");
                            queValidaTotalLotes.appendSql(" INNER JOIN TCBLAN LAN ON (LOT.NUMLOTE = LAN.NUMLOTE AND LOT.CODEMP = LAN.CODEMP AND LOT.REFERENCIA = LAN.REFERENCIA) ");
                            queValidaTotalLotes.appendSql(" WHERE LOT.NUMLOTE = :NUMLOTE ");
                            queValidaTotalLotes.appendSql(" AND LOT.CODEMP = :CODEMP ");
                            queValidaTotalLotes.appendSql(" AND LOT.REFERENCIA = :REFERENCIA ");
                            // One statement is reused for every lot, and only the parameters
                            // change between iterations.
                            queValidaTotalLotes.setReuseStatements(true);

                            for (Object loteObj : mapLoteAberto.values()) {
                                LoteAberto lote = (LoteAberto) loteObj;
                                queValidaTotalLotes.setNamedParameter("NUMLOTE", lote.nroLote);
                                queValidaTotalLotes.setNamedParameter("CODEMP", lote.codEmp);
                                queValidaTotalLotes.setNamedParameter("REFERENCIA", lote.dataReferencia);
                                ResultSet rs = null;

                                try {
                                    rs = queValidaTotalLotes.executeQuery();
                                    if (rs.next() && Math.abs(rs.getDouble("DIFERENCA")) >= 0.01) {
                                        if (lotesDiferenca.length() == 0) {
                                            lotesDiferenca.append("Os seguintes lotes possuem diferença entre o total de débito e crédito. Verifique!\r\n");
                                        }
                                        lotesDiferenca.append("Lote: " + lote.nroLote).append(" Referência: ").append(TimeUtils.formataDDMMYYYY(lote.dataReferencia));
                                        lotesDiferenca.append("\r\n");
                                    }
                                } finally {
                                    JdbcUtils.closeResultSet(rs);
                                }
                            }
                            NativeSql.releaseResources(queValidaTotalLotes);
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }
                    }

                    // A history error message replaces both the success text and the
                    // lot-difference text.
                    String msgFinalizacao = lotesDiferenca.length() == 0 ? "Contabilização concluída com sucesso!" : lotesDiferenca.toString();
                    String msg = StringUtils.isEmpty(msgErroHistorico) ? msgFinalizacao : msgErroHistorico;
                    // Caso encontre alguma TOP sem configuração, concatena com a mensagem final
                    if (topSemCgf.length() > 0) {
                        if (StringUtils.isEmpty(msgErroHistorico)) {
                            msg = msg + topSemCgf.toString() + ".";
                        } else {
                            msg = topSemCgf.toString() + "\n" + msg;
                        }
                    }
                    gravaHistoricoCtbz(msg);
                    removerHistorico();
                }
            });
        } catch (final Exception e) {
            // hnd is null only if the session could not be opened. In that case no transaction is
            // available for the error history, so only the stack trace is printed.
            if (hnd != null) {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        gravaHistoricoDeErro(e);
                    }
                });
            } else {
                e.printStackTrace();
            }
            // The exception is rethrown after the error history is written, so the caller still
            // sees the failure.
            MGEModelException.throwMe(e);
        } finally {
            // Caches and session data are cleared on every exit, so the next run starts without
            // values from this one.
            FormulaHelper.clearCache();
            log("IMF-IMN cache hit: " + FuncoesContabilizacao.getSessionData("cache.hit", false));
            FuncoesContabilizacao.cleanSessionData();
            releaseLock(lkInfo);
            // This closes the session opened inside the first transaction.
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }

        return resElement;
    }

    /**
     * The running count and total start equal to their "Original" copies, which keep the values
     * the lot had when it was loaded.
     */
    private class LoteAberto {
        private BigDecimal codEmp;
        private BigDecimal nroLote;
        private Timestamp dataReferencia;
        private double totLote = 0.0;
        private double totLoteOriginal = 0.0;
        private int ultLanc = 0;
        private int ultLancOriginal = 0;

        public LoteAberto(BigDecimal codEmp, BigDecimal nroLote, Timestamp dataReferencia, int ultLanc, double totLote) {
            this.codEmp = codEmp;
            this.nroLote = nroLote;
            this.dataReferencia = dataReferencia;
            this.ultLanc = ultLanc;
            this.ultLancOriginal = ultLanc;
            this.totLote = totLote;
            this.totLoteOriginal = totLote;
        }
    }

}
