package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ContabilizacaoHelper {
    private class Lancamento {
        private Timestamp dtNeg;
        private BigDecimal numlanc;
        private String descricao;
        private String origem;
        private double vlrlanc;
        private int codParc;
        private int codtipoper;
        private int nunico;
        private BigDecimal seqCtb;
        private boolean contabilizado;
        private String tipoLanc;
    }

    private static class TableColumn {
        String nome;
        int type;
        int size;
        int decDigits;
        String defValue;
    }

    private CampoCalculado campoCalculado;
    private ConfiguracaoCtbz configCTBZ;
    private DadosLanc dadosLanc;
    private DadosSistema dadosSistema;
    private Element naoContsElement = new Element("naoContabilizados");
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private MonitorCTBZ.JobInfo infoAgendamento;
    private Map formulas;
    private Map mapLoteAberto;
    private Map naturezasPorEmpresa;
    private ParametrosSistema paramSistema;
    private PreparedStatement pstmQUERY_LOTE;
    private PreparedStatement pstmUPDATE_LOTE;
    private int totalLctosNaoContab = 0;

    private class LoteAberto {
        private BigDecimal codEmp;
        private BigDecimal nroLote;
        private Timestamp dataReferencia;
        private double totLote = 0.0d;
        private double totLoteOriginal = 0.0d;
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

    private class ResumoPorLote {
        private java.sql.Date referencia;
        private BigDecimal codEmp;
        private BigDecimal numLote;
        private BigDecimal lancIni;
        private BigDecimal lancFin;
        private BigDecimal totalDebito;
        public BigDecimal qtdLanc;
    }

    /**
     * Rewrites join and concatenation syntax for the target database. For Oracle every "+" becomes
     * "||", and a "*=" outer join becomes "=" with a single " (+)" appended to the end of the
     * whole text, so the outer-join comparison must be the last thing in the query. Otherwise "||"
     * becomes "+", and "(+) =" becomes "*=".
     */
    private static String arrumaLeftJoin(final String sqlQuery, final boolean isOracle) {
        final StringBuffer bufQuery = new StringBuffer(sqlQuery.trim());
        if (isOracle) {
            StringUtils.replaceString("+", "||", bufQuery, true);
            if (bufQuery.toString().indexOf("*=") > -1) {
                StringUtils.replaceString("*=", "=", bufQuery.append(" (+)"), true);
            }
        } else {
            StringUtils.replaceString("||", "+", bufQuery, true);
            StringUtils.replaceString("(+) =", "*=", bufQuery, true);
            // A trailing " (+)" left over turns every "=" in the query into "*=", so this form
            // only suits a query with one comparison.
            if (bufQuery.toString().indexOf(" (+)") > -1) {
                StringUtils.replaceString("=", "*=", bufQuery, true);
                StringUtils.replaceString(" (+)", "", bufQuery, true);
            }
        }
        return bufQuery.toString();
    }

    /**
     * Returns the account mapped to the nature for dadosLanc.natEmp when that parameter is on. It
     * falls back to conta (null becomes "") when the mapping is missing or its CODCTACTB is 0.
     */
    private String AbrirNatEmp(final int codNat, final String conta) throws Exception {
        String result = "";
        DynamicVO natEmpContabilVO;
        int codCtaCtb = 0;
        if (paramSistema.booNatEmp) {
            try {
                // The cache holds only found rows, so a missing mapping is looked up again every
                // time.
                String cachedKey = codNat + ":" + dadosLanc.natEmp;
                natEmpContabilVO = (DynamicVO) naturezasPorEmpresa.get(cachedKey);
                if (natEmpContabilVO == null) {
                    natEmpContabilVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RelacaoEmpNatCtaContabil", new Object[]{new BigDecimal(codNat), dadosLanc.natEmp});
                    naturezasPorEmpresa.put(cachedKey, natEmpContabilVO);
                }
                codCtaCtb = natEmpContabilVO.asInt("CODCTACTB");
                if (codCtaCtb != 0) {
                    result = String.valueOf(codCtaCtb);
                } else {
                    result = StringUtils.getNullAsEmpty(conta);
                }
            } catch (final FinderException ignored) {
                result = StringUtils.getNullAsEmpty(conta);
            }
        } else {
            result = StringUtils.getNullAsEmpty(conta);
        }
        return result;
    }

    private void addCamposAdicionais(final StringBuffer query, final Map tabela) throws Exception {
        this.addCamposAdicionais(query, tabela, true);
    }

    private void addCamposAdicionais(final StringBuffer query, final Map tabela, boolean prefixFieldsWithAlias) throws Exception {
        StringUtils.replaceString("${campos.adicionais}", DataDictionaryUtils.adicionaCamposAdicionais(tabela, prefixFieldsWithAlias), query, true);
    }

    private void analisaFormulaZERO() throws Exception {
        if (!dadosLanc.lctosFormulaZERO.isEmpty()) {
            // If every processed formula gave zero, one error is recorded for the movement instead
            // of one per entry.
            if (dadosLanc.lctosFormulaZERO.size() == dadosLanc.qtdFormulasProcessadas) {
                Lancamento lancamento = (Lancamento) dadosLanc.lctosFormulaZERO.iterator().next();
                lancamento.descricao = "Todas as fórmulas resultaram em ZERO";
                gravaErroCtbz(lancamento);
            } else if (!dadosLanc.todosContabilizados) {
                Iterator ite = dadosLanc.lctosFormulaZERO.iterator();
                while (ite.hasNext()) {
                    Lancamento lancamentos = (Lancamento) ite.next();
                    lancamentos.descricao = "Resultado da fórmula igual a zero. Lcto não contabilizado";
                    gravaErroCtbz(lancamentos);
                }
            }
        }
        dadosLanc.lctosFormulaZERO.clear();
    }

    private void registraNAOContabilizado() {
        if (infoAgendamento != null) {
            infoAgendamento.addQtdeNaoContabilizados(1);
        }
    }

    private void registraContabilizado() {
        if (infoAgendamento != null) {
            infoAgendamento.addQtdeContabilizados(1);
        }
    }

    /**
     * Closes one movement. If any entry failed, all its entries are logged, those already written
     * are deleted, and the lot counters are rolled back, so the movement is posted whole or not at
     * all.
     */
    private void analisaMovNaoContabilizado() throws Exception {
        analisaFormulaZERO();
        if (!dadosLanc.todosContabilizados) {
            registraNAOContabilizado();
            if (!dadosLanc.mapLancamentos.isEmpty()) {
                DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");
                Iterator ite = dadosLanc.mapLancamentos.iterator();
                while (ite.hasNext()) {
                    Lancamento lancamentos = (Lancamento) ite.next();
                    gravaErroCtbz(lancamentos);
                    // Only entries already written to the lot need deleting.
                    if (lancamentos.contabilizado) {
                        queDelLan(dadosSistema.empresa, dadosSistema.nrolote, lancamentos.numlanc, dadosSistema.dataReferencia);
                    }
                    // The XML detail is kept only for runs without a schedule.
                    if (configCTBZ.getNuAgendamento() == null) {
                        // The check comes before the increment, so up to 101 elements are kept
                        // (counts 0 to 100). The counter still counts every failure.
                        if (totalLctosNaoContab <= 100) {
                            Element naoContElement = new Element("naoContabilizado");
                            XMLUtils.addContentElement(naoContElement, "numunico", String.valueOf(lancamentos.nunico));
                            XMLUtils.addContentElement(naoContElement, "datnegociacao", lancamentos.dtNeg == null ? "" : ddmmyyyyyFormat.format(lancamentos.dtNeg));
                            XMLUtils.addContentElement(naoContElement, "codparc", String.valueOf(lancamentos.codParc));
                            XMLUtils.addContentElement(naoContElement, "descricao", lancamentos.descricao);
                            naoContsElement.addContent(naoContElement);
                        }
                        totalLctosNaoContab +=1;
                    }
                }
                // Restores the lot number and total saved before this movement, so the deleted
                // entries leave no gap.
                dadosSistema.curNumLanc = dadosSistema.ultNumLanc;
                dadosSistema.totalLote = dadosSistema.ultTotalLote;
                atualizaCacheLotes(dadosSistema.curNumLanc, dadosSistema.totalLote);
            }
        } else if (dadosLanc.temTCBLAN) {
            registraContabilizado();
        }else {
            registraNAOContabilizado();
        }
        dadosLanc.mapLancamentos.clear();
        dadosLanc.todosContabilizados = true;
        dadosLanc.temTCBLAN = false;
    }

    /**
     * The key is company, lot and reference date. The first call stores these values as the
     * originals too, and later calls change only the current ones.
     */
    private void atualizaCacheLotes(final int qtdeLanc, final double totLote) {
        String cachedKey = dadosSistema.empresa + ":" + dadosSistema.nrolote + ":" + dadosSistema.dataReferencia;
        LoteAberto loteAberto = (LoteAberto) mapLoteAberto.get(cachedKey);
        if (loteAberto == null) {
            mapLoteAberto.put(cachedKey, new LoteAberto(dadosSistema.empresa, dadosSistema.nrolote, dadosSistema.dataReferencia, qtdeLanc, totLote));
        } else {
            loteAberto.totLote = totLote;
            loteAberto.ultLanc = qtdeLanc;
        }
    }

    /**
     * Writes the cached totals back. A lot not returned by pstmQUERY_LOTE is skipped without
     * error. Both statements stay open for reuse.
     */
    private void atualizaLote() throws Exception {
        LoteAberto totaisLote;
        Iterator ite = mapLoteAberto.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            totaisLote = (LoteAberto) entry.getValue();

            pstmQUERY_LOTE.setBigDecimal(1, totaisLote.codEmp);
            pstmQUERY_LOTE.setBigDecimal(2, totaisLote.nroLote);
            pstmQUERY_LOTE.setDate(3, new java.sql.Date(totaisLote.dataReferencia.getTime()));

            ResultSet rsLOTE = null;
            try {
                rsLOTE = pstmQUERY_LOTE.executeQuery();
                if (rsLOTE.next()) {
                    pstmUPDATE_LOTE.setDouble(1, totaisLote.totLote);
                    // The entry count is sent as a BigDecimal rounded to scale 2.
                    pstmUPDATE_LOTE.setBigDecimal(2, BigDecimalUtil.getRounded(totaisLote.ultLanc, 2));
                    pstmUPDATE_LOTE.setBigDecimal(3, totaisLote.codEmp);
                    pstmUPDATE_LOTE.setBigDecimal(4, totaisLote.nroLote);
                    pstmUPDATE_LOTE.setDate(5, new java.sql.Date(totaisLote.dataReferencia.getTime()));
                    pstmUPDATE_LOTE.executeUpdate();
                }
            } finally {
                JdbcUtils.closeResultSet(rsLOTE);
            }
        }
    }

    /**
     * Reads per-lot entry ranges from the temporary tables. The LinkedHashMap keeps query order,
     * and a repeated key replaces the value but keeps its first position.
     */
    private Map montaResumoLotes() throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            jdbcWrapper.getConnection();
            sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "queAtualSalCTBZ.sql");
            // Temporary table names must be substituted before the query runs.
            substituiNomeTabelasTemporarias(sql.getSqlBuf());
            rset = sql.executeQuery();
            final Map result = new LinkedHashMap();
            while (rset.next()) {
                final ResumoPorLote rl = new ResumoPorLote();
                rl.codEmp = rset.getBigDecimal("CODEMP");
                rl.referencia = rset.getDate("REFERENCIA");
                rl.numLote = rset.getBigDecimal("NUMLOTE");
                rl.lancIni = rset.getBigDecimal("LANC_INI");
                rl.lancFin = rset.getBigDecimal("LANC_FIN");
                rl.totalDebito = rset.getBigDecimal("TOTAL_DEBITO");
                rl.qtdLanc = rset.getBigDecimal("QTD_LANC");
                // CODEMP, NUMLOTE and REFERENCIA must be non-null to build the key.
                result.put(montaChaveLote(rl.codEmp.intValue(), rl.numLote.intValue(), rl.referencia), rl);
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Calls the procedure once per lot, in map order, reusing one statement. BigDecimal values are
     * narrowed with intValue. The connection belongs to jdbc and is not closed here.
     */
    private void atualizaSaldos(final JdbcWrapper jdbc, final Map resumoLotes) throws Exception {
        CallableStatement cstmt = null;
        try {
            Connection c = jdbc.getConnection();
            cstmt = c.prepareCall("{call STP_ATUALIZA_SALDO_LOTE(?,?,?,?,?)}");
            Iterator ite = resumoLotes.values().iterator();
            while (ite.hasNext()) {
                final ResumoPorLote rl = (ResumoPorLote) ite.next();
                cstmt.setInt(1, rl.codEmp.intValue());
                cstmt.setDate(2, rl.referencia);
                cstmt.setInt(3, rl.numLote.intValue());
                cstmt.setInt(4, rl.lancIni.intValue());
                cstmt.setInt(5, rl.lancFin.intValue());
                cstmt.execute();

            }
        } finally {
            if (cstmt != null) {
                cstmt.close();
            }
        }
    }

    private Map buildCampoCalculadoFromMap() {
        final Map mapCampoCalculado = new HashMap();
        // Null or empty becomes 0. Any other non-numeric text throws NumberFormatException.
        mapCampoCalculado.put("NATCTA", StringUtils.getEmptyAsNull(campoCalculado.NATCTA) == null ? 0 : Integer.parseInt(campoCalculado.NATCTA));
        mapCampoCalculado.put("NATCTA2", StringUtils.getEmptyAsNull(campoCalculado.NATCTA2) == null ? 0 : Integer.parseInt(campoCalculado.NATCTA2));
        mapCampoCalculado.put("CODHISTNAT", campoCalculado.CODHISTNAT);
        mapCampoCalculado.put("CODHISTNAT2", campoCalculado.CODHISTNAT2);
        mapCampoCalculado.put("CODNAT", campoCalculado.CODNAT);
        mapCampoCalculado.put("DIFICMS", campoCalculado.DIFICMS);
        mapCampoCalculado.put("TOTPRODUTO", campoCalculado.TOTPRODUTO);
        mapCampoCalculado.put("TOTSERVICO", campoCalculado.TOTSERVICO);
        return mapCampoCalculado;
    }

    private Map buildTableColumns(final DatabaseMetaData dbmd, final String userName, final String tableName, final String columnNamePattern) throws Exception {
        ResultSet rsetCols = null;
        try {
            // A null or empty pattern passes null, which matches every column.
            if (StringUtils.getEmptyAsNull(columnNamePattern) != null) {
                rsetCols = dbmd.getColumns(null, userName, tableName, columnNamePattern);
            } else {
                rsetCols = dbmd.getColumns(null, userName, tableName, null);
            }
            final Map result = new HashMap();
            while (rsetCols.next()) {
                final TableColumn col = new TableColumn();
                col.nome = rsetCols.getString("COLUMN_NAME");
                col.type = rsetCols.getInt("DATA_TYPE");
                col.size = rsetCols.getInt("COLUMN_SIZE");
                col.decDigits = rsetCols.getInt("DECIMAL_DIGITS");

                final boolean isColTypeNumeric = colTypeNumeric(rsetCols.getInt("DATA_TYPE"));
                // Defaults are kept only for numeric columns, with every non-digit removed. For
                // example, "((0))" becomes "0", "-1.5" becomes "15", and a default with no digits
                // becomes null.
                if (isColTypeNumeric) {
                    col.defValue = StringUtils.getEmptyAsNull(rsetCols.getString("COLUMN_DEF"));
                    if (col.defValue != null) {
                        col.defValue = StringUtils.getEmptyAsNull(col.defValue.replaceAll("[^0-9]", ""));
                    }
                }
                result.put(col.nome, col);
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rsetCols);
        }
    }

    /**
     * Formulas are cached per CODTIPOPER:SEQUENCIA for the life of this helper. A null formula is
     * cached as "". Uppercasing also affects literals inside the formula.
     */
    private String buscarFormula(final DynamicVO ctbVO) throws Exception {
        final String cachedKey = ctbVO.asInt("CODTIPOPER") + ":" + ctbVO.asInt("SEQUENCIA");
        String formula = (String) formulas.get(cachedKey);
        if (formula == null) {
            formula = ctbVO.asString("FORMULA");
            if (formula == null) {
                formula = "";
            }
            formula = formula.toUpperCase().trim();
            final StringBuffer strForm = new StringBuffer(formula);

            StringUtils.replaceString("FORMULA.", "", strForm, true);
            // This runs first, so "QUETGFCUSITE" is already "TGFCUSITE" by the next line.
            StringUtils.replaceString("QUETGFCUS", "TGFCUS", strForm, true);
            StringUtils.replaceString("QUETGFCUSITE", "TGFCUSITE", strForm, true);


            formula = strForm.toString();
            formulas.put(cachedKey, formula);
        }
        return formula;
    }
}
