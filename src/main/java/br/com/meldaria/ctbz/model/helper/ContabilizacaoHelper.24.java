package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.CachedResultPreparedStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ResultSetWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class ContabilizacaoHelper {

    private CachedResultPreparedStatement pstmQUERY_TGFITEPRO;
    private CachedResultPreparedStatement pstmQUERY_TGFITE;
    private CampoCalculado campoCalculado;
    private EntityFacade dwfEntityFacade;
    /**
     * Holds DynamicVO rows keyed by "codNat:codProj"; only lookups that found a row are stored.
     */
    private Map naturezasPorProjeto;
    /**
     * Values are either one LancTCBINT or a Collection of them, keyed by BigDecimal numLanc.
     */
    private Map cacheTCBINTSintetiza;
    private PreparedStatement pstmQUERY_LOADTCBINT;
    private int paramMaxBatchSizePstm;
    /**
     * Counts rows added to each batch since its last flush, keyed by statement name.
     */
    private Map<String, Integer> batchCountPstm;

    private class CampoCalculado {
        private String NATCTA = "";
        private String NATCTA2 = "";
        private double DIFICMS = 0.0;
        private double TOTPRODUTO = 0.0;
        private double TOTSERVICO = 0.0;
        private int CODHISTNAT = 0;
        private int CODHISTNAT2 = 0;
        private int CODNAT = 0;
    }

    private class ContaProduto {
        String codConta = "";
        BigDecimal codProduto = null;
    }

    private class DadosSistema {
        private BigDecimal empresa;
        private BigDecimal nrolote;
        private String codCon = "";
        private String strCC = "";
        private String strCD = "";
        private String strCE = "";
        private String strCP = "";
        private String strCR = "";
        private String strCT = "";
        private String strDB = "";
        private String strDE = "";
        private String strDI = "";
        private String strDM = "";
        private String strDN = "";
        private String strDV = "";
        private String strFormula = "";
        private String strHH = "";
        private String strNA = "";
        private String strNC = "";
        private String strND = "";
        private String strNE = "";
        private String strNF = "";
        private String strNO = "";
        private String strNP = "";
        private String strNS = "";
        private String strNT = "";
        private String strOB = "";
        private String strPR = "";
        private String strRP = "";
        private String strRS = "";
        private String strDD = "";
        private String strED = "";
        private String tipLanc = "";
        private Timestamp dataReferencia = null;
        private boolean booTemEmpresa = true;
        private boolean executouBaixa = false;
        private boolean executouFinanceiro = false;
        private boolean executouLivro = false;
        private boolean executouMovBancario = false;
        private boolean executouNota = false;
        private boolean executouReducaoZ = false;
        private boolean executouRenegociacao = false;
        private boolean executouJuroMulta = false;
        private boolean executouJuroAVP = false;
        private double totalLote = 0.0;
        private double vlrLanc = 0.0;
        private double curCredito = 0.0;
        private double curDebito = 0.0;
        private int curNumLanc = 0;
        private int ultNumLanc = 0;
        private double ultTotalLote = 0.0;
        private int iniNumLanc = 0; // NUMERO LANCAMENTO QUANDO A APLICAÇÃO INICIOU
        private int intVezes = 0;
        private int totNaoContabilizados = 0;
        private boolean lancPorRateio_AD_VALOR = false;
        private int seqTCBERR = 0;
        private Set<BigDecimal> naoContabilizadosTopSemCfg;
        private int qtdNaoContabilizadosTopSemCfg;
        /**
         * CONTADORES PARA OS CAMPOS CALCULADOS...
         */
        private int curNumSeq = 0;
        private int ultNumDoc = 0;

    }

    private class LancContab {
        private BigDecimal codCenCus;
        private BigDecimal codConPar;
        private BigDecimal codCtaCtb;
        private BigDecimal empresa;
        private BigDecimal nroLote;
        private BigDecimal numDoc;
        private BigDecimal numLanc;
        private Date datMov;
        private String complHist;
        private String tipLanc;
        private Timestamp dataReferencia;
        private double vlrlanc;
    }

    private class Lancamento {
        private BigDecimal numlanc;
        private BigDecimal seqCtb;
        private String descricao;
        private String origem;
        private String tipoLanc;
        private Timestamp dtNeg;
        private boolean contabilizado;
        private double vlrlanc;
        private int codParc;
        private int codtipoper;
        private int nunico;
    }

    private class ParametrosSistema {
        private boolean booCustoControle = false;
        private boolean booCustoEmp = false;
        private boolean booCustoLoc = false;
        private boolean booMBCDobrada = false;
        private boolean booNatCab = false;
        private boolean booNatEmp = false;
        private boolean booValidarConta = false;
        private boolean booNatCRCta = false;
        private boolean booNatProj = false;
        private int intTOPCtbzLF = 0;
        private int intTOPCtbzReneg = 0;
        private int intTemRazaoParc = 0;

        /**
         * A flag is true only when LOGICO is exactly "S"; any other value, including null, gives
         * false. A null INTEIRO becomes 0.
         */
        private ParametrosSistema() throws Exception {
            this.booMBCDobrada = "S".equals(queTSIPAR("CTBZMBCDOB").get("LOGICO"));
            this.booCustoControle = "S".equals(queTSIPAR("CUSTOPORCONT").get("LOGICO"));
            this.booCustoLoc = "S".equals(queTSIPAR("CUSTOPORLOC").get("LOGICO"));
            this.booCustoEmp = "S".equals(queTSIPAR("CUSTOPOREMP").get("LOGICO"));
            this.booValidarConta = "S".equals(queTSIPAR("VALCTA").get("LOGICO"));
            this.booNatEmp = "S".equals(queTSIPAR("USANATXEMP").get("LOGICO"));
            this.booNatCab = "S".equals(queTSIPAR("CTBZNATCAB").get("LOGICO"));
            this.intTOPCtbzLF = BigDecimalUtil.getValueOrZero((BigDecimal) queTSIPAR("TOPREDZCTBZ").get("INTEIRO")).intValue();
            this.intTOPCtbzReneg = BigDecimalUtil.getValueOrZero((BigDecimal) queTSIPAR("TOPRENEGCTBZ").get("INTEIRO")).intValue();
            this.intTemRazaoParc = BigDecimalUtil.getValueOrZero((BigDecimal) queTSIPAR("NOMERAZAOPARC").get("INTEIRO")).intValue();
            this.booNatCRCta = "S".equals(queTSIPAR("USANATCTA").get("LOGICO"));
            this.booNatProj = "S".equals(queTSIPAR("USAPROJNAT").get("LOGICO"));
        }

    }

    private static class TableColumn {
        String nome;
        int decDigits;
        int size;
        int type;
        String defValue;
    }

    private class LockInfo {
        BigDecimal codEmp;
        BigDecimal numLote;
    }

    private class LoteAberto {
        private BigDecimal codEmp;
        private BigDecimal nroLote;
        private Timestamp dataReferencia;
        private double totLote = 0;
        private double totLoteOriginal = 0;
        private int ultLanc = 0;
        private int ultLancOriginal = 0;

        /**
         * The original last-number and total values are kept apart from the running ones, so
         * changes made while the lot is open can be told from the state it was loaded with.
         */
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

    private class ConjuntoCTB {
        Collection ctbVOs;
        boolean possuiTotServicos;
        boolean possuiTotProdutos;
    }

    private class ResumoPorLote {
        public BigDecimal qtdLanc;
        private BigDecimal codEmp;
        private Date referencia;
        private BigDecimal numLote;
        private BigDecimal lancIni;
        private BigDecimal lancFin;
        private BigDecimal totalDebito;
    }

    private class QueryLoteAbertoResult {
        private int nroLote;
        private int ultLanc = 0;
        private double totLote = 0;
    }

    /**
     * Only the first row returned for the note is used. For queTGFLIV.sql the lookup also filters
     * by LIVSEQUENCIA, and the account columns are CODCTACTB..CODCTACTB4 instead of
     * PROCTA..PRO4CTA. With no row, or an unrecognised conta, codConta stays "" and codProduto
     * stays null.
     */
    private ContaProduto getContaProduto(String conta, ResultSet rs, String queryName) throws Exception {
        ResultSet rsTGFITE = null;
        ContaProduto contaProduto = new ContaProduto();

        boolean ehLiv = "queTGFLIV.sql".equals(queryName);
        try {
            if (ehLiv) {

                this.pstmQUERY_TGFITEPRO.setBigDecimal(1, rs.getBigDecimal("NUNOTA"));
                this.pstmQUERY_TGFITEPRO.setBigDecimal(2, rs.getBigDecimal("LIVSEQUENCIA"));
                rsTGFITE = this.pstmQUERY_TGFITEPRO.executeQuery();

            } else {

                this.pstmQUERY_TGFITE.setBigDecimal(1, rs.getBigDecimal("NUNOTA"));
                rsTGFITE = this.pstmQUERY_TGFITE.executeQuery();
            }

            // The null check covers the case where the statement returned no result set; then
            // nothing is read and the defaults are returned.
            if ((rsTGFITE != null) && rsTGFITE.next()) {
                if ("PROD".equals(conta)) {
                    contaProduto.codConta = ehLiv ? rsTGFITE.getString("CODCTACTB") : rsTGFITE.getString("PROCTA");
                    contaProduto.codProduto = rsTGFITE.getBigDecimal("CODPROD");
                } else if ("PRO2".equals(conta)) {
                    contaProduto.codConta = ehLiv ? rsTGFITE.getString("CODCTACTB2") : rsTGFITE.getString("PRO2CTA");
                    contaProduto.codProduto = rsTGFITE.getBigDecimal("CODPROD");
                } else if ("PRO3".equals(conta)) {
                    contaProduto.codConta = ehLiv ? rsTGFITE.getString("CODCTACTB3") : rsTGFITE.getString("PRO3CTA");
                    contaProduto.codProduto = rsTGFITE.getBigDecimal("CODPROD");
                } else if ("PRO4".equals(conta)) {
                    contaProduto.codConta = ehLiv ? rsTGFITE.getString("CODCTACTB4") : rsTGFITE.getString("PRO4CTA");
                    contaProduto.codProduto = rsTGFITE.getBigDecimal("CODPROD");
                } else if (conta.matches("AD_PROD+[0-9]{2}")) { // AD_PROD01
                    // AD_PROD05
                    FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Produto",
                            "AD_CODCTACTB" + conta.substring(7, 9)); // CAMPOS
                    // AD_CODCTACTB...
                    if (campoAdd == null) {
                        // The account is null here, not "", when the field is not in the data
                        // dictionary. codProduto stays null.
                        contaProduto.codConta = null;
                    } else {
                        // busca campos AD_CODCTACTB... qualificado com PROAD
                        contaProduto.codConta = rsTGFITE.getString("PROAD_CODCTACTB" + conta.substring(7, 9));
                        contaProduto.codProduto = rsTGFITE.getBigDecimal("CODPROD");
                    }
                }
            }
        } finally {
            // The prepared statements are kept and reused, so only the result set is closed.
            if (rsTGFITE != null) {
                rsTGFITE.close();
            }
        }

        return contaProduto;
    }

    /**
     * Starts each calculation from the defaults: empty strings and zeros.
     */
    private void resetCampoCalculado() {
        this.campoCalculado = new CampoCalculado();
    }

    private class InclusaoLctoInfo {
        ResultSet rsetMov;
        int nroUnico;
        boolean booPost;
        String queryName;
        ResultSet rsTGFRAT;
        ResultSet rsTGFITE;
        boolean TGFRATactive;
        Map colunas;
        DynamicVO ctbVO;
        CencusProjeto cenCusProjCabFin;
        long cabFinProj;
        boolean usa_AD_VALOR;
    }

    private class CencusProjeto {
        long cenCus = -1;
        long projeto = -1;
    }

    /**
     * Both maps are keyed by the chave of each LancTCBINT.
     */
    private class LctoContabil {
        Map<String, LancTCBINT> lstTcbIntAtual = new HashMap();
        Map<String, LancTCBINT> lstTcbIntToDel = new HashMap();

        int numLanc;
        String tipLanc;
        BigDecimal codEmp;
        BigDecimal nroLote;
        Timestamp dataReferencia;

        public LctoContabil(int numLanc, String tipLanc, BigDecimal codEmp, BigDecimal nroLote,
                Timestamp dataReferencia) {
            this.numLanc = numLanc;
            this.tipLanc = tipLanc;
            this.codEmp = codEmp;
            this.nroLote = nroLote;
            this.dataReferencia = dataReferencia;
        }

        /**
         * The list is cleared first so that only rows of this lancamento remain. Rows that produce
         * the same chave overwrite each other, and the last one read wins.
         */
        private void loadTCBINT() throws SQLException {
            this.lstTcbIntAtual.clear();
            // The parameter positions must match the order of the placeholders in the LOADTCBINT
            // query.
            ContabilizacaoHelper.this.pstmQUERY_LOADTCBINT.setBigDecimal(1, this.codEmp);
            ContabilizacaoHelper.this.pstmQUERY_LOADTCBINT.setTimestamp(2, this.dataReferencia);
            ContabilizacaoHelper.this.pstmQUERY_LOADTCBINT.setString(3, this.tipLanc);
            ContabilizacaoHelper.this.pstmQUERY_LOADTCBINT.setBigDecimal(4, this.nroLote);
            ContabilizacaoHelper.this.pstmQUERY_LOADTCBINT.setBigDecimal(5, BigDecimal.valueOf(this.numLanc));

            ResultSet rs = null;
            try {
                rs = ContabilizacaoHelper.this.pstmQUERY_LOADTCBINT.executeQuery();
                LancTCBINT lanc;
                while (rs.next()) {
                    lanc = new LancTCBINT(this.codEmp, this.dataReferencia, this.numLanc, this.tipLanc,
                            rs.getString("ORIGEM"), rs.getInt("NUNICO"), this.nroLote, rs.getDouble("VLRLANC"),
                            rs.getBigDecimal("SEQNOTA"));

                    this.lstTcbIntAtual.put(lanc.chave, lanc);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }

        private void loadTCBINTFromCache() throws SQLException {
            this.lstTcbIntAtual.clear();

            // The cache is keyed by BigDecimal.valueOf(numLanc), which has scale 0.
            // BigDecimal.equals also compares scale, so entries must be stored with scale-0 keys
            // to be found. A cached value can be a single LancTCBINT or a Collection of them.
            Object o = ContabilizacaoHelper.this.cacheTCBINTSintetiza.get(BigDecimal.valueOf(this.numLanc));
            // A missing entry is an error, not an empty result, because every sintetized
            // lancamento is expected to be in the cache.
            if (o == null) {
                throw new IllegalStateException(
                        "Erro interno: Lcto " + this.numLanc + " não está presente na cache de TCBINT.");
            } else if (o instanceof Collection) {
                Iterator ite = ((Collection) o).iterator();
                LancTCBINT lanc;
                while (ite.hasNext()) {
                    lanc = (LancTCBINT) ite.next();
                    this.lstTcbIntAtual.put(lanc.chave, lanc);
                }
            } else {
                LancTCBINT lanc = (LancTCBINT) o;
                this.lstTcbIntAtual.put(lanc.chave, lanc);
            }
        }
    }

    public class LancTCBINT {
        private String chave;
        private int numLanc;
        private BigDecimal codEmp;
        private Timestamp dataReferencia;
        private String tipLanc;
        private String origem;
        private int nunico;
        private BigDecimal numLote;
        private double vlrLanc;
        private boolean inserirLinha;
        private boolean atualizarValor;
        private BigDecimal seqNota;

        public LancTCBINT(BigDecimal codEmp, Timestamp dataReferencia, int numLanc, String tipLanc, String origem,
                int nunico, BigDecimal numLote, double vlrLanc, BigDecimal seqNota) {
            this.codEmp = codEmp;
            this.dataReferencia = dataReferencia;
            this.numLanc = numLanc;
            this.tipLanc = tipLanc;
            this.origem = origem;
            this.nunico = nunico;
            this.numLote = numLote;
            this.vlrLanc = vlrLanc;
            this.seqNota = seqNota;
            buildChave();
        }

        /**
         * The key is computed from the current field values and stored. If any of those fields
         * change later, call this again, or map lookups by chave will not find the entry.
         */
        public void buildChave() {
            this.chave = ContabilizacaoHelper.buildChaveLancTCBINT(this.codEmp, this.dataReferencia, this.numLanc,
                    this.tipLanc, this.origem, this.nunico, this.numLote, this.seqNota);
        }
    }

    /**
     * The key joins the parts with ":" in this exact order, with sequencia before numLote. Null
     * parts are written as "null". Entries in lstTcbIntAtual and lstTcbIntToDel are only matched
     * when every caller builds the key the same way, so the order must not change.
     */
    public static String buildChaveLancTCBINT(BigDecimal codEmp, Timestamp dataReferencia, int numLanc, String tipLanc,
            String origem, int nunico, BigDecimal numLote, BigDecimal sequencia) {
        StringBuffer chave = new StringBuffer();
        chave.append(codEmp).append(":");
        chave.append(dataReferencia).append(":");
        chave.append(numLanc).append(":");
        chave.append(tipLanc).append(":");
        chave.append(origem).append(":");
        chave.append(nunico).append(":");
        chave.append(sequencia).append(":");
        chave.append(numLote);
        return chave.toString();
    }

    /**
     * Each statement name keeps its own count in batchCountPstm. Every call adds one row, and the
     * batch runs when the count reaches paramMaxBatchSizePstm; with a limit of 3, the batch runs
     * on the 3rd and 6th calls. Rows added since the last flush stay pending until executeBatch is
     * called on the statement. A limit of 1 or less runs the batch on every call.
     */
    private void executeBatchIfExcededLimit(PreparedStatement pstm, String pstmName) throws Exception {
        Integer count = this.batchCountPstm.get(pstmName);
        count = count == null ? 0 : count.intValue();
        count++;
        pstm.addBatch();
        if (count >= this.paramMaxBatchSizePstm) {
            pstm.executeBatch();
            count = 0;
        }
        this.batchCountPstm.put(pstmName, count);
    }

    /**
     * The cache key is codNat and codProj joined by ":". Only hits are cached, so a pair with no
     * row is looked up again on every call. A CODCTACTB of 0, an empty finder result or a
     * FinderException all fall back to conta, and a null conta becomes "".
     */
    private String AbrirNatProj(int codNat, long codProj, String conta) throws Exception {
        String result = "";
        int codCtaCtb = 0;
        try {
            String cachedKey = codNat + ":" + codProj;

            DynamicVO natProjetoCtaContabilVO = (DynamicVO) this.naturezasPorProjeto.get(cachedKey);

            if (natProjetoCtaContabilVO == null) {
                Collection c = this.dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("NaturezaProjetoCtaContabil",
                                "this.CODNAT = ? AND this.CODPROJ = ?",
                                new Object[]{new BigDecimal(codNat), new BigDecimal(codProj)}));
                if (!c.isEmpty()) {
                    natProjetoCtaContabilVO = (DynamicVO) c.iterator().next();
                    this.naturezasPorProjeto.put(cachedKey, natProjetoCtaContabilVO);
                    codCtaCtb = natProjetoCtaContabilVO.asInt("CODCTACTB");
                }
            } else {
                codCtaCtb = natProjetoCtaContabilVO.asInt("CODCTACTB");
            }
            if (codCtaCtb != 0) { // achou
                result = String.valueOf(codCtaCtb); // pega a conta definida
            } else { // não achou
                result = StringUtils.getNullAsEmpty(conta); // pega a conta passada
            }
        } catch (FinderException e) { // não achou
            result = StringUtils.getNullAsEmpty(conta); // pega a conta passada
        }
        return result;
    }

    /**
     * Builds a one-row, forward-only result set from a single financial VO. This lets it pass
     * through the same column-based code as query results. Values from related entities are copied
     * onto finVO under alias names, such as PARCEIRO and BCOCTA.
     */
    private ResultSet buildResultSetFromFinVO(DynamicVO finVO, EntityDAO dao) throws Exception {
        List<ResultSetWrapper.ColumnMetadata> cms = new ArrayList();
        // This must come before the setProperty calls in buildFieldsTransients, because the alias
        // names are not fields of the financial entity.
        finVO.setAceptTransientProperties(true);
        cms.add(buildFieldsTransients("DTMOV", "DHMOV", finVO, finVO, Types.TIMESTAMP));
        cms.add(buildFieldsTransients("DTBAIXA", "DHBAIXA", finVO, finVO, Types.TIMESTAMP));
        cms.add(buildFieldsTransients("FINCODEMP", "CODEMP", finVO, finVO, Types.INTEGER));
        DynamicVO parcVO = finVO.asDymamicVO("Parceiro");
        cms.add(buildFieldsTransients("PARCEIRO", "NOMEPARC", finVO, parcVO, Types.VARCHAR));
        cms.add(buildFieldsTransients("NOMEPARC", "NOMEPARC", finVO, parcVO, Types.VARCHAR));
        cms.add(buildFieldsTransients("RAZAOSOCIAL", "RAZAOSOCIAL", finVO, parcVO, Types.VARCHAR));
        DynamicVO cBancariaVO = finVO.asDymamicVO("ContaBancaria");
        cms.add(buildFieldsTransients("BCOCTA", "CODCTACTB", finVO, cBancariaVO, Types.INTEGER));
        cms.add(buildFieldsTransients("DESCRICAO", "DESCRICAO", finVO, cBancariaVO, Types.VARCHAR));
        DynamicVO contatoVO = finVO.asDymamicVO("Contato");
        cms.add(buildFieldsTransients("NOMECONTATO", "NOMECONTATO", finVO, contatoVO, Types.VARCHAR));
        DynamicVO tipTitVO = finVO.asDymamicVO("TipoTitulo");
        cms.add(buildFieldsTransients("ESPDOC", "ESPDOC", finVO, tipTitVO, Types.VARCHAR));

        List<DynamicVO> arrFins = new ArrayList();
        arrFins.add(finVO);

        return ResultSetWrapper.build(arrFins, dao, cms).getFowardOnlyResultSet();
    }

    /**
     * Copies findField from voFind into voPut as nameField and returns its column description.
     * When voFind is null, numeric and date columns get null and text columns get "".
     * Types.INTEGER is read as BigDecimal. Any type not listed throws.
     */
    private ResultSetWrapper.ColumnMetadata buildFieldsTransients(String nameField, String findField, DynamicVO voPut,
            DynamicVO voFind, int typeColumn) throws Exception {
        // Valor nulo - para quando voFind for null...
        Object fieldValue = null;
        switch (typeColumn) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                fieldValue = voFind == null ? null : voFind.asBigDecimal(findField);
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
                fieldValue = voFind == null ? null : voFind.asTimestamp(findField);
                break;
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                // Text columns get "" rather than null when voFind is null, so readers of the
                // built result set see an empty string.
                fieldValue = voFind == null ? "" : voFind.asString(findField);
                break;
            default:
                throw new Exception("Tipo de dado não suportado: " + typeColumn);
        }
        voPut.setProperty(nameField, fieldValue);
        ResultSetWrapper.ColumnMetadata cm = buildColumnMetadata(nameField, typeColumn);
        return cm;
    }

    private ResultSetWrapper.ColumnMetadata buildColumnMetadata(String nameColumn, int typeColumn) {
        ResultSetWrapper.ColumnMetadata cm = new ResultSetWrapper.ColumnMetadata(nameColumn, typeColumn);
        return cm;
    }

}
