package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ContabilizacaoHelper {
    private CampoCalculado campoCalculado;
    private ConfiguracaoCtbz configCTBZ;

    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;

    private PreparedStatement pstmINSERT_TCBLAN;
    private PreparedStatement pstmINSERT_TCBLOT;
    private PreparedStatement pstmUPDATE_LOTE;
    private PreparedStatement pstmINSERT_TCBPCI;

    private NativeSql queryTCBDEP;
    private NativeSql queryMovCredPisCofinsImob;
    private NativeSql queryBensSemConta;
    private NativeSql queryTCBPCI;

    private SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");

    private Timestamp startTime;

    /**
     * Identifies a lote by company and lote number.
     */
    private class LockInfo {
        BigDecimal codEmp;
        BigDecimal numLote;
    }

    /**
     * One entry row. numLanc is shared by the debit and credit of a pair, and sequencia orders
     * them.
     */
    class LancCredPisConfinsImob {
        BigDecimal numLanc;
        BigDecimal codContraPartida;
        BigDecimal codCtaCtb;
        BigDecimal codCenCus;
        BigDecimal codHistCtb;
        BigDecimal vlrLanc;
        Timestamp dtMovimento;
        String tipLanc;
        BigDecimal sequencia;
    }

    /**
     * Header data of the lote, used for every entry and for the final total update.
     */
    class DadosLoteCtbCredPisCofinsImob {
        BigDecimal codEmp;
        BigDecimal numLote;
        Timestamp referencia;
        BigDecimal codUsu;
    }

    /**
     * For queTGFCAB/queTGFLIV the account comes from campoCalculado; for other queries it comes
     * from the current row. NATCTA empty or "0" falls back to NATCTA2. An SQLException while
     * reading leaves "", and a final "0" is also returned as "".
     */
    private String getContaDaNatureza(String queryName, ResultSet rs) throws Exception {
        String contaContabil = "";
        if ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) {
            if (!StringUtils.isEmpty(campoCalculado.NATCTA) && !"0".equals(campoCalculado.NATCTA))
                contaContabil = campoCalculado.NATCTA;
            else
                contaContabil = campoCalculado.NATCTA2;
        } else {
            try {
                if (!StringUtils.isEmpty(rs.getString("NATCTA")) && !"0".equals(rs.getString("NATCTA")))
                    contaContabil = rs.getString("NATCTA");
                else
                    contaContabil = rs.getString("NATCTA2");
            } catch (SQLException ignored) {
            }
        }
        return "0".equals(contaContabil) ? "" : contaContabil;
    }

    /**
     * Maps an account source code to its user-facing label; unknown codes give "".
     */
    private String ajustaMensagem(String conta) throws Exception {
        String message = "";
        if ("PARC1".equals(conta))
            message = "Conta 1 do Parceiro";
        else if ("PARC2".equals(conta))
            message = "Conta 2 do Parceiro";
        else if ("PARC3".equals(conta))
            message = "Conta 3 do Parceiro";
        else if ("PARC4".equals(conta))
            message = "Conta 4 do Parceiro";
        else if ("EMP1".equals(conta))
            message = "Conta 1 da Empresa";
        else if ("EMP2".equals(conta))
            message = "Conta 2 da Empresa";
        else if ("EMP3".equals(conta))
            message = "Conta 3 da Empresa";
        else if ("PROJ".equals(conta))
            message = "Conta 1 do Projeto";
        else if ("PROJ2".equals(conta))
            message = "Conta 2 do Projeto";
        else if ("NAT".equals(conta))
            message = "Conta 1 da Natureza";
        else if ("NAT2".equals(conta))
            message = "Conta 2 da Natureza";
        else if ("RAT".equals(conta))
            message = "Conta do Rateio";
        else if ("CTABCO".equals(conta) || "CPCTABCO".equals(conta))
            message = "Conta da Conta Bancária";
        else if ("TPV1".equals(conta))
            message = "Conta 1 do Tipo de Negociação";
        else if ("TPV2".equals(conta))
            message = "Conta 2 do Tipo de Negociação";
        else if ("CFO".equals(conta))
            message = "CFOP dos itens";
        else if ("PROD".equals(conta))
            message = "Conta 1 do Produto";
        else if ("PRO2".equals(conta))
            message = "Conta 2 do Produto";
        else if ("PRO3".equals(conta))
            message = "Conta 3 do Produto";
        else if ("PRO4".equals(conta))
            message = "Conta 4 do Produto";
        else if ("NATXEMP".equals(conta))
            message = "Natureza por Empresa";
        else if ("NATXCR".equals(conta))
            message = "Natureza por Centro Resultado";
        else if ("NATXPROJ".equals(conta))
            message = "Natureza por Projeto";
        else if ("TITCTA".equals(conta))
            message = "Conta 1 do Tipo de Título";
        else if ("TIT2CTA".equals(conta))
            message = "Conta 2 do Tipo de Título";
        else if ("TIT3CTA".equals(conta))
            message = "Conta 3 do Tipo de Título";
        else if ("PARCTR1".equals(conta))
            message = "Conta 1  da Transportadora";
        else if ("PARCTR2".equals(conta))
            message = "Conta 2  da Transportadora";
        else if ("PARCTR3".equals(conta))
            message = "Conta 3  da Transportadora";
        else if ("PARCTR4".equals(conta))
            message = "Conta 4  da Transportadora";
        return message;
    }

    private class DadosConta {
        String codConta = "";
        String msgErro = "";
    }

    private class ContaProduto {
        String codConta = "";
        BigDecimal codProduto = null;
    }

    /**
     * Runs only for scheduled executions with retention mode 1 or 2. Mode 1 keeps only rows
     * stamped with this run's startTime. Mode 2 deletes rows older than startTime minus
     * QtdDiasManterHistorico days, e.g. 30 days before startTime.
     */
    private void removerHistorico() throws Exception {
        if (configCTBZ.getNuAgendamento() != null && (configCTBZ.getPermanenciaHistContabilizacao() == 1 || configCTBZ.getPermanenciaHistContabilizacao() == 2)) {
            String where = "";
            Timestamp dtParametro = null;
            if (configCTBZ.getPermanenciaHistContabilizacao() == 1) {
                where = "this.NUAGENDCTZ = ? AND this.TIPO = ? AND this.DHCTZ != ?";
                dtParametro = startTime;
            } else {
                where = "this.NUAGENDCTZ = ? AND this.TIPO = ? AND this.DHCTZ < ?";
                // The day count is negated so that TimeUtils.add moves the cutoff back in time.
                dtParametro = new Timestamp(TimeUtils.add(startTime.getTime(), configCTBZ.getQtdDiasManterHistorico().negate().intValue(), Calendar.DATE));
            }
            // Both history and error entities are pruned with the same criteria.
            removerHistoricoPelaEntidade(where, dtParametro, "HistoricoContabilizacao");
            removerHistoricoPelaEntidade(where, dtParametro, "ErroContabilizacao");
        }
    }

    private void removerHistoricoPelaEntidade(String where, Timestamp dtParametro, String entidade) throws Exception {
        FinderWrapper finderForRemove = new FinderWrapper(entidade, where);
        // Argument order must match the placeholders in where: agendamento, TIPO "CTZ", then the
        // date.
        finderForRemove.setFinderArguments(new Object[]{configCTBZ.getNuAgendamento(), "CTZ", dtParametro});
        dwfEntityFacade.removeByCriteria(finderForRemove);
    }

    public void procCtbCredPisCofinsAtivImob(final DadosCtbzPisCofinsImob dadosCtbzPisCofinsImob) throws Exception {
        JapeSession.SessionHandle hnd = null;
        LockInfo lkInfo = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
                    dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                    // The session must be open before inicializaQueryCtbPisCofinsImob builds its
                    // statements on this wrapper.
                    jdbcWrapper.openSession();
                    inicializaQueryCtbPisCofinsImob();
                    // dtInicio and dtFinal bound the whole calendar month of dtMovimento; all
                    // queries below use this range.
                    Timestamp dtInicio = TimeUtils.getInicioPeriodo(dadosCtbzPisCofinsImob.getDtMovimento(), TimeUtils.TipoPeriodo.MES);
                    Timestamp dtFinal = TimeUtils.getFinalPeriodo(dadosCtbzPisCofinsImob.getDtMovimento(), TimeUtils.TipoPeriodo.MES);
                    // Only one lote is allowed per movement company and month. The lookup key is
                    // the first day of the month, not the raw date.
                    BigDecimal numLoteExistente = getNumLoteCtbCredPisCofinsAtivImob(dadosCtbzPisCofinsImob.getCodEmpMovimento(), dtInicio);
                    if (numLoteExistente != null) {
                        throw new Exception("Já existe um lote para contabilização dos créditos de PIS\\COFINS para esta 'Empresa Movimento' e 'Referência'.\nNúmero do lote: " + numLoteExistente.toString());
                    }
                    BigDecimal codUsu = authInfo.getUserID();
                    // The SQL text is captured before resetSqlBuf so the buffer can be rebuilt as
                    // either variant. It must run before the reset, or the text is lost.
                    String sqlQueryMovCredPisCofinsImob = queryMovCredPisCofinsImob.getSqlBuf().toString();
                    queryTCBDEP.setNamedParameter("CODEMP", dadosCtbzPisCofinsImob.getCodEmpMovimento());
                    // ANO is the four-digit year of the reference month.
                    queryTCBDEP.setNamedParameter("ANO", yyyy.format(dtInicio));
                    ResultSet rsTCBDEP = null;
                    boolean temMetDepreciacaoLei116382007 = false;
                    try {
                        rsTCBDEP = queryTCBDEP.executeQuery();
                        // Only the first TCBDEP row is read. When its METODO is "A", movements
                        // come from TCIMOVAJ instead of TCIMOV, so the flag changes the data
                        // source, not just a filter.
                        temMetDepreciacaoLei116382007 = rsTCBDEP.next() && "A".equals(rsTCBDEP.getString("METODO"));
                        queryMovCredPisCofinsImob.resetSqlBuf();
                        if (temMetDepreciacaoLei116382007) {
                            // This is a plain text replacement. It only takes effect if
                            // queMovCredPisCofins.sql contains exactly "TCIMOV MOV"; renaming the
                            // alias there silently keeps TCIMOV.
                            queryMovCredPisCofinsImob.appendSql(StringUtils.replaceString(sqlQueryMovCredPisCofinsImob, "TCIMOV MOV", "TCIMOVAJ MOV"));
                        } else {
                            queryMovCredPisCofinsImob.appendSql(sqlQueryMovCredPisCofinsImob);
                        }
                    } finally {
                        rsTCBDEP.close();
                    }
                    // Validation uses the same depreciation-method flag as the movement query, so
                    // both read the same source table.
                    validaBensSemConta(temMetDepreciacaoLei116382007, dadosCtbzPisCofinsImob.getCodEmpMovimento(), dtInicio, dtFinal);
                    // Exactly one of the COMCR/SEMCR variants survives, chosen by whether cost
                    // centre grouping is requested.
                    if (dadosCtbzPisCofinsImob.isUsarCR()) {
                        queryMovCredPisCofinsImob.removeSQLComment("COMCR");
                        queryMovCredPisCofinsImob.removeSQLBlock("SEMCR");
                    } else {
                        queryMovCredPisCofinsImob.removeSQLComment("SEMCR");
                        queryMovCredPisCofinsImob.removeSQLBlock("COMCR");
                    }
                    queryMovCredPisCofinsImob.setNamedParameter("CODEMP", dadosCtbzPisCofinsImob.getCodEmpMovimento());
                    queryMovCredPisCofinsImob.setNamedParameter("DATINI", dtInicio);
                    queryMovCredPisCofinsImob.setNamedParameter("DATFIM", dtFinal);
                    ResultSet rsMov = queryMovCredPisCofinsImob.executeQuery();
                    try {
                        // This call positions the cursor on the first row.
                        // lancaMovCredPisCofinsImob relies on that and uses do/while; an extra
                        // next() there would skip a movement.
                        if (!rsMov.next()) {
                            throw new Exception("Não foram encontrados movimentos para contabilização do crédito PIS\\COFINS do ativo imobilizado.");
                        }
                        DadosLoteCtbCredPisCofinsImob dadosLote = new DadosLoteCtbCredPisCofinsImob();
                        // The lote belongs to the accounting company, while every query filters by
                        // the movement company.
                        dadosLote.codEmp = dadosCtbzPisCofinsImob.getCodEmpContabilidade();
                        dadosLote.codUsu = codUsu;
                        dadosLote.numLote = dadosCtbzPisCofinsImob.getNumLote();
                        dadosLote.referencia = dadosCtbzPisCofinsImob.getDtMovimento();
                        // The lote is created before any entry is saved, and it is updated with
                        // totals at the end.
                        criaLoteCredPisCofinsImob(dadosCtbzPisCofinsImob, codUsu);
                        lancaMovCredPisCofinsImob(rsMov, dadosLote);
                    } finally {
                        rsMov.close();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure inside the transaction, including the validation messages above, is
            // rethrown through MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        } finally {
            // Cleanup order: lock first, then the JDBC session, then the Jape session that owned
            // the transaction.
            releaseLock(lkInfo);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Every query and statement binds to the current jdbcWrapper, so this must run after
     * openSession, once per execution.
     */
    private void inicializaQueryCtbPisCofinsImob() throws Exception {
        String queryInsertTCBLAN = getResource("br/com/meldaria/ctbz/model/resources/queInsTCBLAN.sql", false, false);
        // The insert is written against SWTMP_TCBLAN; here it is redirected to TCBLAN, and the "#"
        // markers are stripped.
        queryInsertTCBLAN = queryInsertTCBLAN.replace("SWTMP_TCBLAN", "TCBLAN").replace("#", "");

        queryTCBDEP = new NativeSql(jdbcWrapper);
        queryTCBDEP.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queTCBDEP.sql", false, false));

        queryMovCredPisCofinsImob = new NativeSql(jdbcWrapper);
        queryMovCredPisCofinsImob.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queMovCredPisCofins.sql", false, false));

        queryBensSemConta = new NativeSql(jdbcWrapper);
        queryBensSemConta.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queBensSemContas.sql", false, false));

        queryTCBPCI = new NativeSql(jdbcWrapper);
        queryTCBPCI.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queTCBPCI.sql", false, false));

        pstmINSERT_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(queryInsertTCBLAN);

        pstmINSERT_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queINSTCBLOT.sql", false, false));
        pstmINSERT_TCBPCI = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queINSTCBPCI.sql", false, false));
        pstmUPDATE_LOTE = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queUPDTCBLOT.sql", false, false));
    }

    /**
     * Precondition: rsMov already points at a valid row. Each row with VLRDEP > 0 yields a PIS
     * pair and a COFINS pair, each a debit (seq 1, "D") and a credit (seq 2, "R") sharing one
     * numLanc, with swapped counterpart accounts. For example, VLRDEP 1000.00 with ALIQPIS 1.65
     * and ALIQCOFINS 7.60 gives 16.50 and 76.00, four rows, numLanc +2 and total +92.50.
     */
    private void lancaMovCredPisCofinsImob(ResultSet rsMov, DadosLoteCtbCredPisCofinsImob dadosLote) throws Exception {
        int numLanc = 0;
        BigDecimal vlrTotalLote = BigDecimal.ZERO;
        do {
            if (BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("VLRDEP")).compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal vlrPIS = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("VLRDEP")).multiply(BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("ALIQPIS")).divide(BigDecimalUtil.CEM_VALUE)), 2);
                BigDecimal vlrCOFINS = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("VLRDEP")).multiply(BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("ALIQCOFINS")).divide(BigDecimalUtil.CEM_VALUE)), 2);
                // Each tax is added once, not once per side, so the lote total is the debit sum.
                vlrTotalLote = vlrTotalLote.add(vlrPIS).add(vlrCOFINS);
                // A zero tax value writes no pair and does not consume a numLanc, so entry numbers
                // stay contiguous. A null rate counts as zero here.
                if (vlrPIS.compareTo(BigDecimal.ZERO) != 0) {
                    numLanc++;
                    LancCredPisConfinsImob lancPisDeb = new LancCredPisConfinsImob();
                    lancPisDeb.codCenCus = BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("CODCENCUS"));
                    lancPisDeb.codContraPartida = rsMov.getBigDecimal("CTACTB_CRED_PIS");
                    lancPisDeb.codCtaCtb = rsMov.getBigDecimal("CTACTB_DEB_PIS");
                    lancPisDeb.codHistCtb = rsMov.getBigDecimal("CODHIST_DEB_PIS");
                    lancPisDeb.dtMovimento = rsMov.getTimestamp("DTMOVTO");
                    lancPisDeb.numLanc = BigDecimal.valueOf(numLanc);
                    lancPisDeb.sequencia = BigDecimal.valueOf(1);
                    lancPisDeb.tipLanc = "D";
                    lancPisDeb.vlrLanc = vlrPIS;
                    salvarLancCredPisCofinsImob(lancPisDeb, dadosLote);
                    LancCredPisConfinsImob lancPisCred = new LancCredPisConfinsImob();
                    lancPisCred.codCenCus = BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("CODCENCUS"));
                    lancPisCred.codContraPartida = rsMov.getBigDecimal("CTACTB_DEB_PIS");
                    lancPisCred.codCtaCtb = rsMov.getBigDecimal("CTACTB_CRED_PIS");
                    lancPisCred.codHistCtb = rsMov.getBigDecimal("CODHIST_CRED_PIS");
                    lancPisCred.dtMovimento = rsMov.getTimestamp("DTMOVTO");
                    lancPisCred.numLanc = BigDecimal.valueOf(numLanc);
                    lancPisCred.sequencia = BigDecimal.valueOf(2);
                    lancPisCred.tipLanc = "R";
                    lancPisCred.vlrLanc = vlrPIS;
                    salvarLancCredPisCofinsImob(lancPisCred, dadosLote);
                }
                if (vlrCOFINS.compareTo(BigDecimal.ZERO) != 0) {
                    numLanc++;
                    LancCredPisConfinsImob lanCofinsDeb = new LancCredPisConfinsImob();
                    lanCofinsDeb.codCenCus = BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("CODCENCUS"));
                    lanCofinsDeb.codContraPartida = rsMov.getBigDecimal("CTACTB_CRED_COFINS");
                    lanCofinsDeb.codCtaCtb = rsMov.getBigDecimal("CTACTB_DEB_COFINS");
                    lanCofinsDeb.codHistCtb = rsMov.getBigDecimal("CODHIST_DEB_COFINS");
                    lanCofinsDeb.dtMovimento = rsMov.getTimestamp("DTMOVTO");
                    lanCofinsDeb.numLanc = BigDecimal.valueOf(numLanc);
                    lanCofinsDeb.sequencia = BigDecimal.valueOf(1);
                    lanCofinsDeb.tipLanc = "D";
                    lanCofinsDeb.vlrLanc = vlrCOFINS;
                    salvarLancCredPisCofinsImob(lanCofinsDeb, dadosLote);
                    LancCredPisConfinsImob lancCofinsCred = new LancCredPisConfinsImob();
                    lancCofinsCred.codCenCus = BigDecimalUtil.getValueOrZero(rsMov.getBigDecimal("CODCENCUS"));
                    lancCofinsCred.codContraPartida = rsMov.getBigDecimal("CTACTB_DEB_COFINS");
                    lancCofinsCred.codCtaCtb = rsMov.getBigDecimal("CTACTB_CRED_COFINS");
                    lancCofinsCred.codHistCtb = rsMov.getBigDecimal("CODHIST_CRED_COFINS");
                    lancCofinsCred.dtMovimento = rsMov.getTimestamp("DTMOVTO");
                    lancCofinsCred.numLanc = BigDecimal.valueOf(numLanc);
                    lancCofinsCred.sequencia = BigDecimal.valueOf(2);
                    lancCofinsCred.tipLanc = "R";
                    lancCofinsCred.vlrLanc = vlrCOFINS;
                    salvarLancCredPisCofinsImob(lancCofinsCred, dadosLote);
                }

            }
        } while (rsMov.next());
        // The lote header gets its total and entry count only after every entry is written.
        // numLanc counts pairs, not rows.
        atualizaLoteCredPisCofinsImob(dadosLote.codEmp, dadosLote.numLote, dadosLote.referencia, vlrTotalLote, numLanc);
    }
}
