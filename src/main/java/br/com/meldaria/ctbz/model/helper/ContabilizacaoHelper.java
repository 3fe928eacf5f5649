package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.CachedResultPreparedStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import bsh.Interpreter;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ContabilizacaoHelper {

	/**
	 * This matches a two-character alphanumeric code between pipes, such as |A1| or |ab|, in any
	 * case. DOTALL has no effect here because the pattern has no dot.
	 */
	private static final Pattern regexHistorico = Pattern.compile("\\|[0-9a-z]{2}\\|", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


	private static final String PATH_RESOURCE = "br/com/meldaria/ctbz/model/resources/";
	
	/**
	 * This map is static, so every helper instance in the JVM shares it.
	 */
	private static final Map lockEmpresaLote = new HashMap();


	private static final BigDecimal MENOS_UM = new BigDecimal(-1);
	/**
	 * Quando a empresa quer o lote agrupado dia
	 */
	private static final int EMPRESA_DIA = 0;
	/**
	 * Quando a empresa quer o lote agrupado mês
	 */
	private static final int EMPRESA_MES = 1;
	/**
	 * Quando a empresa fixa o dia do lançamento
	 */
	private static final int EMPRESA_DIA_FIXO = 2;
	/**
	 * Quando a empresa quer o lote agrupado por tipo de operação
	 */
	private static final int EMPRESA_TOP = 3;

	/**
	 * This holds 01/01/1900 at midnight in the default time zone. It is set once in the static
	 * block and stays null if that parse throws, because the exception is ignored.
	 */
	private static Date NULL_DTMOV;

	private static final String ADICIONAL_PRODUTO = "AD_PROD+[0-9]{2}";
	private static final String ADICIONAL_PARCEIRO = "AD_PARC+[0-9]{2}";
	private static final String ADICIONAL_TRANSPORTADORA = "AD_PARCTR+[0-9]{2}";


	private static final String TIPLANC_CREDITO = "R";
	private static final String TIPLANC_DEBITO = "D";
	
	private static final String MET_DEPRECIACAO_LEI_11638_2007 = "A";
	
	// Prepared Statements fixos
	private CachedResultPreparedStatement pstmQUERY_TGFITEPRO;
	private CachedResultPreparedStatement pstmQUERY_TGFITE;
	private CachedResultPreparedStatement pstmQUERY_TGFITEFIRSTITEM;
	
	private CachedResultPreparedStatement pstmQUERY_TGFRAT;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_AUTO;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_FIN;
	
	private CampoCalculado campoCalculado;
	
	private ConfiguracaoCtbz configCTBZ;

	private ConfiguracaoCtbzPDD configCtbzPDD;

	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;
	
	private Element naoContsElement = new Element("naoContabilizados");
	private String msgErroHistorico;
	private EntityFacade dwfEntityFacade;

	private Interpreter bsh;
	private JdbcWrapper jdbcWrapper;
	private MonitorCTBZ.JobInfo infoAgendamento;
	private Map aliquotas;
	// Caches
	private Map centroResultados;
	private Map chavePorQuery;
	private static final String CHAVE_SINTETIZA = "SINTETIZA";
	private Map colTGFBAIXA = null;
	private Map colTGFCAB = null;
	private Map colTGFFIN = null;
	private Map colTGFLIV = null;
	private Map colTGFMBC = null;
	private Map colTGFREDZ = null;
	private Map colTGFREN = null;
	private Map colTGFJUM = null;
	private Map colTGFAVP = null;
	private Map ctbsPorTop;
	private Map empresaContabilidade;
	private Map formulas;
	private Map formulasCompiladas;
	
	private Map historicos;
	private Map lisCRs = null;
	private Map lisPRJs = null;
	private Map lisContas = null;
	private Map mapDataUmDia;
	private Map mapDtExec;
	private Map mapDtFimMes;
	private Map mapDtFimMesAnterior;
	private Map mapDtInicioMes;
	private Map mapDtInicioMesAnterior;

	private Map mapLoteAberto;
	private Map mapSubstituicaoCCPorEmpresa;

	private Map naturezas;
	private Map naturezasPorCentroResultado;
	private Map naturezasPorEmpresa;
	private Map naturezasPorProjeto;
	private Map planoContasPorEmpresa;
	
	private Map projetos;
	private Map parceiroTransportadoraNota;
	
	private Map tiposNegociacao;
	private Map cacheQueryLoteAberto;
	private Map cacheTCBINTSintetiza;
	private Map cencusemp;
	
	private ParametrosSistema paramSistema;
	private PreparedStatement pstmDELETE_INT;
	private PreparedStatement pstmDELETE_SINTETIZA;
	
	private PreparedStatement pstmDELETE_SINT_TCBINT;
	private PreparedStatement pstmDELETE_TCBINT;
	private PreparedStatement pstmDELETE_TCBLAN;
	private PreparedStatement pstmINSERT_TCBHLT; // Histórico do lançamento
	private PreparedStatement pstmINSERT_TCBINT;
	private PreparedStatement pstmINSERT_TCBLAN; // Lançamentos
	private PreparedStatement pstmINSERT_TCBLOT;
	
	private PreparedStatement pstmUPDATE_SITUACAO_TCBLOT;
	private PreparedStatement pstmQUERY_CABFINCENCUS;
	private PreparedStatement pstmQUERY_CAMPOS_DATA;
	
	private PreparedStatement pstmQUERY_DEBCRE;
	private PreparedStatement pstmQUERY_LANC_CONTAB;
	private PreparedStatement pstmQUERY_LIBERA;
	private PreparedStatement pstmQUERY_LOTE; // Lotes
	private PreparedStatement pstmRAT_AD_VALOR_INFORMADO;
	private PreparedStatement pstmQUERY_TCBLAN;
	private PreparedStatement pstmQUERY_LOTEABERTO;
	private PreparedStatement pstmQUERY_LOTEFECHADO;
	private PreparedStatement pstmQUERY_LOTEESTAABERTO;
	private PreparedStatement pstmQUERY_PROXLOTE;
	private PreparedStatement pstmQUERY_SINTETIZA;
	private PreparedStatement pstmQUERY_TCBHLT; // Histórico do lançamento
	private PreparedStatement pstmQUERY_TCBLOT;
	private PreparedStatement pstmDELETE_TCBLOT;
	private PreparedStatement pstmDELETE_TCBHLT;
	private PreparedStatement pstmQUERY_TGFBAIXA;
	private PreparedStatement pstmQUERY_TGFCAB;
	private PreparedStatement pstmQUERY_TGFCRI;
	private PreparedStatement pstmQUERY_TGFCUS;
	private PreparedStatement pstmQUERY_CUSTOORIGEM;
	private PreparedStatement pstmQUERY_TGFFIN;
	private PreparedStatement pstmQUERY_TGFJUM;
	private PreparedStatement pstmQUERY_TGFAVP;
	private PreparedStatement pstmQUERY_TGFLIV;
	private PreparedStatement pstmQUERY_TGFMBC;
	private PreparedStatement pstmQUERY_TGFNATFIN;
	private PreparedStatement pstmQUERY_TGFREDZ;
	private PreparedStatement pstmQUERY_TGFREN;
	private PreparedStatement pstmQUERY_TOTSERVICO;
	
	private PreparedStatement pstmQUERY_dTCBEMP;
	
	private PreparedStatement pstmUPDATE_LOTE;
	private PreparedStatement pstmUPDATE_TCBINT;
	private PreparedStatement pstmUPDATE_TCBINT_SOMA;
	private PreparedStatement pstmUPDATE_TCBINT_VLRLANC;
	private PreparedStatement pstmUPDATE_TCBLAN; // Lançamentos
	private PreparedStatement pstmUPDATE_TCBLAN_VLRLAN;
	private PreparedStatement pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA;
	private PreparedStatement pstmUPDATE_VLRLAN_COMP;
	
	private PreparedStatement pstmINSERT_TCBERR;
	
	private PreparedStatement pstmQUERY_LOADCACHE_TCBINT;
	private PreparedStatement pstmQUERY_LOADTCBINT;
	
	private PreparedStatement pstmINSERT_TCBPCI;
	
	private NativeSql pstmQUERY_TCBLANQTDE;
	private NativeSql pstmQUERY_TGFCUSITE;
	private NativeSql pstmQUERY_CUSTODEV;
	private NativeSql queUpdateTCBLANSequencia;
	private NativeSql queUpdateTCBLANSequenciaVlrLanc;
	private NativeSql queryTCBDEP;
	
	private NativeSql queryMovCredPisCofinsImob;
	private NativeSql queryBensSemConta;
	private NativeSql queryTCBPCI;
	
	private NativeSql pstmQUERY_TGFEMP;
	
	/**
	 * SimpleDateFormat keeps mutable state and these formats are instance fields, so a helper must
	 * not be used by more than one thread at a time.
	 */
	private SimpleDateFormat sdfDDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	
	private SimpleDateFormat sdfYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	// Formato para obter o ano
	private SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");
	
	/**
	 * This is true only when the system property debug-ctbz equals "true" in any case. A missing
	 * or other value gives false.
	 */
	private boolean debugctbz = Boolean.getBoolean("debug-ctbz");

	/**
	 * Because the match ignores case, ${nunico} and ${NUNICO} are both found.
	 */
	private static final Pattern regexPlaceHolderNunico = Pattern.compile("\\$\\{nunico\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private Timestamp startTime;
	
	private boolean temCriterioRateio = false;

	private int totalLctosNaoContab = 0;

	private long horaInicial;
	private String sqlInsertTcbhlt;
	private String sqlDeleteTcbhlt;
	private int ultNumlancInserted;

	private boolean paramCtbzRateioPorAD_Valor;
	private boolean temColunaTGFRAT_AD_VALOR;
	private int paramMaxBatchSizePstm;
	private Map<String, Integer> batchCountPstm;

	private Map<String, Map<String, String>> colunasAmbiguasPorQuery;
	
	private boolean paramCtbzVarCambMge47;
	private boolean paramCtbzMultPartidas;
	private boolean paramCtbzFiltraLivroPelaTgfliv;
	
	private static class ConsultaAuxiliar{
		String chaveAuxiliar;
		NativeSql sql;
	}
	
	private Map<String, ConsultaAuxiliar> consultasAuxiliares = new HashMap<String, ConsultaAuxiliar>();
	
	private List<BigDecimal> listEmpresa = new ArrayList<BigDecimal>();
	private List<BigDecimal> listEmpresaDaBaixa = new ArrayList<BigDecimal>();
	private Map<BigDecimal, String> mapTopsConsultasAuxiliares = new HashMap<BigDecimal, String>();
	private Map<BigDecimal, BigDecimal> empresaPlanoDeContasPorEmpresa = new HashMap<BigDecimal, BigDecimal>();
	private boolean temErroPlanosContasDiferentes;
	
	static {
		try {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			NULL_DTMOV = new Date(df.parse("01/01/1900").getTime());
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * The caches are created before the parameters are read. If any parameter fails, construction
	 * stops with an IllegalStateException and no helper is returned.
	 */
	public ContabilizacaoHelper() {
		this.chavePorQuery = new HashMap();
		
		this.mapDataUmDia = new HashMap();		
		this.mapDtInicioMes = new HashMap();
		this.mapDtFimMes = new HashMap();
		this.mapDtExec = new HashMap();
		this.mapDtInicioMesAnterior = new HashMap();
		this.mapDtFimMesAnterior = new HashMap();
		
		this.campoCalculado = new CampoCalculado();
		this.ctbsPorTop = new HashMap();
		this.planoContasPorEmpresa = new HashMap();
		this.naturezas = new HashMap();
		this.centroResultados = new HashMap();
		
		this.projetos = new HashMap();
		this.parceiroTransportadoraNota = new HashMap();
		this.aliquotas = new HashMap();
		
		this.naturezasPorCentroResultado = new HashMap();
		this.naturezasPorEmpresa = new HashMap();
		this.naturezasPorProjeto = new HashMap();
		this.historicos = new HashMap();
		this.tiposNegociacao = new HashMap();
		
		this.empresaContabilidade = new HashMap();
		this.formulasCompiladas = new HashMap();
		this.mapLoteAberto = new HashMap();
		
		this.cacheQueryLoteAberto = new HashMap();
		this.cencusemp = new HashMap();
		this.batchCountPstm = new HashMap();
		this.cacheTCBINTSintetiza = new HashMap();
		
		inicializaParametros();
		inicializarMapColunasAmbiguas();
	}

	private void inicializaParametros() {
		try {
			// All five parameters must exist and have the expected type. A missing one fails
			// unboxing and a wrong type fails the cast, and both are wrapped below.
			this.paramCtbzRateioPorAD_Valor = (Boolean) MGECoreParameter.getParameter("ctbz.contabiliza.rateio.por.valor");
			this.paramMaxBatchSizePstm = ((BigDecimal) MGECoreParameter.getParameter("maximo.batch.size.pstm")).intValue();
			this.paramCtbzVarCambMge47 = ((Boolean) MGECoreParameter.getParameter("ctbz.var.cambial.conforme.mge47")).booleanValue();
			this.paramCtbzMultPartidas = ((Boolean) MGECoreParameter.getParameter("ctbz.contabiliza.multiplas.partidas")).booleanValue();
			this.paramCtbzFiltraLivroPelaTgfliv = MGECoreParameter.getParameterAsBoolean("ctbz.filtra.lancamentos.livro.pela.tgfliv");
		} catch (Exception e){
			// The exception has no message of its own, so the real reason is only in its cause.
			final IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * For each query file, this maps a column name to the alias that query uses for it. For
	 * example, CODPROJ is read as CABCODPROJ in queTGFCAB.sql and queTGFLIV.sql, but as FINCODPROJ
	 * in queTGFFIN.sql.
	 */
	private void inicializarMapColunasAmbiguas(){
		this.colunasAmbiguasPorQuery = new HashMap<>();		
		
		final String keyCodProj = "CODPROJ";
		final String keyCodNat  = "CODNAT";
		
		final String valueFinCodProj = "FINCODPROJ";
		final String valueCabCodProj = "CABCODPROJ";
		final String valueCabCodNat  = "CABCODNAT";
		
		Map<String, String> mapTGFBAIXA = new HashMap<>();
		mapTGFBAIXA.put(keyCodProj, valueFinCodProj);
		this.colunasAmbiguasPorQuery.put("queTGFBAIXA.sql", mapTGFBAIXA);

		Map<String, String> mapTGFFIN = new HashMap<>();
		mapTGFFIN.put(keyCodProj, valueFinCodProj);
		this.colunasAmbiguasPorQuery.put("queTGFFIN.sql", mapTGFFIN);

		Map<String, String> mapTGFREN = new HashMap<>();
		mapTGFREN.put(keyCodProj, valueFinCodProj);
		this.colunasAmbiguasPorQuery.put("queTGFREN.sql", mapTGFREN);

		Map<String, String> mapTGFCAB = new HashMap<>();
		mapTGFCAB.put(keyCodProj, valueCabCodProj);
		mapTGFCAB.put(keyCodNat, valueCabCodNat);
		this.colunasAmbiguasPorQuery.put("queTGFCAB.sql", mapTGFCAB);

		Map<String, String> mapTGFJUM = new HashMap<>();
		mapTGFJUM.put(keyCodProj, valueFinCodProj);
		this.colunasAmbiguasPorQuery.put("queTGFJUM.sql", mapTGFJUM);

		Map<String, String> mapTGFLIV = new HashMap<>();
		mapTGFLIV.put(keyCodProj, valueCabCodProj);
		mapTGFLIV.put(keyCodNat, valueCabCodNat);
		this.colunasAmbiguasPorQuery.put("queTGFLIV.sql" , mapTGFLIV);
		
		Map<String, String> mapTGFAVP = new HashMap<>();
		mapTGFAVP.put(keyCodProj, valueFinCodProj);
		this.colunasAmbiguasPorQuery.put("queTGFAVP.sql" , mapTGFAVP);
	}
	
	/**
	 * Algumas queries precisam ter suas colunas renomeadas devido a conflitos de mesmo nome em diferentes tabelas
	 * Esse método verifica se a query e coluna desejadas existem no mapa e retorna o novo nome da coluna
	 * @param queryName
	 * @param columnName
	 * @return Novo nome da coluna ou o próprio nome caso não tenha no mapa
	 */
	private String getNomeColunaAmbiguaPorQuery(String queryName, String columnName){
		// A null query name, an unknown query or an unmapped column all return columnName
		// unchanged, so callers never receive null for a non-null column.
		String result = columnName;
		
		if(queryName != null){
			Map<String, String> columns = colunasAmbiguasPorQuery.get(queryName);
			if(columns != null && columns.containsKey(columnName)){
				result = columns.get(columnName);
			}
		}
		
		return result;
	}

	/**
	 * Lê o SQL do resource indicado, opcionalmente ajustando os left joins e
	 * trocando o nome do parceiro pela razão social, e substitui os nomes das
	 * tabelas temporárias.
	 *
	 * @param path caminho do resource no classpath
	 * @return conteúdo do resource
	 */
	public String getResource(String path, boolean arrumaLeftJoin, boolean trocaRazao)
		throws Exception
	{
		// Dialect 0 is treated as Oracle. It is read once per call and passed to arrumaLeftJoin
		// for every line, so dwfEntityFacade must be set before any resource is read.
		final boolean isOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;

		// The class loader resolves the path from the classpath root, so it must not start with a
		// slash. PATH_RESOURCE follows that form.
		InputStream in = getClass().getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IllegalStateException("Resource não encontrado: " + path);
		}
		// The bytes are decoded with the platform default charset, so non-ASCII text in the SQL
		// files depends on the JVM's encoding.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buf = new StringBuffer(512);
		String line = null;
		// readLine strips the line terminator, so each line is transformed on its own. Any rewrite
		// done by arrumaLeftJoin or trocaPorRazaoSocial cannot span two lines.
		while ((line = reader.readLine()) != null) {
			if (arrumaLeftJoin) {
				line = arrumaLeftJoin(line, isOracle);
			}
			
			if (trocaRazao) {
				// This needs paramSistema to be loaded first, because intTemRazaoParc is read from
				// it on every line.
				line = trocaPorRazaoSocial(line, this.paramSistema.intTemRazaoParc);
			}

			buf.append(line);
			// The newline is put back because the lines would otherwise be glued together. A "--"
			// comment would then swallow the SQL that follows it, and tokens from adjacent lines
			// would fuse.
			buf.append('\n');
		}

		// Verifica se o arquivo está vazio
		if (StringUtils.getEmptyAsNull(buf.toString()) == null) {
			throw new Exception("Arquivo " + path + " vazio!");
		}
		
		
		
		// Temporary table names are replaced on the whole buffer only after every line has been
		// processed, so they are never passed through the per-line rewrites.
		substituiNomeTabelasTemporarias(buf);
		return buf.toString();
	}

	/**
	 * This inner class is not static, so each instance belongs to one helper. Its strings start
	 * empty and its numbers start at zero instead of null.
	 */
	private class CampoCalculado {
		private String NATCTA = "";
		private String NATCTA2 = "";
		private double DIFICMS = 0;
		private double TOTPRODUTO = 0;
		private double TOTSERVICO = 0;
		private int CODHISTNAT = 0;
		private int CODHISTNAT2 = 0;
		private int CODNAT = 0;
	}

}
