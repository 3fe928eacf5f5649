package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * The prepared statements, caches and lot map belong to one instance, while the lock map is
 * shared.
 */
public class ContabilizacaoHelper {

    /**
     * Static, so the locks are shared by every instance in the JVM. Its monitor also guards the
     * wait/notify in getLock.
     */
    private static final Map lockEmpresaLote = new HashMap();

    private static final BigDecimal MENOS_UM = new BigDecimal(-1);

    private ConfiguracaoCtbz configCTBZ;

    private DadosLanc dadosLanc;

    private DadosSistema dadosSistema;

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbcWrapper;

    private MonitorCTBZ.JobInfo infoAgendamento;

    private Map ctbsPorTop;

    private Map mapLoteAberto;

    private PreparedStatement pstmQUERY_TGFNATFIN;

    private PreparedStatement pstmQUERY_TOTSERVICO;

    private PreparedStatement pstmINSERT_TCBERR;

    /**
     * Case-insensitive, so ${NUNICO} is also replaced.
     */
    private static final Pattern regexPlaceHolderNunico = Pattern.compile("\\$\\{nunico\\}", Pattern.CASE_INSENSITIVE
	    | Pattern.DOTALL);

    private Timestamp startTime;

    /**
     * Dados de um lançamento contábil
     */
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

    /**
     * Guarda dados de um mesmo lote ao longo do processamento, id. é codEmp, nroLote e dataReferencia
     */
    private class LoteAberto {
	private BigDecimal codEmp;

	private BigDecimal nroLote;

	private Timestamp dataReferencia;

	/**
	 * Total atual do lote
	 */
	private double totLote = 0D;

	/**
	 * Total do lote no momento emq ue foi "aberto"
	 */
	private double totLoteOriginal = 0D;

	private int ultLanc = 0;

	/**
	 * Último lançamento do lote no momento em que foi "aberto"
	 */
	private int ultLancOriginal = 0;

	/**
	 * Current and original values start equal. Only the current ones are meant to move during
	 * processing.
	 */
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

    /**
     * Configurações de contabilização por TipoOPeracao
     */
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

    /**
     * Carrega, por empresa, os códigos de substituição (origem para destino) da TCBSPE
     * 
     * @param tipo
     *            Tipo da substituição
     */
    private Map<BigDecimal, Map<BigDecimal, BigDecimal>> carregarCacheSubstituicaoPorEmpresa(String tipo)
	    throws Exception {
	Map<BigDecimal, Map<BigDecimal, BigDecimal>> mapEmpresa = new HashMap<BigDecimal, Map<BigDecimal, BigDecimal>>();
	PreparedStatement queTCBSPE = null;
	ResultSet rs = null;
	try {
	    // A repeated CODEMP/CODORIG pair keeps the last CODDEST read.
	    queTCBSPE = jdbcWrapper.getPreparedStatementForSearch("SELECT CODEMP, CODORIG, CODDEST FROM TCBSPE WHERE TIPO = ?");
	    queTCBSPE.setString(1, tipo);
	    rs = queTCBSPE.executeQuery();
	    while (rs.next()) {
		BigDecimal codEmp = rs.getBigDecimal("CODEMP");
		Map<BigDecimal, BigDecimal> mapSubst = mapEmpresa.get(codEmp);
		if (mapSubst == null) {
		    mapSubst = new HashMap<BigDecimal, BigDecimal>();
		    mapEmpresa.put(codEmp, mapSubst);
		}
		mapSubst.put(rs.getBigDecimal("CODORIG"), rs.getBigDecimal("CODDEST"));
	    }
	} finally {
	    JdbcUtils.closeResultSet(rs);
	    JdbcUtils.closeStatement(queTCBSPE);
	}
	return mapEmpresa;
    }

    /**
     * Obtém o critério de seleção do Lançamento Contábil de acordo com a origem do movimento
     * 
     * @param origem
     *            Origem do movimento
     */
    private String getExpressaoParamCtbz(String origem) throws Exception {
	String expressao = null;
	// Only the first character selects the filter, and an empty origin throws
	// StringIndexOutOfBoundsException. A null filter returns null, which means no extra condition.
	switch (origem.charAt(0)) {
	    case 'E':
		if (configCTBZ.getFiltroParamCtbzNotas() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzNotas().getText();
		}
		break;
	    case 'M':
		if (configCTBZ.getFiltroParamCtbzMBC() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzMBC().getText();
		}
		break;
	    case 'F':
		if (configCTBZ.getFiltroParamCtbzFinanceiro() != null) {
		    // F and J split the same titles by TIPDT, so interest titles are never picked up under
		    // F.
		    expressao = "this.TIPDT <> 'J' AND " + configCTBZ.getFiltroParamCtbzFinanceiro().getText();
		}
		break;
	    case 'B':
		if (configCTBZ.getFiltroParamCtbzBaixa() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzBaixa().getText();
		}
		break;
	    case 'J':
		if (configCTBZ.getFiltroParamCtbzJuroMulta() != null) {
		    expressao = "this.TIPDT = 'J' AND " + configCTBZ.getFiltroParamCtbzJuroMulta().getText();
		}
		break;
	    case 'S':
	    // S and L share the book filter.
	    case 'L':
		if (configCTBZ.getFiltroParamCtbzLivro() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzLivro().getText();
		}
		break;
	    case 'R':
		if (configCTBZ.getFiltroParamCtbzReneg() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzReneg().getText();
		}
		break;
	    case 'P':
		if (configCTBZ.getFiltroParamCtbzJurosAVP() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzJurosAVP().getText();
		}
		break;
	    case 'Z':
		if (configCTBZ.getFiltroParamCtbzRedZ() != null) {
		    expressao = configCTBZ.getFiltroParamCtbzRedZ().getText();
		}
		break;
	    default:
		throw new Exception("Erro interno: Origem n\u00e3o encontrada");
	}
	return expressao;
    }

    /**
     * Obtém a Confirgurações e Contabilização para um TOP
     * 
     * @param codTipOper
     *            TOP do Lançamento
     * @return Coleção de ParametroContabilizacao
     */
    private Collection getLinhasContabilizacao(BigDecimal codTipOper) throws Exception {
	Collection<?> ctbs = getLinhasContabilizacao(codTipOper, BigDecimal.ZERO);
	// The counter and collection grow on every call that finds nothing, not once per TOP. Nothing
	// is recorded when the collection is null.
	if (ctbs.isEmpty() && dadosSistema.naoContabilizadosTopSemCfg != null) {
	    dadosSistema.naoContabilizadosTopSemCfg.add(codTipOper);
	    dadosSistema.qtdNaoContabilizadosTopSemCfg++;
	}
	return ctbs;
    }

    /**
     * Obtém a Confirgurações e Contabilização para um TOP
     * 
     * @param codTipOper
     *            TOP do Lançamento
     * @param sequencia
     *            Sequência da Contablização. Utilize zero para ignorar
     * @return Coleção de ParametroContabilizacao
     */
    private Collection getLinhasContabilizacao(BigDecimal codTipOper, BigDecimal sequencia) throws Exception {
	// The filter depends on the origin, so the origin is part of the key, for example "5:0:E". The
	// same TOP and sequence under another origin is a separate cache entry.
	String cachedKey = codTipOper + ":" + sequencia + ":" + dadosLanc.origemMovto;
	ConjuntoCTB ctb = (ConjuntoCTB) ctbsPorTop.get(cachedKey);
	if (ctb == null) {
	    Collection parameters = new ArrayList();

	    String expFiltro = getExpressaoParamCtbz(dadosLanc.origemMovto);

	    StringBuffer bufExp = new StringBuffer();
	    bufExp.append("this.CODTIPOPER = ?");
	    parameters.add(codTipOper);
	    // A sequence of zero means no SEQUENCIA filter, so every line of the TOP is returned.
	    if (sequencia.intValue() != 0) {
		bufExp.append(" AND this.SEQUENCIA = ?");
		parameters.add(sequencia);
	    }
	    if (expFiltro != null) {
		bufExp.append(" AND (").append(expFiltro).append(")");
		// Troca cada ${nunico} do filtro por um parâmetro com o número único
		Matcher m = regexPlaceHolderNunico.matcher(bufExp);
		while (m.find()) {
		    bufExp.replace(m.start(), m.end(), "?");
		    parameters.add(dadosLanc.intNumeroUnico);
		    // Resetting is required because replace changes the buffer under the matcher. Each new
		    // scan finds the leftmost remaining placeholder, so parameters are added in the same
		    // order as the ? marks. For example, "A=${nunico} OR B=${NUNICO}" gets two extra
		    // parameters after CODTIPOPER and SEQUENCIA.
		    m.reset();
		}
	    }

	    FinderWrapper finder = new FinderWrapper("ParametroContabilizacao", bufExp.toString(), parameters
		    .toArray());
	    finder.setOrderBy("this.LANCAMENTO, this.SEQUENCIA");

	    ctb = new ConjuntoCTB();
	    ctb.ctbVOs = dwfEntityFacade.findByDynamicFinderAsVO(finder);
	    Iterator ite = ctb.ctbVOs.iterator();
	    while (ite.hasNext()) {
		DynamicVO vo = (DynamicVO) ite.next();
		// The cached VO itself is changed, so every later caller sees "0" instead of null.
		if (vo.asString("CODCENCUS") == null) {
		    vo.setProperty("CODCENCUS", "0");
		}

		// Evita de entregar fórmulas "em branco"
		String formula = StringUtils.getEmptyAsNull(vo.asString("FORMULA"));
		if (formula != null) {
		    formula = formula.toUpperCase();
		    // Once set, the flags stay true. Uppercasing makes the TOTSERVICO/TOTPRODUTO check
		    // case-insensitive.
		    if (!ctb.possuiTotServicos)
			ctb.possuiTotServicos = formula.indexOf("TOTSERVICO") > -1;
		    if (!ctb.possuiTotProdutos)
			ctb.possuiTotProdutos = formula.indexOf("TOTPRODUTO") > -1;
		}
	    }

	    ctbsPorTop.put(cachedKey, ctb);
	}
	return ctb.ctbVOs;
    }

    /**
     * Garante a unicidade do lote de contabilização por EMPRESA e NUMERO do LOTE
     * 
     * @param codEmp
     *            Empresa
     * @param numLote
     *            Numero do Lote
     * @return O identificador da trava
     */
    private LockInfo getLock(BigDecimal codEmp, BigDecimal numLote) throws Exception {
	// The map is keyed by company, and each value is a map of locked batch numbers. With automatic
	// numbering, the thread waits in one-second slices, releasing the monitor, until the company
	// has no entry left. Manual runs fail at once if a -1 entry (automatic run) or the same batch
	// is already held.
	synchronized (lockEmpresaLote) {
	    while (true) {
		if (!lockEmpresaLote.containsKey(codEmp)) {
		    Map lotes = new HashMap();
		    lotes.put(numLote, numLote);
		    lockEmpresaLote.put(codEmp, lotes);
		    break;
		} else if (configCTBZ.isNroLoteAutomatico()) {
		    // AGUARDA PELO UNLOCK!
		    lockEmpresaLote.wait(1000L);
		} else {
		    Map lotes = (Map) lockEmpresaLote.get(codEmp);
		    if (lotes.containsKey(MENOS_UM)) {
			throw new Exception(
				"Existe um processo autom\u00e1tico de contabiliza\u00e7\u00e3o em andamento para esta empresa. Aguarde a finaliza\u00e7\u00e3o para poder prosseguir.");
		    } else if (lotes.containsKey(numLote)) {
			throw new Exception(
				"Existe um processo manual de contabiliza\u00e7\u00e3o em andamento para esta empresa/lote. Aguarde a finaliza\u00e7\u00e3o para poder prosseguir.");
		    } else {
			lotes.put(numLote, numLote);
			break;
		    }
		}
	    }
	    LockInfo r = new LockInfo();
	    r.codEmp = codEmp;
	    r.numLote = numLote;
	    // avisa aos demais que a um novo numero de lote foi atribuido
	    lockEmpresaLote.notifyAll();
	    return r;
	}
    }

    /**
     * Obtém o código da Natureza Financeira
     */
    private int getNatFin(int nuNota, int codParc) throws Exception {
	int codNat = 0;
	ResultSet rsNatFin = null;
	try {
	    // The query takes nuNota and codParc twice, in this order. Only the first row's CODNAT is
	    // used, and 0 is returned when there is no row.
	    pstmQUERY_TGFNATFIN.setInt(1, nuNota);
	    pstmQUERY_TGFNATFIN.setInt(2, codParc);
	    pstmQUERY_TGFNATFIN.setInt(3, nuNota);
	    pstmQUERY_TGFNATFIN.setInt(4, codParc);
	    rsNatFin = pstmQUERY_TGFNATFIN.executeQuery();
	    if (rsNatFin.next()) {
		codNat = rsNatFin.getInt("CODNAT");
	    }
	} finally {
	    if (rsNatFin != null) {
		rsNatFin.close();
	    }
	}
	return codNat;
    }

    /**
     * Obtém o Script para a Coluna do Oracle
     */
    private String getOracleFieldScript(TableColumn col) {
	StringBuffer buf = new StringBuffer();
	buf.append(col.nome);
	switch (col.type) {
	    case Types.VARCHAR:
		buf.append(" VARCHAR2(").append(col.size).append(")");
		break;

	    case Types.DECIMAL:
		buf.append(" NUMBER(").append(col.size).append(",").append(col.decDigits).append(")");
		if (col.defValue != null) {
		    // defValue must be numeric, otherwise the BigDecimal constructor throws. For example,
		    // "0.00" yields " DEFAULT 0.00".
		    buf.append(" DEFAULT " + new BigDecimal(col.defValue));
		}
		break;

	    case Types.FLOAT:
		buf.append(" FLOAT");
		break;

	    case Types.DATE:
	    // DATE and TIMESTAMP both map to the Oracle DATE type.
	    case Types.TIMESTAMP:
		buf.append(" DATE");
		break;

	    default:
		throw new IllegalStateException("Coluna '" + col.nome + "' com tipo não suportado: " + col.type);
	}
	return buf.toString();
    }

    /**
     * Faz totaliza de acordo com o Resumo
     * 
     * @param resumoPorLotes
     *            Mapa por "chave Lote"
     * @return A quantidade total de lançamentos realizados
     */
    private int totalizaLotes(Map resumoPorLotes) throws Exception {
	NativeSql sqlUpdLote = null;
	int qtdeLanTotal = 0;
	try {
	    sqlUpdLote = new NativeSql(jdbcWrapper);
	    sqlUpdLote.setReuseStatements(true);

	    sqlUpdLote
		    .appendSql("UPDATE TCBLOT SET TOTLOTE = (TOTLOTE + ?), ULTLANC = ? WHERE CODEMP = ? AND NUMLOTE = ? AND REFERENCIA = ?");

	    // Percorre todos os lotes pra atualizar conforme a contabilização
	    Iterator ite = mapLoteAberto.entrySet().iterator();
	    while (ite.hasNext()) {
		Map.Entry entry = (Map.Entry) ite.next();
		LoteAberto loteAberto = (LoteAberto) entry.getValue();
		// A batch that was empty when opened (ultLancOriginal 0) and got no entries in this run is
		// deleted. Batches that already had entries are left unchanged.
		ResumoPorLote rl = (ResumoPorLote) resumoPorLotes.get(montaChaveLote(loteAberto.codEmp.intValue(),
			loteAberto.nroLote.intValue(), loteAberto.dataReferencia));
		if (rl != null) {
		    qtdeLanTotal += rl.qtdLanc.intValue();
		    // Atualiza o totalizador
		    sqlUpdLote.cleanParameters();
		    // TOTLOTE grows by this run's debit total, while ULTLANC is replaced by the last entry
		    // number.
		    sqlUpdLote.addParameter(rl.totalDebito);
		    sqlUpdLote.addParameter(rl.lancFin);
		    sqlUpdLote.addParameter(rl.codEmp);
		    sqlUpdLote.addParameter(rl.numLote);
		    sqlUpdLote.addParameter(rl.referencia);
		    sqlUpdLote.executeUpdate();
		} else if (loteAberto.ultLancOriginal == 0) {
		    deletaLote(loteAberto.codEmp, loteAberto.nroLote, loteAberto.dataReferencia);
		}
	    }
	} finally {
	    NativeSql.releaseResources(sqlUpdLote);
	}
	return qtdeLanTotal;
    }

    /**
     * Obtém o Total de Serviços
     */
    private double getTotalServico(int nuNota) throws Exception {
	ResultSet rsTOTSERVICO = null;
	double TOTSERV = 0D;
	try {
	    pstmQUERY_TOTSERVICO.setInt(1, nuNota);
	    // Reads only the first row; the total stays 0 when the query returns nothing.
	    for (rsTOTSERVICO = pstmQUERY_TOTSERVICO.executeQuery(); rsTOTSERVICO.next();) {
		TOTSERV = rsTOTSERVICO.getDouble("TOTSERVICO");
		break;
	    }

	} finally {
	    if (rsTOTSERVICO != null) {
		rsTOTSERVICO.close();
	    }
	}
	return TOTSERV;
    }

    /**
     * Obtém o NUFIN do último registro com o mesmo NUBCO do registro atual
     * 
     * @param rsTGFBAIXA
     *            Resultset com os dados da TGFBAIXA + TGFFIN, posicionado no primeiro registro do NUBCO
     * @return O NUFIN do último registro antes da quebra de NUBCO
     */
    private int getUltimoNuFinParaNubco(ResultSet rsTGFBAIXA) throws Exception {
	int nuFin = 0;
	BigDecimal nuBco = rsTGFBAIXA.getBigDecimal("NUBCO");
	// Walks forward while NUBCO stays the same. The result set is left on the first row of the
	// next NUBCO, or past the end, so the caller must read that row before calling next again.
	do {
	    nuFin = rsTGFBAIXA.getInt("NUFIN");
	} while (rsTGFBAIXA.next() && isNUBCOEquals(nuBco, rsTGFBAIXA.getBigDecimal("NUBCO")));
	return nuFin;
    }

    /**
     * Gravar um registro de não contabilizado
     */
    private void gravaErroCtbz(Lancamento naoCont) throws Exception {
	// Só grava quando há agendamento
	if (configCTBZ.getNuAgendamento() == null) {
	    return;
	}

	// A bank move that is the receiving side (RECDESP 1) of a transfer is logged against the
	// paying side (RECDESP -1) with the same transfer number, origin and date.
	if ("M".equals(naoCont.origem)) {
	    NativeSql queMovOrigem = new NativeSql(jdbcWrapper);
	    queMovOrigem.appendSql(" SELECT ");
	    queMovOrigem.appendSql("   MBO.NUBCO ");
	    queMovOrigem.appendSql(" FROM ");
	    queMovOrigem.appendSql("   TGFMBC MBO ");
	    queMovOrigem.appendSql(" , TGFMBC MBD ");
	    queMovOrigem.appendSql(" WHERE MBD.NUBCO = :NUBCODEST ");
	    queMovOrigem.appendSql(" AND MBO.NUMTRANSF IS NOT NULL ");
	    queMovOrigem.appendSql(" AND MBO.RECDESP = -1 ");
	    queMovOrigem.appendSql(" AND MBD.NUMTRANSF = MBO.NUMTRANSF ");
	    queMovOrigem.appendSql(" AND MBD.ORIGMOV = MBO.ORIGMOV ");
	    queMovOrigem.appendSql(" AND MBD.DTLANC = MBO.DTLANC ");
	    queMovOrigem.appendSql(" AND MBD.RECDESP = 1 ");
	    queMovOrigem.appendSql(" AND MBO.ORIGMOV IN ('S','D','R','A','T') ");
	    queMovOrigem.setNamedParameter("NUBCODEST", BigDecimal.valueOf(naoCont.nunico));
	    ResultSet rset = null;
	    try {
		rset = queMovOrigem.executeQuery();
		if (rset.next()) {
		    // Atualiza a descrição para apresentar a orgiem
		    naoCont.descricao = naoCont.descricao + ". Nro.Único erro: " + naoCont.nunico;
		    naoCont.nunico = rset.getInt(1);
		}
	    } finally {
		JdbcUtils.closeResultSet(rset);
		NativeSql.releaseResources(queMovOrigem);
	    }
	}
	pstmINSERT_TCBERR.setBigDecimal(1, configCTBZ.getNuAgendamento());
	pstmINSERT_TCBERR.setTimestamp(2, startTime);
	// Pre-increment, so the first error of a run gets sequence 1.
	pstmINSERT_TCBERR.setBigDecimal(3, BigDecimal.valueOf(++dadosSistema.seqTCBERR));
	pstmINSERT_TCBERR.setBigDecimal(4, BigDecimal.valueOf(naoCont.nunico));
	pstmINSERT_TCBERR.setString(5, naoCont.origem);
	pstmINSERT_TCBERR.setBigDecimal(6, BigDecimal.valueOf(naoCont.codtipoper));
	pstmINSERT_TCBERR.setBigDecimal(7, naoCont.seqCtb);
	pstmINSERT_TCBERR.setString(8, naoCont.tipoLanc);
	// Padding to 100 first keeps substring from failing on short descriptions. trim then drops the
	// padding, and longer text is cut at 100 characters.
	pstmINSERT_TCBERR.setString(9, StringUtils.padl(naoCont.descricao, 100).substring(0, 100).trim());
	pstmINSERT_TCBERR.setString(10, naoCont.contabilizado ? "S" : "N");
	pstmINSERT_TCBERR.executeUpdate();
    }

    /**
     * Grava os dados do processo de contabilização realizado
     * 
     * @param msg
     *            A mensagem de erro para o log
     */
    private void gravaHistoricoCtbz(String msg) throws Exception {
	// Só grava quando há agendamento
	if (configCTBZ.getNuAgendamento() == null) {
	    return;
	}

	PersistentLocalEntity historicoCtbzEntity = null;
	DynamicVO historicoCtbzVO = null;
	Timestamp now = new Timestamp(System.currentTimeMillis());
	try {
	    // The key is the schedule, "CTZ" and the run start time, so repeated calls in one run
	    // update the same row. A FinderException means this is the first call, and the row is
	    // created below.
	    historicoCtbzEntity = dwfEntityFacade.findEntityByPrimaryKey("HistoricoContabilizacao", new Object[] {
		    configCTBZ.getNuAgendamento(), "CTZ", startTime });
	    historicoCtbzVO = (DynamicVO) historicoCtbzEntity.getValueObject();
	} catch (FinderException e) {
	    historicoCtbzVO = (DynamicVO) dwfEntityFacade
		    .getDefaultValueObjectInstance("HistoricoContabilizacao");
	    historicoCtbzVO.setProperty("NUAGENDCTZ", configCTBZ.getNuAgendamento());
	    historicoCtbzVO.setProperty("TIPO", "CTZ");
	    historicoCtbzVO.setProperty("DHCTZ", startTime);
	}

	historicoCtbzVO.setProperty("TIPOEXEC", configCTBZ.isExecAutomatica() ? "A" : "M");
	historicoCtbzVO.setProperty("QTDLANCTOT", BigDecimal.valueOf(infoAgendamento.getQtdeTotalMov()));
	historicoCtbzVO.setProperty("QTDLANCCTZ", BigDecimal.valueOf(infoAgendamento.getQtdeContabilizados()));
	historicoCtbzVO.setProperty("QTDLANCNCTZ", BigDecimal.valueOf(infoAgendamento.getQtdeNaoContabilizados()));
	historicoCtbzVO.setProperty("MINUTOSCTZ", BigDecimal.valueOf(now.getTime() - infoAgendamento.getDataInicio().getTime()));
	// msg must not be null.
	historicoCtbzVO.setProperty("ERROEXEC", msg.toCharArray());

	if (historicoCtbzEntity != null) {
	    historicoCtbzEntity.setValueObject((EntityVO) historicoCtbzVO);
	} else {
	    historicoCtbzEntity = dwfEntityFacade.createEntity("HistoricoContabilizacao", (EntityVO) historicoCtbzVO);
	}
    }
}
