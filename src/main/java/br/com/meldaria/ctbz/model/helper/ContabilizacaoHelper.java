package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.CachedResultPreparedStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.RecordableResultSet;
import br.com.meldaria.jape.dao.RecordableResultSetBuilder;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.ResultSetWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import bsh.Interpreter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Builds the prepared search statements for each accounting source. Each prepara method also
 * records, under the SQL file name, the key column that identifies a row of that query in
 * chavePorQuery.
 * <p>
 * The prepara methods build the statements once. The lanc methods then bind parameters and iterate
 * over the results, reusing the shared dadosLanc and the BeanShell interpreter.
 * <p>
 * Groups accounting entries that share the same accounts, cost center, project, history and type
 * into one entry, and binds date filters into the entry queries.
 * <p>
 * Resolves and opens the accounting lot for each entry. Prepared statements and two caches are
 * kept per instance: query results by company/month/range, and running lot counters by
 * company/lot/reference. The prepared statements, caches and lot map belong to one instance,
 * while the lock map is shared.
 */
public class ContabilizacaoHelper {

	/**
	 * Matches a history placeholder: two letters or digits between pipes, such as |A1| or |ab|, in
	 * any case. DOTALL has no effect here because the pattern has no dot.
	 */
	private static final Pattern regexHistorico = Pattern.compile("\\|[0-9a-z]{2}\\|", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


	private static final String PATH_RESOURCE = "br/com/meldaria/ctbz/model/resources/";

	/**
	 * Controle para evitar que múltiplas threads acessem a mesma empresa/lote.
	 * This map is static, so every helper instance in the JVM shares it. Its monitor also guards the
	 * wait/notify in getLock.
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
	// RateioItemProjeto
	private CachedResultPreparedStatement pstmQUERY_TGFITEPRO;

	// RateioItem
	private CachedResultPreparedStatement pstmQUERY_TGFITE;
	private CachedResultPreparedStatement pstmQUERY_TGFITEFIRSTITEM;

	// Rateio
	private CachedResultPreparedStatement pstmQUERY_TGFRAT;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_AUTO;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_FIN;
	
	private CampoCalculado campoCalculado;

	// Ambiente de execução
	private ConfiguracaoCtbz configCTBZ;

	private ConfiguracaoCtbzPDD configCtbzPDD;

	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;

	/**
	 * Added to the result element in the second transaction.
	 */
	private Element naoContsElement = new Element("naoContabilizados");
	private String msgErroHistorico;
	private EntityFacade dwfEntityFacade;

	// BeanShell Interpreter: motor de execução de fórmulas que utiliza beanshell
	private Interpreter bsh;

	// Conexao JDBC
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

	// Lista de CRs.
	private Map lisCRs = null;

	/** Serve para guardar os projetos já validados*/
	private Map lisPRJs = null;

	// Lista de Contas.
	private Map lisContas = null;

	/** Guarda, por movimento, a posição do parâmetro ${dia-a-dia} na query.*/
	private Map mapDataUmDia;
	private Map mapDtExec;
	private Map mapDtFimMes;
	private Map mapDtFimMesAnterior;
	private Map mapDtInicioMes;
	private Map mapDtInicioMesAnterior;

	private Map mapLoteAberto;
	private Map mapSubstituicaoCCPorEmpresa;

	private Map naturezas;

	/**
	 * Account records keyed as "nature:resultCenter".
	 */
	private Map naturezasPorCentroResultado;
	private Map naturezasPorEmpresa;

	/**
	 * Holds DynamicVO rows keyed by "codNat:codProj"; only lookups that found a row are stored.
	 */
	private Map naturezasPorProjeto;

	// Plano de Contas de Empresas (chave: CODEMPPLACTA).
	private Map planoContasPorEmpresa;
	
	private Map projetos;
	private Map parceiroTransportadoraNota;
	
	private Map tiposNegociacao;
	private Map cacheQueryLoteAberto;

	/**
	 * Values are either one LancTCBINT or a Collection of them, keyed by BigDecimal numLanc.
	 */
	private Map cacheTCBINTSintetiza;

	/**
	 * Company finance records keyed by BigDecimal company code, filled on first lookup.
	 */
	private Map cencusemp;
	
	private ParametrosSistema paramSistema;
	private PreparedStatement pstmDELETE_INT;

	// SINTETIZA
	private PreparedStatement pstmDELETE_SINTETIZA;
	
	private PreparedStatement pstmDELETE_SINT_TCBINT;
	private PreparedStatement pstmDELETE_TCBINT;
	private PreparedStatement pstmDELETE_TCBLAN;
	private PreparedStatement pstmINSERT_TCBHLT; // Histórico do lançamento
	private PreparedStatement pstmINSERT_TCBINT;

	/**
	 * Lançamentos. These statements are prepared once and reused on every call, so each call must
	 * set every parameter again or a value from the previous row is sent.
	 */
	private PreparedStatement pstmINSERT_TCBLAN;
	private PreparedStatement pstmINSERT_TCBLOT;
	
	private PreparedStatement pstmUPDATE_SITUACAO_TCBLOT;
	private PreparedStatement pstmQUERY_CABFINCENCUS;
	private PreparedStatement pstmQUERY_CAMPOS_DATA;
	
	private PreparedStatement pstmQUERY_DEBCRE;
	private PreparedStatement pstmQUERY_LANC_CONTAB;
	private PreparedStatement pstmQUERY_LIBERA;
	private PreparedStatement pstmQUERY_LOTE; // Lotes (fixos)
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

	// TGFCRI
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

	// TCBERR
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

	/**
	 * SimpleDateFormat keeps state while formatting, so this field must not be used by two threads
	 * at once.
	 */
	private SimpleDateFormat sdfYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	// Formato para obter o ano
	private SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");

	/**
	 * True only when the system property debug-ctbz is set to "true", in any case. A missing
	 * or other value gives false.
	 */
	private boolean debugctbz = Boolean.getBoolean("debug-ctbz");

	/**
	 * Because the match ignores case, ${nunico} and ${NUNICO} are both found and replaced.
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

	/**
	 * Counts rows added to each batch since its last flush, keyed by statement name.
	 */
	private Map<String, Integer> batchCountPstm;

	private Map<String, Map<String, String>> colunasAmbiguasPorQuery;
	
	private boolean paramCtbzVarCambMge47;
	private boolean paramCtbzMultPartidas;
	private boolean paramCtbzFiltraLivroPelaTgfliv;

	/**
	 * A null chaveAuxiliar means a single-row query; otherwise rows are indexed by that column.
	 */
	private static class ConsultaAuxiliar{
		String chaveAuxiliar;
		NativeSql sql;
	}
	
	private Map<String, ConsultaAuxiliar> consultasAuxiliares = new HashMap<String, ConsultaAuxiliar>();
	
	private List<BigDecimal> listEmpresa = new ArrayList<BigDecimal>();
	private List<BigDecimal> listEmpresaDaBaixa = new ArrayList<BigDecimal>();
	private Map<BigDecimal, String> mapTopsConsultasAuxiliares = new HashMap<BigDecimal, String>();

	/**
	 * Cache of chart-of-accounts company by company code, kept for the life of this helper.
	 */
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
		reader.close();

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
		private double DIFICMS=0.0;
		private double TOTPRODUTO=0.0;
		private double TOTSERVICO=0.0;
		private int CODHISTNAT = 0;
		private int CODHISTNAT2 = 0;
		private int CODNAT = 0;
	}


    /**
     * Identifies a lote by company and lote number: holds the pair passed to getLock, so
     * releaseLock can free the same pair.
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
     * Guarda dados de um mesmo lote ao longo do processamento, id. é codEmp, nroLote e dataReferencia.
     * Keeps the running last entry number and batch total next to the values read when the batch
     * was opened: the *Original fields start equal to ultLanc and totLote, and keep the values
     * the lot had when it was loaded.
     */
    private class LoteAberto {
        private BigDecimal codEmp;
        private BigDecimal nroLote;
        private Timestamp dataReferencia;
        /**
         * Total atual do lote
         */
        private double totLote = 0;
        /**
         * Total do lote no momento emq ue foi "aberto"
         */
        private double totLoteOriginal = 0;
        private int ultLanc = 0;
        /**
         * Último lançamento do lote no momento em que foi "aberto"
         */
        private int ultLancOriginal = 0;

        /**
         * Current and original values start equal. Only the current ones are meant to move during
         * processing, so changes made while the lot is open can be told from the state it was
         * loaded with.
         */
        public LoteAberto(BigDecimal codEmp, BigDecimal nroLote, Timestamp dataReferencia, int ultLanc, double totLote) {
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
							variaveis("queTGFFIN.sql", rsFin);
						}
						// Each title produces a pair of entries, "D" then "R", sharing one entry
						// number with the debit and credit accounts swapped.
						dadosSistema.tipLanc = TIPLANC_DEBITO;
						incluirLancamentoPDD(finVO, utilizaCentroResultado);
						dadosSistema.tipLanc = TIPLANC_CREDITO;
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
		if (TIPLANC_DEBITO.equals(dadosSistema.tipLanc)) {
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
		if (TIPLANC_DEBITO.equals(dadosSistema.tipLanc)) {
			pstmINSERT_TCBLAN.setBigDecimal(7, configCtbzPDD.getContaCredito());
			pstmINSERT_TCBLAN.setBigDecimal(8, configCtbzPDD.getContaDebito());
		} else {
			pstmINSERT_TCBLAN.setBigDecimal(7, configCtbzPDD.getContaDebito());
			pstmINSERT_TCBLAN.setBigDecimal(8, configCtbzPDD.getContaCredito());
		}

		pstmINSERT_TCBLAN.setBigDecimal(9, utilizaCentroResultado ? finVO.asBigDecimal("CODCENCUS") : BigDecimal.ZERO);
		pstmINSERT_TCBLAN.setBigDecimal(10,
				BigDecimalUtil.getValueOrZero(configCtbzPDD.getHistorico()));
		// When grouping is on, the complement gets a "SINTETIZA " prefix before translation. With
		// grouping 0 the prefix is empty.
		StringBuffer buf = new StringBuffer(configCtbzPDD.getAgruparLancamentos() == 0 ? "" : "SINTETIZA ");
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
			// writing to the database is enabled. Errors from that removal are ignored, and the
			// failure itself stops the run.
			if (configCtbzPDD != null && configCtbzPDD.isGravaBD() || configCTBZ != null && configCTBZ.isGravaBD()) {
				try {
					queDelLan(dadosSistema.empresa, dadosSistema.nrolote,
							new BigDecimal(dadosSistema.curNumLanc), dadosSistema.dataReferencia);
				} catch (Exception ex) {
				}
			}
			throw e;
		}
	}

    /**
     * Dados de um lançamento contábil, filled from the current dadosLanc by insereLancamentos.
     */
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

    /**
     * Column metadata used to detect when a temporary table no longer matches its original.
     */
    private static class TableColumn {
        String nome;
        int type;
        int size;
        int decDigits;
        String defValue;
    }

    private class ResumoPorLote {
        private Date referencia;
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
                    Lancamento lancamento = (Lancamento) ite.next();
                    lancamento.descricao = "Resultado da fórmula igual a zero. Lcto não contabilizado";
                    gravaErroCtbz(lancamento);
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
            if (!dadosLanc.lancamentos.isEmpty()) {
                DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");
                Iterator ite = dadosLanc.lancamentos.iterator();
                while (ite.hasNext()) {
                    Lancamento lancamento = (Lancamento) ite.next();
                    gravaErroCtbz(lancamento);
                    // Only entries already written to the lot need deleting.
                    if (lancamento.contabilizado) {
                        queDelLan(dadosSistema.empresa, dadosSistema.nrolote, lancamento.numlanc, dadosSistema.dataReferencia);
                    }
                    // The XML detail is kept only for runs without a schedule.
                    if (configCTBZ.getNuAgendamento() == null) {
                        // The check comes before the increment, so up to 101 elements are kept
                        // (counts 0 to 100). The counter still counts every failure.
                        if (totalLctosNaoContab <= 100) {
                            Element naoContElement = new Element("naoContabilizado");
                            XMLUtils.addContentElement(naoContElement, "numunico", String.valueOf(lancamento.nunico));
                            XMLUtils.addContentElement(naoContElement, "datnegociacao", lancamento.dtNeg == null ? "" : ddmmyyyyyFormat.format(lancamento.dtNeg));
                            XMLUtils.addContentElement(naoContElement, "codparc", String.valueOf(lancamento.codParc));
                            XMLUtils.addContentElement(naoContElement, "descricao", lancamento.descricao);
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
        dadosLanc.lancamentos.clear();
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

	/**
	 * Loads formula variables only for the prefixes the formula text mentions, matched without
	 * regard to case. When no row is found, empty variables are still defined so the formula can
	 * refer to them. Nothing is loaded without a formula or when usaCustos is false.
	 */
	private String buscarFormula(ResultSet rsLcto, String queryName, boolean usaCustos,
            ResultSet rsTGFITE, DynamicVO ctbVO) throws Exception {
        String codTipOper = queryName.equals("queTGFBAIXA.sql") ? "CODTIPOPERBAIXA" : "CODTIPOPER";

        String strFormula = buscarFormula(ctbVO);

        if (StringUtils.isNotEmpty(strFormula) && usaCustos) {
            // Item-level lookups need the item row, so they are skipped when rsTGFITE is null.
            if ((strFormula.toUpperCase().indexOf("CUSTODEV.") > -1) && rsTGFITE != null) {
                pstmQUERY_CUSTODEV.setNamedParameter("NUNOTA",rsTGFITE.getBigDecimal("NUNOTA"));
                pstmQUERY_CUSTODEV.setNamedParameter("SEQUENCIA",rsTGFITE.getBigDecimal("SEQUENCIA"));
                ResultSet rsCUSTODEV = pstmQUERY_CUSTODEV.executeQuery();
                if (rsCUSTODEV.next()) {
                    FormulaHelper.addVars(bsh, rsCUSTODEV, "CUSTODEV", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsCUSTODEV, "CUSTODEV", false);
                }
                rsCUSTODEV.close();
            }

            if (strFormula.toUpperCase().indexOf("CUSTOORIGEM.") > -1 && rsTGFITE != null) {
                pstmQUERY_CUSTOORIGEM.setInt(1, rsTGFITE.getInt("NUNOTA"));
                pstmQUERY_CUSTOORIGEM.setInt(2, rsTGFITE.getInt("SEQUENCIA"));

                ResultSet rsCUSTOORIGEM = pstmQUERY_CUSTOORIGEM.executeQuery();
                if (rsCUSTOORIGEM.next()) {
                    FormulaHelper.addVars(bsh, rsCUSTOORIGEM, "CUSTOORIGEM", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsCUSTOORIGEM, "CUSTOORIGEM", false);
                }

                rsCUSTOORIGEM.close();
            }

            if (strFormula.toUpperCase().indexOf("TGFCUSITE.") > -1 && rsTGFITE != null) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        rsTGFITE.getBigDecimal("NUNOTA"));
                pstmQUERY_TGFCUSITE.setNamedParameter("NUNOTA", rsTGFITE.getBigDecimal("NUNOTA"));
                pstmQUERY_TGFCUSITE.setNamedParameter("SEQUENCIA", rsTGFITE.getBigDecimal("SEQUENCIA"));
                pstmQUERY_TGFCUSITE.setNamedParameter("CODPROD", rsTGFITE.getBigDecimal("CODPROD"));
                // The entry/exit date takes priority, and the negotiation date is used only when
                // it is null.
                pstmQUERY_TGFCUSITE.setNamedParameter("DTNEG",cabVO.asTimestamp("DTENTSAI") != null ? cabVO.asTimestamp("DTENTSAI") : cabVO.asTimestamp("DTNEG"));

                ResultSet rsTGFCUSITE = pstmQUERY_TGFCUSITE.executeQuery();
                if (rsTGFCUSITE.next()) {
                    FormulaHelper.addVars(bsh, rsTGFCUSITE, "TGFCUSITE", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsTGFCUSITE, "TGFCUSITE", false);
                }

                rsTGFCUSITE.close();
            }

            // This lookup depends only on the note row, so it also runs when there is no item row.
            if (strFormula.toUpperCase().indexOf("TGFCUS.") > -1) {
                String USOPROD = "";

                // A TIPMOV of "F" filters for usage "M", and any other movement filters for "*".
                if ("F".equals(rsLcto.getString("TIPMOV"))) {
                    USOPROD = "M";
                } else {
                    USOPROD = "*";
                }

                pstmQUERY_TGFCUS.setInt(1, rsLcto.getInt("NUNOTA"));
                pstmQUERY_TGFCUS.setString(2, USOPROD);
                // The same reference date fills both date parameters of the query.
                pstmQUERY_TGFCUS.setTimestamp(3, rsLcto.getTimestamp("DTENTSAI") != null ? rsLcto.getTimestamp("DTENTSAI") : rsLcto.getTimestamp("DTNEG"));
                pstmQUERY_TGFCUS.setTimestamp(4, rsLcto.getTimestamp("DTENTSAI") != null ? rsLcto.getTimestamp("DTENTSAI") : rsLcto.getTimestamp("DTNEG"));

                ResultSet rsTGFCUS = pstmQUERY_TGFCUS.executeQuery();
                if (rsTGFCUS.next()) {
                    FormulaHelper.addVars(bsh, rsTGFCUS, "TGFCUS", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsTGFCUS, "TGFCUS", false);
                }

                rsTGFCUS.close();
            }
        }

        return strFormula;
    }

	private void contabilizar() throws Exception {
		// Without writing to the database, the period must stay within one calendar month of one
		// year. A period from the 31st of one month to the 1st of the next is rejected. The check
		// is skipped when either date is null.
		if (!configCTBZ.isGravaBD() && configCTBZ.getDataInicio() != null && configCTBZ.getDataFim() != null) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(configCTBZ.getDataInicio().getTime());
			int mesInicio = cal.get(Calendar.MONTH) + 1;
			int anoInicio = cal.get(Calendar.YEAR);

			cal.setTimeInMillis(configCTBZ.getDataFim().getTime());
			int mesFim = cal.get(Calendar.MONTH) + 1;
			int anoFim = cal.get(Calendar.YEAR);

			if (anoInicio != anoFim || mesInicio != mesFim) {
				throw new MGEModelException(
						"Período para gerar dia a dia não pode envolver mais de um mês quando não está gravando no Banco de Dados.");
			}
		}

		inicializaCTBZ();
		executaCTBZ();
	}

	private void criaTCBLAN(ResultSet rs, long intCodCR, long intCodProj, int intCodHist, int nroUnico,
			StringBuffer historicoFinal, DynamicVO ctbVO) throws Exception {
		// With multiple entries per document and no synthesis, rows of the same document share
		// NUMLANC and bump NUMSEQ, while a new document opens the next NUMLANC with sequence 1.
		// Otherwise each summed row gets its own NUMLANC.
		if (dadosLanc.booSoma) {
			if (paramCtbzMultPartidas && !dadosLanc.topTemParamSintetiza) {
				if (dadosSistema.ultNumDoc == dadosLanc.intNumeroUnico) {
					dadosSistema.curNumSeq++;
				} else {
					dadosSistema.curNumLanc = dadosSistema.curNumLanc + 1;
					dadosSistema.curNumSeq = 1;
					dadosSistema.ultNumDoc = dadosLanc.intNumeroUnico;
				}
			} else {
				dadosSistema.curNumLanc = dadosSistema.curNumLanc + 1;
			}

			// The lot cache is updated only after the new NUMLANC is known.
			atualizaCacheLotes(dadosSistema.curNumLanc, dadosSistema.totalLote);
		} else if ((paramCtbzMultPartidas) && (dadosSistema.ultNumDoc == dadosLanc.intNumeroUnico)
				&& !dadosLanc.topTemParamSintetiza) {
			dadosSistema.curNumSeq++;
		}

		pstmINSERT_TCBLAN.setBigDecimal(1, dadosSistema.empresa); // CODEMP
		pstmINSERT_TCBLAN.setBigDecimal(2, dadosSistema.nrolote); // NUMLOTECTB
		pstmINSERT_TCBLAN.setBigDecimal(3, BigDecimal.valueOf(dadosSistema.curNumLanc)); // NUMLANC
		// Remembers the last NUMLANC handed to the insert.
		ultNumlancInserted = dadosSistema.curNumLanc;

		pstmINSERT_TCBLAN.setDate(4, new Date(dadosSistema.dataReferencia.getTime())); // DTLANC
		pstmINSERT_TCBLAN.setBigDecimal(5,
				configCTBZ != null ? configCTBZ.getUsuarioLogado() : BigDecimal.ZERO);
		pstmINSERT_TCBLAN.setString(6, "S");
		pstmINSERT_TCBLAN.setBigDecimal(7, null);
		pstmINSERT_TCBLAN.setBigDecimal(8, new BigDecimal(dadosSistema.codCon));
		pstmINSERT_TCBLAN.setBigDecimal(9, new BigDecimal(intCodCR));
		pstmINSERT_TCBLAN.setBigDecimal(10, new BigDecimal(intCodHist));
		pstmINSERT_TCBLAN.setString(11, historicoFinal.toString().trim());
		// The value is stored unsigned and rounded to two decimals, so -12.34 is stored as 12.34
		// and its sign lives only in TIPLANC.
		pstmINSERT_TCBLAN.setDouble(12, Math.abs(BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2)));
		pstmINSERT_TCBLAN
				.setTimestamp(13, new Timestamp(TimeUtils.clearTime(dadosLanc.datMovto.getTime())));
		pstmINSERT_TCBLAN.setTimestamp(14, dadosLanc.datVenc);
		
		// A negative value flips the side: DC "D" becomes "R" and any other DC becomes "D". A
		// positive or zero value keeps "D" as "D" and maps anything else to "R". DC must not be
		// null.
		if (dadosSistema.vlrLanc < 0) {
			if (ctbVO.asString("DC").equals("D")) {
				dadosSistema.tipLanc = TIPLANC_CREDITO;
			} else {
				dadosSistema.tipLanc = TIPLANC_DEBITO;
			}
		} else {
			if (ctbVO.asString("DC").equals("D")) {
				dadosSistema.tipLanc = TIPLANC_DEBITO;
			} else {
				dadosSistema.tipLanc = TIPLANC_CREDITO;
			}
		}

		pstmINSERT_TCBLAN.setString(15, dadosSistema.tipLanc); // TIPLANC
		pstmINSERT_TCBLAN.setBigDecimal(16, dadosLanc.NumDoc);
		pstmINSERT_TCBLAN.setBigDecimal(17, BigDecimal.valueOf(intCodProj));
		pstmINSERT_TCBLAN.setBigDecimal(18, BigDecimal.valueOf(dadosSistema.curNumSeq));

		insereLancamentos("Sequência sem problema.", true, BigDecimal.valueOf(dadosSistema.curNumLanc),
				Math.abs(BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2)));
	}

	private void criaTabelasTemporarias() throws Exception {
		ResourceLock.LockHandle lockHnd = null;

		try {
			int dialeto = this.dwfEntityFacade.getDSDescriptor().getDialect();

			// Apenas uma thread por vez podera executar este metodo
			lockHnd = ResourceLock.getLock(this.getClass().getName());

			if (dialeto == 0) {// ORACLE
				// Oracle DDL commits implicitly, so it runs in an autonomous transaction on its
				// own session to keep that commit out of the current transaction.
				JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
					@Override
					public Object run() throws Exception {
						JdbcWrapper jdbc = null;
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							doCreateTables(jdbc.getConnection(), dialeto);
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
						return null;
					}
				});
			} else
				doCreateTables(jdbcWrapper.getConnection(), dialeto);
		} finally {
			if (lockHnd != null) {
				lockHnd.release();
			}
		}
	}

	private void doCreateTables(Connection c, int dialeto) throws Exception {
		DatabaseMetaData dbmd = c.getMetaData();
		String[] tabelas = { "TCBLAN", "TCBINT" };

		for (int i = 0; i < tabelas.length; i++) {
			// Dialect 1 gets a "#" prefix, which makes a session-local temporary table on SQL
			// Server.
			String tempTableName = ((dialeto == 1) ? "#" : "") + "SWTMP_" + tabelas[i];

			boolean criarTabela = true;

			if (dialeto == 0) {// ORACLE
				ResultSet rset = null;
				try {
					// Only Oracle keeps its global temporary table between runs. It is reused when
					// every column matches the original by name, size, type and decimals, and is
					// recreated otherwise. Other dialects always create.
					rset = dbmd.getTables(null, dbmd.getUserName(), tempTableName, null);
					criarTabela = false;
					if (rset.next()) {
						// tabela ja existe, verificar se as colunas estão iguais.
						Map colsTemp = buildTableColumns(dbmd, dbmd.getUserName(), tempTableName, null);
						Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i], null);
						// verificar se o numero de colunas é o mesmo
						if (colsTemp.size() == colsOrig.size()) {
							// checar tamanho e tipo
							Iterator ite = colsTemp.entrySet().iterator();
							while (ite.hasNext()) {
								TableColumn colTemp = (TableColumn) ((Map.Entry) ite.next()).getValue();
								TableColumn colOrig = (TableColumn) colsOrig.get(colTemp.nome);
								if (colOrig == null || colOrig.size != colTemp.size || colOrig.type != colTemp.type
										|| colOrig.decDigits != colTemp.decDigits) {
									// qq divergencia deve-se criar nova tabela
									criarTabela = true;
									break;
								}
							}
						} else {
							criarTabela = true;
						}
					} else {
						criarTabela = true;
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}

			if (criarTabela) {
				Statement stmt = c.createStatement();

				try {
					// The drop fails when the table does not exist yet, which is expected.
					stmt.executeUpdate("DROP TABLE " + tempTableName);
				} catch (SQLException ignored) {
				}

				StringBuffer sql = new StringBuffer();
				if (dialeto == 0) {// ORACLE
					sql.append("CREATE GLOBAL TEMPORARY TABLE ").append(tempTableName).append(" (");

					Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i], null);

					Iterator ite = colsOrig.entrySet().iterator();
					while (ite.hasNext()) {
						TableColumn col = (TableColumn) ((Map.Entry) ite.next()).getValue();
						sql.append(getOracleFieldScript(col));
						if (ite.hasNext()) {
							sql.append(",");
						}
					}
					// Rows disappear at every commit, so the data only lives within one
					// transaction.
					sql.append(") ON COMMIT DELETE ROWS");
				} else {
					// copia apenas a estrutura da tabela original (condicao sempre falsa)
					sql.append("SELECT * INTO ").append(tempTableName).append(" FROM ").append(tabelas[i])
							.append(" WHERE (CODEMP = 1 AND CODEMP = 2)");
				}

				stmt.executeUpdate(sql.toString());

				// descobrir as chaves primarias
				ResultSet rsetPKs = dbmd.getPrimaryKeys(null, dbmd.getUserName(), tabelas[i]);
				// Keying by KEY_SEQ keeps the key columns in their declared order, for example
				// (CODEMP, NUMLOTE, ...).
				Map pks = new TreeMap();
				Map colsDefValues = new TreeMap();
				while (rsetPKs.next()) {
					pks.put(rsetPKs.getInt("KEY_SEQ"), rsetPKs.getString("COLUMN_NAME"));
					if (dialeto == 1) { // Colunas do sql Server com default.
						colsDefValues.put(rsetPKs.getInt("KEY_SEQ"),

								buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i],
										rsetPKs.getString("COLUMN_NAME")));
					}
				}
				JdbcUtils.closeResultSet(rsetPKs);

				if (!pks.isEmpty()) {
					StringBuffer pkBuf = new StringBuffer();
					String pkName;
					if (dialeto == 0)
						pkName = tempTableName;
					else
						pkName = tempTableName + UIDGenerator.getNextID();

					pkBuf.append("ALTER TABLE ").append(tempTableName).append(" ADD CONSTRAINT PK_").append(pkName)
							.append(" PRIMARY KEY (");

					Iterator ite = pks.entrySet().iterator();
					while (ite.hasNext()) {
						String pkMember = (String) ((Map.Entry) ite.next()).getValue();
						pkBuf.append(pkMember);
						if (ite.hasNext()) {
							pkBuf.append(",");
						}
					}

					pkBuf.append(")");
					stmt.executeUpdate(pkBuf.toString());

					// COLUNA COM DEFAULT
					if ((dialeto == 1) && colsDefValues != null && !colsDefValues.isEmpty()) {
						Iterator ite1 = colsDefValues.entrySet().iterator();
						while (ite1.hasNext()) {

							Map colsValue = (Map) ((Map.Entry) ite1.next()).getValue();
							StringBuffer sbf = new StringBuffer();
							TableColumn tableColumn = null;

							if (colsValue != null && !colsValue.isEmpty()) {
								Iterator iteNext = colsValue.entrySet().iterator();
								while (iteNext.hasNext()) {
									// The lookup is filtered by a single column name, so the last
									// entry is the column itself.
									tableColumn = (TableColumn) ((Map.Entry) iteNext.next()).getValue();
								}

								if (tableColumn != null) {

									boolean isColTypeNumeric = colTypeNumeric(tableColumn.type);

									if (isColTypeNumeric && tableColumn.defValue != null) {
										sbf.append("ALTER TABLE ").append(tempTableName).append(" ADD CONSTRAINT ")
												.append("[DF_").append(tableColumn.nome).append("_")
												.append(tempTableName + UIDGenerator.getNextID()).append("] DEFAULT ")
												.append(tableColumn.defValue).append(" FOR [").append(tableColumn.nome)
												.append("]");
										stmt.executeUpdate(sbf.toString());
									}

								}
							}
						}
					}

				}
				JdbcUtils.closeStatement(stmt);
			}
		}
	}

	private boolean colTypeNumeric(int colType) {
		return colType == java.sql.Types.INTEGER || colType == java.sql.Types.SMALLINT
				|| colType == java.sql.Types.NUMERIC || colType == java.sql.Types.DECIMAL
				|| colType == java.sql.Types.BIGINT;

	}

	private Calendar dataAtualSemMilisegundos() {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		// Drops only the milliseconds, and seconds are kept.
		c.clear(Calendar.MILLISECOND);
		
		return c;
	}

	private Calendar dataAtual() {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		return c;
	}

	private void delINT(BigDecimal codEmp, BigDecimal nroLote, Timestamp datReferencia, BigDecimal numLanc)
			throws Exception {
		pstmDELETE_INT.setBigDecimal(1, codEmp);
		pstmDELETE_INT.setBigDecimal(2, nroLote);
		pstmDELETE_INT.setDate(3,  new Date(datReferencia.getTime()));
		pstmDELETE_INT.setBigDecimal(4, numLanc);
		pstmDELETE_INT.executeUpdate();
	}

	private void delTCBINT(String tipLanc, int numLanc, BigDecimal codEmp, BigDecimal nrolote,
			Timestamp dataReferencia, int nunico, String origem, BigDecimal sequencia) throws Exception {
		pstmDELETE_TCBINT.setBigDecimal(1, codEmp);
		pstmDELETE_TCBINT.setBigDecimal(2, nrolote);
		pstmDELETE_TCBINT.setDate(3, new Date(dataReferencia.getTime()));
		pstmDELETE_TCBINT.setString(4, tipLanc);
		pstmDELETE_TCBINT.setInt(5, numLanc);
		pstmDELETE_TCBINT.setInt(6, nunico);
		pstmDELETE_TCBINT.setString(7, origem);
		pstmDELETE_TCBINT.setBigDecimal(8, sequencia);

		// The delete is only queued here and runs once the batch limit is exceeded.
		executeBatchIfExcededLimit(pstmDELETE_TCBINT, "pstmDELETE_TCBINT");
	}

	private boolean dentroPeriodo(Calendar c1, Calendar c2) throws Exception {
		// Compares calendar days only, ignoring time, for example 20240131 <= 20240201. It is true
		// when c1 falls on or before c2's day.
		return Long.valueOf(sdfYYYYMMDD.format(c1.getTime())) <= Long
				.valueOf(sdfYYYYMMDD.format(c2.getTime()));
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
		long inicioQuery = dataAtual().getTimeInMillis();
		ResultSet rsMov = psMov.executeQuery();
		log("Query '"+movName+"' executada em "+TimeUtils.milisegundos2HHmmss(System.currentTimeMillis()-inicioQuery));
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
			String tipLanContraPartida = TIPLANC_CREDITO.equals(rsTCBLANQtdeTIPLANC.getString("TIPLANC")) ? TIPLANC_DEBITO : TIPLANC_CREDITO;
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

	
	/**
	 * codProduto stays null when the product is unknown, and the callers above use that to choose
	 * the message text.
	 */
	private class ContaProduto {
		String codConta = "";
		BigDecimal codProduto = null;
	}

	/**
	 * Account code and error text returned by getConta. Both fields start empty, so an unknown token,
	 * or a source that is absent, returns an empty account with no message rather than null; for a
	 * known source, an empty code means msgErro explains why.
	 */
	private class DadosConta {
		String codConta = "";
		String msgErro = "";
	}


	/**
	 * This is a read-only view over one project row. Getters cast by position, so the array must
	 * hold CODPROJ, IDENTIFICACAO, ATIVO, ANALITICO, CODCTACTB and CODCTACTB2 in that order, as
	 * BigDecimal or String. A different order or type fails with ClassCastException or gives wrong
	 * values.
	 */
	private static class Projeto {
		Object[] vet;

		Projeto(Object[] vet){
			this.vet = vet;
		}

		BigDecimal getCODPROJ() {
			return (BigDecimal) vet[0];
		}

		String getIDENTIFICACAO() {
			return (String) vet[1];
		}

		String getATIVO() {
			return (String) vet[2];
		}

		String getANALITICO() {
			return (String) vet[3];
		}

		BigDecimal getCODCTACTB() {
			return (BigDecimal) vet[4];
		}

		BigDecimal getCODCTACTB2() {
			return (BigDecimal) vet[5];
		}
	}

	

	/**
	 * Resolves the ledger account for one account token of the entry. A missing account is never
	 * thrown. It is reported in msgErro, with the entity code included only when that column is
	 * listed in colunas.
	 */
	private DadosConta getConta(ResultSet rs, String conta, long intCodCR, long intCodProj, String queryName, ResultSet rsTGFRAT, ResultSet rsTGFITE, boolean TGFRATactive, Map colunas, DynamicVO ctbVO) throws Exception {
		DadosConta dadosConta = new DadosConta();
		// These columns exist in more than one joined table, so their names depend on the query.
		String nomeColCODPROJ = getNomeColunaAmbiguaPorQuery(queryName, "CODPROJ");
		String nomeColCODNAT = getNomeColunaAmbiguaPorQuery(queryName, "CODNAT");

		if (conta.equals("PARC1")) {
			dadosConta.codConta = rs.getString("PARC1CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				// getValueOrZero prints 0 when CODPARC is null.
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 1.";
			}
		} else if (conta.equals("PARC2")) {
			dadosConta.codConta = rs.getString("PARC2CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 2.";
			}
		} else if (conta.equals("PARC3")) {
			dadosConta.codConta = rs.getString("PARC3CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 3.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 3.";
			}
		} else if (conta.equals("PARC4")) {
			dadosConta.codConta = rs.getString("PARC4CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 4.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 4.";
			}
		} else if (conta.matches(ADICIONAL_PARCEIRO)) {
			// The token is the prefix plus a two-digit suffix. For "AD_PARC05", substring(7,9) is
			// "05", so the dictionary field checked is AD_CODCTACTB05 and the row column read is
			// PARAD_CODCTACTB05. "AD_PARCTR05" does not match this pattern, because digits must
			// follow the C directly. It is handled by the transporter branch further down.
			FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Parceiro", "AD_CODCTACTB" + conta.substring(7,9));
			// If the Parceiro entity has no such additional field, the column is not read. The
			// empty account then produces the "adicional" message below.
			if (campoAdd == null) {
				dadosConta.codConta = null;
			} else {
				dadosConta.codConta = rs.getString("PARAD_CODCTACTB" + conta.substring(7,9));
			}
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil adicional.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil adicional.";
			} 
		} else if (conta.equals("EMP1")) {
			dadosConta.codConta = rs.getString("EMP1CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODEMP"))
					dadosConta.msgErro = "A Empresa Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODEMP")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "A Empresa está sem conta contábil 1.";
			} 
		} else if (conta.equals("EMP2")) {
			dadosConta.codConta = rs.getString("EMP2CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODEMP"))
					dadosConta.msgErro = "A Empresa Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODEMP")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "A Empresa está sem conta contábil 2.";
			}
		} else if (conta.equals("EMP3")) {
			dadosConta.codConta = rs.getString("EMP3CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODEMP"))
					dadosConta.msgErro = "A Empresa Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODEMP")).toString() + " está sem conta contábil 3.";
				else 
					dadosConta.msgErro = "A Empresa está sem conta contábil 3.";
			}
		} else if (conta.equals("PROJ")) {
			Projeto proj = getProjeto(rs.getBigDecimal(nomeColCODPROJ));
			// A null project account becomes an empty string, so the check below raises the
			// message. The message shows the project's own code, and 0 when that code is null.
			dadosConta.codConta = StringUtils.getNullAsEmpty(proj.getCODCTACTB());
			if (StringUtils.isEmpty(dadosConta.codConta)) {				
				dadosConta.msgErro = "O Projeto Código: " + BigDecimalUtil.getValueOrZero(proj.getCODPROJ()).toString() + " está sem conta contábil 1.";
			}
		} else if (conta.equals("PROJ2")) {
			Projeto proj = getProjeto(rs.getBigDecimal(nomeColCODPROJ));
			dadosConta.codConta = StringUtils.getNullAsEmpty(proj.getCODCTACTB2());
			if (StringUtils.isEmpty(dadosConta.codConta)) {				
				dadosConta.msgErro = "O Projeto Código: " + BigDecimalUtil.getValueOrZero(proj.getCODPROJ()).toString() + " está sem conta contábil 2.";
			}
		} else if (conta.equals("NAT")) {
			// For queTGFCAB and queTGFLIV, the nature account and code come from campoCalculado
			// rather than from a column of rs.
			dadosConta.codConta = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.NATCTA : rs.getString("NATCTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODNAT"))
					dadosConta.msgErro = "A Natureza Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODNAT")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "A Natureza está sem conta contábil 1.";
			} 
		} else if (conta.equals("NAT2")) {
			// The rateio NATCTA2 is preferred only when CENCUSCONST is N or R, the rateio result
			// set is active, and its NATCTA2 is non-zero. Otherwise the nature account comes from
			// the row or from campoCalculado.
			if ((ctbVO.asString("CENCUSCONST").equals("N") || ctbVO.asString("CENCUSCONST").equals("R")) && TGFRATactive && rsTGFRAT.getInt("NATCTA2") != 0) {
				dadosConta.codConta = rsTGFRAT.getString("NATCTA2");
			} else { 
				dadosConta.codConta = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.NATCTA2 : rs.getString("NATCTA2");
			} 
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODNAT"))
					dadosConta.msgErro = "A Natureza Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODNAT")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "A Natureza está sem conta contábil 2.";
			} 
		} else if (conta.equals("RAT")) {
			if (TGFRATactive) {
				if (rsTGFRAT.getInt("RATCTA") != 0) {
					dadosConta.codConta = rsTGFRAT.getString("RATCTA");
				} else {
					// The rateio's first nature account is used unless it is empty or "0", in
					// which case NATCTA2 is used.
					String natCta = (!StringUtils.isEmpty(rsTGFRAT.getString("NATCTA")) && !"0".equals(rsTGFRAT.getString("NATCTA"))) ? rsTGFRAT.getString("NATCTA") : rsTGFRAT.getString("NATCTA2");
					// The order of these checks sets the precedence. Nature by company wins
					// whenever booNatEmp is set. Otherwise nature by result center is used, unless
					// booNatProj is the only flag set. With no flag set at all, the CR route is
					// taken because !booNatProj is true.
					if (this.paramSistema.booNatEmp) {
						dadosConta.codConta = AbrirNatEmp(rsTGFRAT.getInt("CODNAT"), natCta);
					} else if (this.paramSistema.booNatCRCta || !this.paramSistema.booNatProj) {
						dadosConta.codConta = AbrirNatCR(rsTGFRAT.getInt("CODNAT"), intCodCR, natCta);
					} else if (this.paramSistema.booNatProj) {
						dadosConta.codConta = AbrirNatProj(rsTGFRAT.getInt("CODNAT"), intCodProj, natCta);
					}
				} 
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("NUFIN") && colunas.containsKey("ORIGEM"))
						dadosConta.msgErro = "O Rateio Nro Único: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUFIN")).toString() + " com origem " + StringUtils.getNullAsEmpty(rs.getString("ORIGEM")) + " está sem conta contábil.";
					else 
					dadosConta.msgErro = "O Rateio Nro Único: " + BigDecimalUtil.getValueOrZero(rsTGFRAT.getBigDecimal("NUFIN")).toString() + " com origem " + StringUtils.getNullAsEmpty(rsTGFRAT.getString("ORIGEM")) + " está sem conta contábil.";
				} 
			} 
			// Reached both when the rateio is inactive and when the rateio step found no account.
			// In either case the nature of the main row is tried through the same Emp / CR / Proj
			// choice. When this fallback also finds nothing, its message replaces the rateio
			// message.
			if (dadosConta.codConta.equals("")) {
				int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
				String natCta = getContaDaNatureza(queryName, rs);
				// The same precedence as the rateio branch above applies, so both paths resolve a
				// nature account the same way for the same parameters.
				if (this.paramSistema.booNatEmp) {
					dadosConta.codConta = AbrirNatEmp(codNat, natCta);
					if (StringUtils.isEmpty(dadosConta.codConta))
						dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Empresa Código: " + BigDecimalUtil.getValueOrZero(this.dadosLanc.natEmp).toString() + " está sem conta contábil.";
				} else if (this.paramSistema.booNatCRCta || !this.paramSistema.booNatProj) {
					dadosConta.codConta = AbrirNatCR(codNat, intCodCR, natCta);
					if (StringUtils.isEmpty(dadosConta.codConta))
						dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Centro de Resultado Código: " + BigDecimal.valueOf(intCodCR).toString() + " está sem conta contábil.";
				} else if (this.paramSistema.booNatProj) {
					dadosConta.codConta = AbrirNatProj(codNat, intCodProj, natCta);
					if (StringUtils.isEmpty(dadosConta.codConta))
						dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Projeto Código: " + BigDecimal.valueOf(intCodProj).toString() + " está sem conta contábil.";
				} 
			} 
		} else if (conta.equals("CTABCO")) {
			dadosConta.codConta = rs.getString("BCOCTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODCTABCOINT"))
					dadosConta.msgErro = "A Conta Bancária Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCTABCOINT")).toString() + " está sem conta contábil.";
				else 
					dadosConta.msgErro = "A Conta Bancária está sem conta contábil.";
			} 
		} else if (conta.equals("CPCTABCO")) {
			if (colunas.containsKey("CPCTABCO")) {
				dadosConta.codConta = rs.getString("CPCTABCO");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("CODCTABCOINTTRANS"))
						dadosConta.msgErro = "A Conta Bancária Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCTABCOINTTRANS")).toString() + " está sem conta contábil.";
					else 
						dadosConta.msgErro = "A Conta Bancária está sem conta contábil.";
				} 
			} else {
				dadosConta.codConta = rs.getString("BCOCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("FINCTABCO"))
						dadosConta.msgErro = "A Conta Bancária Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("FINCTABCO")).toString() + " está sem conta contábil.";
					else 
						dadosConta.msgErro = "A Conta Bancária está sem conta contábil.";
				} 
			} 
		} else if (conta.equals("TPV1") || conta.equals("TPV2")) {
			// Set only when a negotiation type is found, and used only to put its code in the
			// error message.
			DynamicVO tpvVO = null;
			// Only queTGFCAB brings both type accounts as columns. The other queries fetch
			// TipoNegociacao, and only when the row has a note.
			if (queryName.equals("queTGFCAB.sql")) {
				if (conta.equals("TPV1")) {
					dadosConta.codConta = rs.getString("TPN1CTA");
				} else {
					dadosConta.codConta = rs.getString("TPN2CTA");
				} 
			} else if (rs.getInt("NUNOTA") != 0) {
				try {					
					// The cache key joins the negotiation type code with the milliseconds of its
					// DHTIPVENDA. Different versions of the same code are therefore cached
					// separately. A FinderException leaves codConta empty, and the message below
					// is then written without a code.
					String cachedKey = rs.getBigDecimal("CODTIPVENDA") + ":" + rs.getTimestamp("DHTIPVENDA").getTime();
					tpvVO = (DynamicVO)tiposNegociacao.get(cachedKey);
					if (tpvVO == null) {
						tpvVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { rs.getBigDecimal("CODTIPVENDA"), rs.getTimestamp("DHTIPVENDA") });
						tiposNegociacao.put(cachedKey, tpvVO);
					}
					if (conta.equals("TPV1")) {
						dadosConta.codConta = tpvVO.asString("CODCTACTB_1");
					} else {
						dadosConta.codConta = tpvVO.asString("CODCTACTB_2");
					} 
				} catch (FinderException finderException) {}
			} 
			// "0" counts as no account here, as well as empty. For queTGFCAB the lookup is done
			// only to put the type code in the message. A row with NUNOTA 0 is reported as a
			// financial entry with no note, before any type is considered.
			if (StringUtils.isEmpty(dadosConta.codConta) || "0".equals(dadosConta.codConta)) {
				if (queryName.equals("queTGFCAB.sql"))
					try {
						String cachedKey = rs.getBigDecimal("CODTIPVENDA") + ":" + rs.getTimestamp("DHTIPVENDA").getTime();
						tpvVO = (DynamicVO)tiposNegociacao.get(cachedKey);
						if (tpvVO == null) {
							tpvVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { rs.getBigDecimal("CODTIPVENDA"), rs.getTimestamp("DHTIPVENDA") });
							tiposNegociacao.put(cachedKey, tpvVO);
						}
					} catch (FinderException finderException) {}
				if (rs.getInt("NUNOTA") == 0) {
					if (colunas.containsKey("NUFIN"))
						dadosConta.msgErro = "Contabilização do financeiro Nro Único: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUFIN")).toString() + " pelo Tipo de Negociação está sem vínculo a uma nota.";
					else 
						dadosConta.msgErro = "Contabilização do financeiro pelo Tipo de Negociação está sem vínculo a uma nota.";
				} else if (tpvVO != null) {
					dadosConta.msgErro = "O Tipo de Negociação Código: " + tpvVO.asBigDecimalOrZero("CODTIPVENDA").toString() + " está sem conta contábil " + ("TPV1".equals(conta) ? "1" : "2") + ".";
				} else {
					dadosConta.msgErro = "O Tipo de Negociação está sem conta contábil " + ("TPV1".equals(conta) ? "1" : "2") + ".";
				} 
			} 
		} else if (conta.equals("CFO")) {
			// The open item result set takes priority. Only queTGFLIV has CFOCTA on the main row,
			// and every other case reports that neither source is active.
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("CFOCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O CFOP: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODCFO")).toString() + " está sem conta contábil.";
				}
			} else if ("queTGFLIV.sql".equals(queryName)) {
				dadosConta.codConta = rs.getString("CFOCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("CODCFO"))
						dadosConta.msgErro = "O CFOP: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCFO")).toString() + " está sem conta contábil.";
					else 
						dadosConta.msgErro = "O CFOP está sem conta contábil.";
				}
			} else {
				// codConta stays empty here, so the substitution below is skipped.
				dadosConta.msgErro = "Não foi possível executar a Contabilização pelo CFOP. As tabelas TGFITE e TGFLIV não estão ativas.";
			}
		} else if (conta.equals("PROD")) {
			// Without an open item result set, only queTGFLIV and queTGFCAB are resolved, through
			// getContaProduto. For any other query, codConta and msgErro both stay empty, with no
			// error.
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PROCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 1.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					// codProduto is null when no product could be identified, so the message omits
					// the code.
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 1.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 1.";
				}
			}
		} else if (conta.equals("PRO2")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PRO2CTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 2.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 2.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 2.";
				}
			}
		} else if (conta.equals("PRO3")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PRO3CTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 3.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 3.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 3.";
				}
			}
		} else if (conta.equals("PRO4")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PRO4CTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 4.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 4.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 4.";
				}
			}
		} else if (conta.matches(ADICIONAL_PRODUTO)) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				// Same suffix rule as the partner case: "AD_PROD07" gives field AD_CODCTACTB07 and
				// column PROAD_CODCTACTB07. Unlike the partner case, a missing field gets its own
				// message.
				FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Produto", "AD_CODCTACTB" + conta.substring(7,9));
				if (campoAdd == null) {
					dadosConta.codConta = null;
					dadosConta.msgErro = "Não foi possível identificar a conta contábil, pois não foi encontrado campo adicional no Produto.";
				} else {
					dadosConta.codConta = rsTGFITE.getString("PROAD_CODCTACTB" + conta.substring(7,9));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil no campo adicional AD_CODCTACTB" + conta.substring(7,9) + ".";
					}
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto == null) {
						dadosConta.msgErro = "Não foi possível identificar a conta contábil, pois não foi encontrado campo adicional no Produto.";
					} else {
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil no campo adicional AD_CODCTACTB" + conta.substring(7,9) + ".";
					}
				}
			}
		} else if (conta.equals("NATXEMP")) {
			int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
			String natCta = getContaDaNatureza(queryName, rs);
			dadosConta.codConta = AbrirNatEmp(codNat, natCta);
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Empresa Código: " + BigDecimalUtil.getValueOrZero(this.dadosLanc.natEmp).toString() + " está sem conta contábil.";
			}
		} else if (conta.equals("NATXCR")) {
			int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
			String natCta = getContaDaNatureza(queryName, rs);
			dadosConta.codConta = AbrirNatCR(codNat, intCodCR, natCta);
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por C.R. Código: " + BigDecimal.valueOf(intCodCR).toString() + " está sem conta contábil.";
			}
		} else if (conta.equals("NATXPROJ")) {
			int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
			String natCta = getContaDaNatureza(queryName, rs);
			dadosConta.codConta = AbrirNatProj(codNat, intCodProj, natCta);
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Projeto Código: " + BigDecimal.valueOf(intCodProj).toString() + " está sem conta contábil.";
			}
		} else if (conta.equals("TITCTA") && colunas.containsKey("TITCTA")) {
			dadosConta.codConta = rs.getString("TITCTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODTIPTIT"))
					dadosConta.msgErro = "O Tipo de Título Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPTIT")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "O Tipo de Título está sem conta contábil 1.";
			} 
		} else if (conta.equals("TIT2CTA") && colunas.containsKey("TIT2CTA")) {
			dadosConta.codConta = rs.getString("TIT2CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODTIPTIT"))
					dadosConta.msgErro = "O Tipo de Título Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPTIT")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "O Tipo de Título está sem conta contábil 2.";
			} 
		} else if (conta.equals("TIT3CTA") && colunas.containsKey("TIT3CTA")) {
			dadosConta.codConta = rs.getString("TIT3CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODTIPTIT"))
					dadosConta.msgErro = "O Tipo de Título Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPTIT")).toString() + " está sem conta contábil 3.";
				else 
					dadosConta.msgErro = "O Tipo de Título está sem conta contábil 3.";
			} 
		} else if ((conta.equals("PARCTR1") || conta.equals("PARCTR2") || conta.equals("PARCTR3") || conta.equals("PARCTR4") || conta.matches(ADICIONAL_TRANSPORTADORA)) && colunas.containsKey("NUNOTA") && !BigDecimalUtil.isEmpty(rs.getBigDecimal("NUNOTA"))) {
			DynamicVO parcTranspVO = findParceiroTransportadoraNota(rs.getBigDecimal("NUNOTA"));
			if (parcTranspVO != null) {
				if (conta.equals("PARCTR1")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 1.";
					} 
				} else if (conta.equals("PARCTR2")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB2"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 2.";
					}
				} else if (conta.equals("PARCTR3")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB3"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 3.";
					} 
				} else if (conta.equals("PARCTR4")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB4"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 4.";
					}
				} else if (conta.matches(ADICIONAL_TRANSPORTADORA)) {
					// The suffix starts two characters later than in the partner tokens:
					// "AD_PARCTR03" gives substring(9,11) = "03".
					FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Parceiro", "AD_CODCTACTB" + conta.substring(9,11));
					if (campoAdd == null) {
						dadosConta.codConta = null;
						dadosConta.msgErro = "Não foi possível identificar a conta contábil, pois não foi encontrado campo adicional no Parceiro.";
					} else {
						dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("AD_CODCTACTB" + conta.substring(9,11)));
						if (StringUtils.isEmpty(dadosConta.codConta)) {
							dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil no campo adicional AD_CODCTACTB" + conta.substring(9,11) + ".";
						}
					}
				}
			} 
		} 
		// Substitui a conta encontrada pela conta configurada para a empresa, se houver
		if (!this.mapSubstituicaoCCPorEmpresa.isEmpty() && StringUtils.isNotEmpty(dadosConta.codConta)) {
			// Runs after every branch, so a configured replacement overrides any source, including
			// rateio and transporter accounts. The outer map is keyed by dadosSistema.empresa and
			// the inner map by the account as BigDecimal. BigDecimal.equals compares scale, so a
			// key of 10 does not match an account read as 10.0. Empty or null accounts are never
			// replaced, so their error messages stay intact.
			Map<BigDecimal, BigDecimal> mapEmpresa = (Map)this.mapSubstituicaoCCPorEmpresa.get(this.dadosSistema.empresa);
			if (mapEmpresa != null) {
				BigDecimal ccSubst = mapEmpresa.get(BigDecimalUtil.valueOf(dadosConta.codConta));
				if (ccSubst != null) {
					dadosConta.codConta = String.valueOf(ccSubst);
				}
			}
		}
		return dadosConta;
	}

    /**
     * Configurações de contabilização por TipoOPeracao: holds one TOP's CTB lines and flags telling
     * whether any of them uses the services or products total. lancLivro looks it up in ctbsPorTop
     * by "CODTIPOPER:0:origin".
     */
    private class ConjuntoCTB {
	Collection ctbVOs;

	boolean possuiTotServicos;

	boolean possuiTotProdutos;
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
	// A filter with ${nunico} selects the lines of one movement, so they are read again for each.
	if (ctb == null || regexPlaceHolderNunico.matcher(String.valueOf(getExpressaoParamCtbz(dadosLanc.origemMovto))).find()) {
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
	 * Compara dois NUBCO (número do lançamento bancário). Null só é igual a null; senão compara o
	 * valor com compareTo, sem considerar a escala.
	 */
	private boolean isNUBCOEquals(BigDecimal nuBco1, BigDecimal nuBco2) {
		if (nuBco1 == null || nuBco2 == null) {
			return nuBco1 == nuBco2;
		}
		return nuBco1.compareTo(nuBco2) == 0;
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

	/**
	 * Grava o historico de contabilizacao com o erro ocorrido, posicionando no registro para este agendamento.
	 * Este metodo pega as informacoes a atualizar dentro do objeto InfoAgendamento.
	 */
	private void gravaHistoricoDeErro(Exception e) throws Exception {
		// Without an agendamento number there is no key for the history row, so the error is not
		// recorded at all.
		if (configCTBZ.getNuAgendamento() == null)
			return;
		PersistentLocalEntity historicoCtbzEntity = null;
		DynamicVO historicoCtbzVO = null;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		StackTraceElement[] stackElement = e.getStackTrace();
		StringBuffer stackBuf = new StringBuffer();
		String message = e.getMessage();
		// A null message is replaced by a fixed text, so the stored text always starts with one
		// message line followed by one line per stack frame.
		stackBuf.append((message == null) ? "Sem mensagem de erro." : message).append("\n");
		for (int i = 0; i < stackElement.length; i++) {
			stackBuf.append(stackElement[i].toString()).append("\n");
		}
		try {
			// The row is keyed by agendamento, type "CTZ" and the startTime of this run, the same
			// values that key the lote history in TCBHLT.
			historicoCtbzEntity = dwfEntityFacade.findEntityByPrimaryKey("HistoricoContabilizacao", new Object[] { configCTBZ.getNuAgendamento(), "CTZ", startTime } );
			historicoCtbzVO = (DynamicVO) historicoCtbzEntity.getValueObject();
		} catch (FinderException fe) { // pode ser que, por algum motivo, quando
										// este metodo for chamado nao tenha sido
										// gravado ainda, entao vamos grava-lo.
			historicoCtbzVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoContabilizacao");
			// A row created here takes the current time as DHCTZ, not startTime.
			historicoCtbzVO.setProperty("NUAGENDCTZ", configCTBZ.getNuAgendamento());
			historicoCtbzVO.setProperty("TIPO", "CTZ");
			historicoCtbzVO.setProperty("DHCTZ", new Timestamp(System.currentTimeMillis()));
		}
		// The counters are copied from infoAgendamento as they stand when the error happens, so
		// partial progress is kept in the history.
		historicoCtbzVO.setProperty("TIPOEXEC", (configCTBZ.isExecAutomatica() ? "A" : "M"));
		historicoCtbzVO.setProperty("QTDLANCTOT", BigDecimal.valueOf(infoAgendamento.getQtdeTotalMov()));
		historicoCtbzVO.setProperty("QTDLANCCTZ", BigDecimal.valueOf(infoAgendamento.getQtdeContabilizados()));
		historicoCtbzVO.setProperty("QTDLANCNCTZ", BigDecimal.valueOf(infoAgendamento.getQtdeNaoContabilizados()));
		historicoCtbzVO.setProperty("MINUTOSCTZ", BigDecimal.valueOf(now.getTime() - infoAgendamento.getDataInicio().getTime()));
		historicoCtbzVO.setProperty("ERROEXEC", stackBuf.toString().toCharArray());
		if (historicoCtbzEntity != null)
			historicoCtbzEntity.setValueObject((EntityVO) historicoCtbzVO);
		else
			historicoCtbzEntity = dwfEntityFacade.createEntity("HistoricoContabilizacao", (EntityVO) historicoCtbzVO);
	}

	/**
	 * Grava o lote atual no historico de lotes (TCBHLT) deste agendamento, caso ainda nao esteja gravado.
	 */
	private void gravaHistoricoLotes() throws Exception {
		if (configCTBZ == null || configCTBZ.getNuAgendamento() == null)
			return;
		// The insert statement is prepared again on every call and closed in the finally, while
		// the query statement is reused across calls.
		pstmINSERT_TCBHLT = jdbcWrapper.getPreparedStatementForSearch(sqlInsertTcbhlt);
		ResultSet rs = null;
		try {
			// The query and the insert bind the same six values in the same order: agendamento,
			// "CTZ", startTime, lote, reference date and empresa. The insert runs only when the
			// query finds no row, so repeated calls for one lote leave a single history row.
			pstmQUERY_TCBHLT.setBigDecimal(1, configCTBZ.getNuAgendamento());
			pstmQUERY_TCBHLT.setString(2, "CTZ");
			pstmQUERY_TCBHLT.setTimestamp(3, startTime);
			pstmQUERY_TCBHLT.setBigDecimal(4, dadosSistema.nrolote);
			pstmQUERY_TCBHLT.setDate(5, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
			pstmQUERY_TCBHLT.setBigDecimal(6, dadosSistema.empresa);
			rs = pstmQUERY_TCBHLT.executeQuery();
			if (!rs.next()) {
				pstmINSERT_TCBHLT.setBigDecimal(1, configCTBZ.getNuAgendamento());
				pstmINSERT_TCBHLT.setString(2, "CTZ");
				pstmINSERT_TCBHLT.setTimestamp(3, startTime);
				pstmINSERT_TCBHLT.setBigDecimal(4, dadosSistema.nrolote);
				pstmINSERT_TCBHLT.setDate(5, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
				pstmINSERT_TCBHLT.setBigDecimal(6, dadosSistema.empresa);
				pstmINSERT_TCBHLT.executeUpdate();
			}
		} finally {
			if (rs != null)
				rs.close();
			pstmINSERT_TCBHLT.close();
		}
	}

	/**
	 * Grava os dados de um novo lote.
	 */
	private void gravaLote() throws Exception {
		ResultSet rs = null;
		// Only negative numbers are rejected here; zero passes.
		if (dadosSistema.nrolote.intValue() < 0)
			throw new Exception("Erro interno: N\u00famero do lote menor que zero!");
		try {
			pstmQUERY_TCBLOT.setBigDecimal(1, dadosSistema.empresa);
			pstmQUERY_TCBLOT.setBigDecimal(2, dadosSistema.nrolote);
			pstmQUERY_TCBLOT.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
			rs = pstmQUERY_TCBLOT.executeQuery();
			if (!rs.next()) {
				pstmINSERT_TCBLOT.setBigDecimal(1, dadosSistema.empresa);
				pstmINSERT_TCBLOT.setBigDecimal(2, dadosSistema.nrolote);
				// The lote date comes from the configuration's date iterator when a configuration
				// exists. The reference date is always bound at position 9.
				pstmINSERT_TCBLOT.setDate(3, new java.sql.Date((configCTBZ != null ? configCTBZ
						.getDataIterator().getTime() : dadosSistema.dataReferencia.getTime())));
				pstmINSERT_TCBLOT.setBigDecimal(4, BigDecimal.ZERO);
				// SimpleDateFormat without a locale uses the JVM default locale, so the day and
				// month names follow that locale.
				String comentario = "Lote Importado em "
						+ new SimpleDateFormat("EEEE',' dd',' MMMM', de 'yyyy', as ' HH:mm")
								.format(System.currentTimeMillis());
				pstmINSERT_TCBLOT.setString(5, comentario);
				pstmINSERT_TCBLOT.setString(6, "A");

				pstmINSERT_TCBLOT.setBigDecimal(7, BigDecimal.ZERO);
				// The creating user is taken from the configuration's logged user, then from the
				// PDD configuration, and is zero when neither gives one.
				pstmINSERT_TCBLOT
						.setBigDecimal(
								8,
								configCTBZ != null && configCTBZ.getUsuarioLogado() != null ? configCTBZ
										.getUsuarioLogado()
										: configCtbzPDD != null ? configCtbzPDD
												.getUsuarioLogado() : BigDecimal.ZERO);
				pstmINSERT_TCBLOT.setDate(9, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
				pstmINSERT_TCBLOT.executeUpdate();
				// The lote is read again after the insert to load TOTLOTE and ULTLANC as stored.
				// If that read finds no row, totalLote and the lancamento counters keep their
				// earlier values.
				rs.close();
				rs = pstmQUERY_TCBLOT.executeQuery();
				if (rs.next()) {
					FormulaHelper.addVars(bsh, rs, "queLote", false);
					dadosSistema.totalLote = rs.getBigDecimal("TOTLOTE").doubleValue();
					dadosSistema.curNumLanc = rs.getBigDecimal("ULTLANC").intValue();
					// iniNumLanc is set only for a lote created here. An existing lote leaves it
					// unchanged.
					dadosSistema.iniNumLanc = rs.getBigDecimal("ULTLANC").intValue();
				}
			} else {
				dadosSistema.totalLote = rs.getBigDecimal("TOTLOTE").doubleValue();
				dadosSistema.curNumLanc = rs.getBigDecimal("ULTLANC").intValue();
				FormulaHelper.addVars(bsh, rs, "queLote", false);
			}
			if (this.infoAgendamento != null)
				this.infoAgendamento.setNrolote(dadosSistema.nrolote);

			// The cache and TCBHLT are updated for both new and existing lotes.
			this.atualizaCacheLotes(dadosSistema.curNumLanc, dadosSistema.totalLote);
			// Grava dados na tabela de historico de lotes - TCBHLT.
			gravaHistoricoLotes();
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Apaga um lote (cabecalho) em TCBLOT e o seu historico em TCBHLT.
	 */
	private void deletaLote(BigDecimal empresa, BigDecimal nrolote, java.sql.Timestamp dataReferencia)
			throws Exception {
		ResultSet rs = null;
		try {
			pstmQUERY_TCBLOT.setBigDecimal(1, empresa);
			pstmQUERY_TCBLOT.setBigDecimal(2, nrolote);
			pstmQUERY_TCBLOT.setDate(3, new java.sql.Date(dataReferencia.getTime()));
			rs = pstmQUERY_TCBLOT.executeQuery();
			if (rs.next()) {
				// The TCBHLT delete is prepared only when the lote exists, and it is closed in the
				// finally.
				pstmDELETE_TCBHLT = jdbcWrapper.getPreparedStatementForSearch(sqlDeleteTcbhlt);
				pstmDELETE_TCBLOT.setBigDecimal(1, empresa);
				pstmDELETE_TCBLOT.setBigDecimal(2, nrolote);
				pstmDELETE_TCBLOT.setDate(3, new java.sql.Date(dataReferencia.getTime()));
				pstmDELETE_TCBLOT.executeUpdate();
				// The history is removed only for the current run key. Without an agendamento
				// number, only the TCBLOT row is deleted.
				if (configCTBZ != null && configCTBZ.getNuAgendamento() != null) {
					pstmDELETE_TCBHLT.setBigDecimal(1, configCTBZ.getNuAgendamento());
					pstmDELETE_TCBHLT.setString(2, "CTZ");
					pstmDELETE_TCBHLT.setTimestamp(3, startTime);
					pstmDELETE_TCBHLT.setBigDecimal(4, empresa);
					pstmDELETE_TCBHLT.setBigDecimal(5, nrolote);
					pstmDELETE_TCBHLT.setDate(6, new java.sql.Date(dataReferencia.getTime()));
					pstmDELETE_TCBHLT.executeUpdate();
				}
			}
		} finally {
			if (rs != null)
				rs.close();
			if (pstmDELETE_TCBHLT != null)
				pstmDELETE_TCBHLT.close();
		}
	}

	/**
	 * Returns the historico padrao description for the given history code.
	 * Text between | delimiters is removed.
	 */
	private String historicoPadrao(int codHist) throws Exception {
		String hisPad = "";

		// Code 0 returns empty and is neither cached nor looked up.
		if (codHist == 0)
			return "";
		if (historicos.containsKey(codHist))
			hisPad = (String) historicos.get(codHist);
		else {
			try {
				DynamicVO hisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoPadrao", new Object[] { new BigDecimal(codHist) });
				hisPad = StringUtils.getNullAsEmpty(hisVO.asString("HISTORICO"));
			} catch (FinderException ignored) {
				hisPad = "";
			}
			// Each pair of pipes is removed together with the text between them. For example,
			// "Venda |X| de bens" becomes "Venda  de bens", and an unpaired pipe stays. A code
			// that is not found is cached as empty, so it is not looked up again.
			hisPad = hisPad.replaceAll("\\|[^|]*\\|", "").trim();
			historicos.put(codHist, hisPad);
		}
		return hisPad.trim();
	}

	// Carrega os dados de contabilidade da empresa atual, guardando-os em
	// cache por empresa.
	private DynamicVO getEmpCTB() throws Exception {
		// BigDecimal keys compare by value and scale, so 1 and 1.0 are separate cache entries.
		DynamicVO empCtbVO = (DynamicVO) empresaContabilidade.get(dadosSistema.empresa);

		if (empCtbVO == null) {
			empCtbVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] { dadosSistema.empresa });
			empresaContabilidade.put(dadosSistema.empresa, empCtbVO);
		}
		return empCtbVO;
	}

	/**
	 * Agrupa os parametros em um InclusaoLctoInfo e delega para inclui(InclusaoLctoInfo).
	 */
	private boolean inclui(ResultSet rs, int nroUnico, boolean booPost, String queryName, ResultSet rsTGFRAT,
			ResultSet rsTGFITE, boolean TGFRATactive, Map colunas, DynamicVO ctbVO, CencusProjeto cenCusProjCabFin)
			throws Exception {
		InclusaoLctoInfo inc = new InclusaoLctoInfo();
		inc.rsetMov = rs;
		inc.nroUnico = nroUnico;
		inc.booPost = booPost;
		inc.queryName = queryName;
		inc.rsTGFRAT = rsTGFRAT;
		inc.rsTGFITE = rsTGFITE;
		inc.TGFRATactive = TGFRATactive;
		inc.colunas = colunas;
		inc.ctbVO = ctbVO;
		inc.cenCusProjCabFin = cenCusProjCabFin;
		return this.inclui(inc);
	}

	/**
	 * Classe que visa concentrar as informacoes a serem utilizadas no metodo
	 * <code>inclui</code> (informação de lançamento): the inputs for building one accounting entry
	 * from the current movement row and the configuration record ctbVO, also used for the per-row
	 * rateio path.
	 */
	private class InclusaoLctoInfo {
		ResultSet rsetMov;
		int nroUnico;
		boolean booPost;
		String queryName;
		ResultSet rsTGFRAT;
		ResultSet rsTGFITE;
		boolean TGFRATactive; // Usa TGFRAT ?
		boolean usa_AD_VALOR;
		/**
		 * Column names of the movement query, used to check whether an optional column such as the
		 * project code exists before reading it.
		 */
		Map colunas;
		DynamicVO ctbVO;
		CencusProjeto cenCusProjCabFin;
		long cabFinProj;
	}

    // Linha de centro de resultado (positional row): CODCENCUS, DESCRCENCUS, ATIVO, ANALITICO.
    private static class CentroResultado
    {
        /**
         * Positional row: index 0 CODCENCUS, 1 DESCRCENCUS, 2 ATIVO, 3 ANALITICO. The getters
         * cast, so the order and types must match the query.
         */
        Object[] vet;

        CentroResultado(Object[] vet) {
            this.vet = vet;
        }

        BigDecimal getCODCENCUS() {
            return (BigDecimal) vet[0];
        }

        String getDESCRCENCUS() {
            return (String) vet[1];
        }

        String getATIVO() {
            return (String) vet[2];
        }

        String getANALITICO() {
            return (String) vet[3];
        }
    }

    /**
     * Builds and, when booPost is set, inserts one entry. It returns false after reporting through
     * relatar whenever the value, date, account, CR or project is rejected.
     */
    private boolean inclui(InclusaoLctoInfo inf) throws Exception
    {
    	String nomeColCODPROJ = getNomeColunaAmbiguaPorQuery(inf.queryName, "CODPROJ");
    	String nomeColCODNAT = getNomeColunaAmbiguaPorQuery(inf.queryName, "CODNAT");
    	
    	verificaNroLote();
    	
    	// Reset so an entry rejected early does not carry the previous entry's value.
    	dadosSistema.vlrLanc = 0;
    	
    	// AD_VALOR keeps its sign here while the formula sees only the absolute value; the sign is
    	// applied again after the formula runs. For example, AD_VALOR -150.00 sets VLRDESDOB and
    	// VLRBAIXA to 150.0, a formula returning 150 then gives vlrLanc -150.
    	int sinal = 0;
    	// Ajusta valor para o configurado em AD_VALOR
        if(inf.TGFRATactive && inf.usa_AD_VALOR) 
        {
        	BigDecimal adValor = new BigDecimal(inf.rsTGFRAT.getDouble("AD_VALOR"));
    		sinal = adValor.signum();
        	double douAdValor = adValor.abs().doubleValue();
        	bsh.set("VLRDESDOB", douAdValor);
        	bsh.set("VLRBAIXA", douAdValor);
    	}

    	// Executa fórmula.
        String formula = buscarFormula(inf.rsetMov, inf.queryName, configCTBZ.isUsaCustos(), inf.rsTGFITE, inf.ctbVO);
    	// Must run after the bsh.set calls above, because the formula reads VLRDESDOB and VLRBAIXA
    	// from the interpreter.
    	dadosSistema.vlrLanc = executaFormula(formula, inf.ctbVO);
	    
	    // Counted even when the formula yields zero and the entry is rejected.
	    dadosLanc.qtdFormulasProcessadas++;
	    
	    if (sinal != 0) {
	    	dadosSistema.vlrLanc *= sinal;
	    }
	    
    	if (dadosSistema.vlrLanc == 0) {
    		relatarFormulaZERO();
    		return false;
    	} else {
    		if (inf.TGFRATactive && !inf.usa_AD_VALOR) {
    			// Percentage apportionment applies only without AD_VALOR, since AD_VALOR already
    			// holds this row's share. For example, 1000 at PERCRATEIO 33.33 gives 333.30.
    			dadosSistema.vlrLanc = BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc * inf.rsTGFRAT.getDouble("PERCRATEIO") / 100, 2);
    		}
    		
    		// Checked again because rounding to 2 places can reach zero: 0.01 at 10 percent gives
    		// 0.001, which rounds to 0.00.
    		if (dadosSistema.vlrLanc == 0) {
	    		relatarFormulaZERO();
	    		return false;
    		}
    	}

	    if (dadosSistema.booTemEmpresa)
	    {
    		 GregorianCalendar dataLancAtual = new GregorianCalendar();
    	     dataLancAtual.setTimeInMillis(dadosLanc.datMovto.getTime());

    	     GregorianCalendar dataIterator = new GregorianCalendar();
    	     dataIterator.setTimeInMillis(configCTBZ.getDataIterator().getTime());

    	     int mesMovto          =  dataLancAtual.get(Calendar.MONTH) + 1;
    	     int mesMovtoAtual     =  dataIterator.get(Calendar.MONTH)  + 1;

	    	 // Both month and year must match the iterated reference date; comparing months alone
	    	 // would accept the same month of another year.
	    	 if (mesMovto != mesMovtoAtual || dataLancAtual.get(Calendar.YEAR) != dataIterator.get(Calendar.YEAR))
	         {
	    		 DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		         // "[vazia]" is shown only when datMovto is the very object NULL_DTMOV.
		         dadosLanc.strParametro  = getDescricaoTipodataMov() + 
		                                     " " + (dadosLanc.datMovto == NULL_DTMOV ? "[vazia]" : ddmmyyyyyFormat.format(dadosLanc.datMovto));
	             
		         relatar("Data n\u00e3o est\u00e1 dentro do m\u00eas de refer\u00eancia.");
	             return false;
	         }
	    }

	    // Obtém natureza direto da tabela TGFRAT ou, então, do movimento principal.
	    int intCodNat; 
	    if (inf.TGFRATactive) {
	    	intCodNat = inf.rsTGFRAT.getInt("CODNAT");
	    } else {
	        
	        // Column names are resolved per query. For queTGFCAB.sql and queTGFLIV.sql without
	        // such a column, CODNAT comes from campoCalculado; for other queries it is 0.
	        if (inf.colunas.containsKey(nomeColCODNAT)) {
	        	intCodNat = inf.rsetMov.getInt(nomeColCODNAT);
	        } else {
	        	if ("queTGFCAB.sql".equals(inf.queryName) || "queTGFLIV.sql".equals(inf.queryName)) {
					intCodNat = campoCalculado.CODNAT;
	        	} else {
	        		intCodNat = 0;
	        	}
	        }
	    }

	    long intCodProj;
	    if (inf.TGFRATactive) {
	    	intCodProj = inf.rsTGFRAT.getLong("CODPROJ");
	    } else {
	        if (inf.colunas.containsKey(nomeColCODPROJ)) {
	        	intCodProj = inf.rsetMov.getLong(nomeColCODPROJ);
	        } else {
	        	intCodProj = 0;
	        }
	    }
	    
        // Two projects are kept apart. intCodProj comes from the apportionment or movement and
        // feeds getConta and traducao. codProjLanc follows the configured CODPROJ rule and is
        // validated and written to the entry.
        long intCodCR = 0;

        // Projeto

        long codProjLanc = 0;

	    // With a constant project, CODPROJ holds the code itself. Empty leaves 0, and a
	    // non-numeric value rejects the entry.
	    if ("S".equals(inf.ctbVO.asString("PROJCONST"))) // Projeto constante
	    {
            try {
                if (StringUtils.getEmptyAsNull(inf.ctbVO.asString("CODPROJ")) != null)
                	codProjLanc = Long.valueOf(inf.ctbVO.asString("CODPROJ"));
            }
            catch (Exception e) {
                dadosLanc.strParametro  = "";
                relatar("Projeto Constante inv\u00e1lido.");
                return false;
            }
	    }
	    else if ("C".equals(inf.ctbVO.asString("CODPROJ"))) // campo do item
	    { 
	    	codProjLanc = obtemProjetoSeTiver(inf, nomeColCODPROJ);
	    }
        else if ("F".equals(inf.ctbVO.asString("CODPROJ"))) // campo do financeiro
        {
	    	// Se for queTGFCAB sem projeto, usa o projeto do financeiro. Se não, usa o projeto do movimento.
        	if (inf.queryName.equals("queTGFCAB.sql") && inf.rsetMov.getLong(nomeColCODPROJ) == 0)
        	{
                if (inf.cenCusProjCabFin != null) {
                    codProjLanc = inf.cenCusProjCabFin.projeto;
                }
        	}
        	else {
        		codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        	}
        }
        else if ("R".equals(inf.ctbVO.asString("CODPROJ")))  	// Rateio do rateio por item ou rateio por cabeçalho
        {
        	if (inf.TGFRATactive) {
        		codProjLanc = inf.rsTGFRAT.getLong("CODPROJ");  // Rateio por item.
        	} else if (inf.queryName.equals("queTGFLIV.sql")) {
        		
        		if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
        			codProjLanc = 0;
        		} else {
        			codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        		}
        	} else {
        		
        		if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql")) {
        			if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
        				codProjLanc = 0;
        			} else {
        				codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        			}
        		} else {
        			codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        		}
        	}
        }
        else if ("N".equals(inf.ctbVO.asString("CODPROJ")))
        { 
        	// Order of precedence: apportionment project, then the financial header project (item
        	// and header queries only), then the movement's own column.
        	if (inf.TGFRATactive) {
        		codProjLanc = inf.rsTGFRAT.getLong("CODPROJ");
        	}
        	
        	if (codProjLanc == 0)
        	{
        		// Pega o projeto do financeiro.
                if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql")) {
                	if (inf.cenCusProjCabFin != null) {
                		codProjLanc = inf.cenCusProjCabFin.projeto;
                	} 
                	
                	if (codProjLanc == 0) {
                		codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
                	}
                }
        	}
        	
        	if (codProjLanc == 0) {
        		codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ); // código do projeto do item/cabeçalho
        	}
        }
	    
	    // Centro de Resultado
        
	    if ("S".equals(inf.ctbVO.asString("CENCUSCONST"))) // centro de resultado constante
	    {
	    	try {
				intCodCR = Long.valueOf(inf.ctbVO.asString("CODCENCUS"));
			} catch (Exception e) {
                dadosLanc.strParametro  = "";
                relatar("Centro De Resultado Constante inv\u00e1lido.");
                return false;
			}
	    }
	    else if (((!inf.ctbVO.asString("CODCENCUS").equals("O")) && (!inf.ctbVO.asString("CODCENCUS").equals("D"))))
	    {
            if ((inf.ctbVO.asString("CODCENCUS").equals("E")) || (inf.ctbVO.asString("CODCENCUS").equals("S")))
            {
            	intCodCR = inf.rsetMov.getLong("EMPCENCUS2");
            }
            else
            {
	            if (inf.ctbVO.asString("CODCENCUS").equals("1")) // CR da Empresa (parâmetro EMPCENCUS) 
	            {
	                // For origin "E" the CR comes from the company record; a missing record gives
	                // 0.
	                if ("E".equals(dadosLanc.origemMovto)) {
	                  DynamicVO empVO = findCenCusEmpresa(dadosLanc.codEmpNegoc);
	                  intCodCR = empVO == null ? 0 : empVO.asBigDecimalOrZero("CODCENCUS").longValue();
	                }
	                else {
	                	intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	                }
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("2")) // CR de despesas da Empresa (parâmetro EMPCENCUSDESP) 
		        { 
	                if ("E".equals(dadosLanc.origemMovto)) {
	                  DynamicVO empVO = findCenCusEmpresa(dadosLanc.codEmpNegoc);
	                  intCodCR = empVO == null ? 0 : empVO.asBigDecimalOrZero("CODCENCUSDESP").longValue();
	                }
	                else {
	                	intCodCR = inf.rsetMov.getLong("EMPCENCUS2");
	                }
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("C")) // CR do financeiro
	            {
	            	intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("F")) // CR do financeiro
	            {
	            	if (inf.queryName.equals("queTGFCAB.sql") && inf.rsetMov.getLong("FINCENCUS") == 0)
	        		{
	        			// Usa o CR do financeiro.
	                    if (inf.cenCusProjCabFin != null)  {
	                        intCodCR = inf.cenCusProjCabFin.cenCus;
	                    }
	        		} 
	            	else {
	            		intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            	}
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("R")) // rateio
	            {
	            	if (inf.TGFRATactive) {
	            		intCodCR = inf.rsTGFRAT.getLong("FINCENCUS");
	            	} else {
	            		// queTGFLIV
	            		if (inf.queryName.equals("queTGFLIV.sql"))
	            		{
	            			if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
	            				intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	            			} else {
	            				intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            			}
	            		}
	            		else
	            		{
	            			if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql")) {
	            				if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
	            					intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	            				} else {
	            					intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            				}
	            			} else {
	            				intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            			}
	            		}
	            	}
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("N"))
	            {
	            	// Same precedence as the "N" project rule: apportionment, then financial
	            	// header, then FINCENCUS.
	            	intCodCR = 0;
	            	if (inf.TGFRATactive) {
	            		intCodCR = inf.rsTGFRAT.getLong("FINCENCUS");
	            	}
                
	            	if (intCodCR == 0) 
	            	{
	            		// Pega o CR do financeiro.
	                    if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql"))
	                    {
	                    	if (inf.cenCusProjCabFin != null) {
	                    		intCodCR = inf.cenCusProjCabFin.cenCus;
	                    	} 
	                    	
	                    	if (intCodCR == 0) {
	                    		intCodCR = inf.rsetMov.getLong("FINCENCUS");
	                    	}
	                    }
	                }
	            	if (intCodCR == 0) {
	            		intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            	}
	            }
            }
	    }
	    else { // CR da Empresa (parâmetro EMPCENCUS) - constante
            intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	    }

	    // Conta.
	    
	    DadosConta dadosConta = null;
	    if (inf.ctbVO.asString("CTACTBCONST").equals("S")) { // Conta fixa.
	    	dadosSistema.codCon = inf.ctbVO.asString("CODCTACTB") == null ? "" : inf.ctbVO.asString("CODCTACTB");
	    }
	    else {
	        // Obtém código da conta através de um código.
        	dadosConta = getConta(inf.rsetMov, inf.ctbVO.asString("CODCTACTB"), intCodCR, intCodProj, inf.queryName, inf.rsTGFRAT, inf.rsTGFITE, inf.TGFRATactive, inf.colunas, inf.ctbVO);
    		dadosSistema.codCon = dadosConta.codConta == null ? "" : dadosConta.codConta.trim();
	    }

	    // The message depends on whether getConta ran: a fixed empty account has no error text of
	    // its own.
	    if (dadosSistema.codCon.trim().equals(""))
	    {
	    	if (dadosConta == null) {
                dadosLanc.strParametro  = "Conta Reduzida " + inf.ctbVO.asString("CODCTACTB");
                relatar("N\u00e3o foi informada a conta: " + dadosLanc.strParametro);
	    	} else {
	             dadosLanc.strParametro  = "Conta Reduzida " + inf.ctbVO.asString("CODCTACTB") + 
	                    													" - " + ajustaMensagem(inf.ctbVO.asString("CODCTACTB"));
	            relatar(dadosConta.msgErro);
	    	}
            return false;
	    }

	    dadosSistema.codCon = StringUtils.getEmptyAsNull(dadosSistema.codCon);
	    if (dadosSistema.codCon == null) {
	    	dadosSistema.codCon = "0";
	    }
	    
	    // A non-numeric account code throws NumberFormatException out of this method. "0",
	    // including the value set just above for an empty code, is rejected.
	    int intConta = Integer.valueOf(dadosSistema.codCon);
	    if (intConta == 0) {
            dadosLanc.strParametro  = "Conta Reduzida " + dadosSistema.codCon.trim();
	        relatar("N\u00e3o foi informada a conta: " + dadosLanc.strParametro);
	        return false;
	    }
	    
	    DynamicVO empCtbVO = getEmpCTB();
		if (dadosSistema.booTemEmpresa
				&& paramSistema.booValidarConta)
		{
			// Accounts already found are reused without another query. planoContasPorEmpresa is
			// keyed by CODEMPPLACTA, then by account code. Only analytic, active accounts are
			// accepted, and the first match is taken.
			if (!lisContas.containsKey(dadosSistema.codCon)) {

				try {
					// Obtém conta pra esta empresa.
					Map porConta = (Map) planoContasPorEmpresa.get(empCtbVO.asBigDecimal("CODEMPPLACTA"));
					if (porConta == null) {
						porConta = new HashMap();
						planoContasPorEmpresa.put(empCtbVO.asBigDecimal("CODEMPPLACTA"), porConta);
					}

					DynamicVO plaVO = (DynamicVO) porConta.get(dadosSistema.codCon);
					if (plaVO == null) {
						Collection c2 = dwfEntityFacade
								.findByDynamicFinderAsVO(new FinderWrapper("PlanoContaEmpresa",
										"this.CODEMP = ? AND this.CODCTACTB = ? AND this.ANALITICA = 'S' AND this.ATIVA = 'S'",

										new Object[] { empCtbVO.asBigDecimal("CODEMPPLACTA"),
												new BigDecimal(dadosSistema.codCon) }));

						if (c2.isEmpty())
						{
							relatar("Conta " + dadosSistema.codCon + " n\u00e3o existe para esta empresa.");
							return false;
						}

						plaVO = (DynamicVO) c2.iterator().next();
						porConta.put(dadosSistema.codCon, plaVO);
					}
					lisContas.put(dadosSistema.codCon, plaVO);
				} catch ( FinderException e) {
					relatar("Conta " + dadosSistema.codCon + " n\u00e3o existe para esta empresa.");
					return false;
				}
			}

			DynamicVO planoContaVO = (DynamicVO) lisContas.get(dadosSistema.codCon);

			boolean crObrigatorio  = planoContaVO.asBoolean("CENCUSOBRIG"); // pega no plano de contas por empresa.
			boolean prjObrigatorio = planoContaVO.asBoolean("PROJOBRIG");   // pega no plano de contas por empresa.

			// Mandatory CR and project are checked against codProjLanc before UTILPROJ can zero it
			// below.
			if (intCodCR == 0 && crObrigatorio)
			{
				dadosLanc.strParametro  = "Conta Reduzida " + dadosSistema.codCon;
				relatar("CR obrigat\u00f3rio n\u00e3o informado.");
				return false;
			}

			if (codProjLanc == 0 && prjObrigatorio) {
				dadosLanc.strParametro  = "Conta Reduzida " + dadosSistema.codCon;
				relatar("Projeto obrigat\u00f3rio n\u00e3o informado.");
				return false;
			}
		}
	
	    // Zero means no CR or project, so nothing is validated.
	    if (intCodCR != 0) {
	        if (!validaCR(intCodCR)) {
	            return false;
	        }
	    }
	    
	    if (codProjLanc != 0) {
		    if (!validaPRJ(codProjLanc)) {
		        return false;
		    }
	    }

	    // When the company uses projects, the history translation gets the final project.
	    // Otherwise the entry is written with no project.
	    if (empCtbVO.asBoolean("UTILPROJ"))
	    	intCodProj = codProjLanc;
	    else
	    	codProjLanc = 0;
	    
	    // Trata histórico.
	    int intCodHist = inf.ctbVO.asInt("CODHISTCTB");

	    StringBuffer historicoFinal = new StringBuffer();
	    // Without isConsidHist the history is only the marker "SINTETIZA". With it, the marker is
	    // prefixed to the built history with no space, for example "SINTETIZA" + "Pagto NF 123"
	    // gives "SINTETIZAPagto NF 123".
	    if (inf.ctbVO.asString("SINTETIZA").equals("S") && !configCTBZ.isConsidHist())
	    {
	        historicoFinal.append("SINTETIZA");
	    }
	    else
	    { 
	        if (intCodHist == 0)
	        {
	            if (("RAT".equals(inf.ctbVO.asString("CODCTACTB"))) && (inf.TGFRATactive)) {
	            	intCodHist = inf.rsTGFRAT.getInt("CODHISTCTB");
	            }
	            else if ("NAT".equals(inf.ctbVO.asString("CODCTACTB")))
	            {
	        		if (!"queTGFCAB.sql".equals(inf.queryName) && !"queTGFLIV.sql".equals(inf.queryName)) {
	        			intCodHist = inf.rsetMov.getInt("CODHISTNAT");
	        		}
	        		else {
	        			intCodHist = campoCalculado.CODHISTNAT;
	        		}               
            	}
            	else if (("NAT2").equals(inf.ctbVO.asString("CODCTACTB")))
            	{
            		if ((inf.ctbVO.asString("CENCUSCONST").equals("N") || inf.ctbVO.asString("CENCUSCONST").equals("R")) && (inf.TGFRATactive) && (inf.rsTGFRAT.getInt("NATCTA2") != 0)) {
            			intCodHist = inf.rsTGFRAT.getInt("CODHISTCTB2");
            		}
            		else {
                		if (!"queTGFCAB.sql".equals(inf.queryName) && !"queTGFLIV.sql".equals(inf.queryName)) {
                			intCodHist = inf.rsetMov.getInt("CODHISTNAT2");
                		}
                		else {
                			intCodHist = campoCalculado.CODHISTNAT2;
                		}               
            		}
            	} 
	        }
	        
	        // Falls back to the movement's CODHISTNAT column whenever no history code was found
	        // and that column exists.
	        if ((intCodHist == 0) && (inf.colunas.containsKey("CODHISTNAT")))
	        {
	        	intCodHist = inf.rsetMov.getInt("CODHISTNAT"); 
	        }

	    	// Obtém histórico padrão e o original, se houver.
	        historicoFinal.append(historicoPadrao(intCodHist));
    
	        if (dadosLanc.booSemHistCTB)
	        {
	        	historicoFinal.append(" ").append(dadosLanc.historico);
	        }
	        else
	        {
	        	historicoFinal.append(" ").append(traducao(inf.ctbVO.asString("HISTORICO"), intCodNat, intCodProj, inf.rsetMov.getLong("EMPCENCUS")));
	        }
	
	        // The financial history is never appended for the header, book or REDZ queries.
	        if (configCTBZ.isUsaHistFinanceiro() && !inf.queryName.equals("queTGFCAB.sql") && !inf.queryName.equals("queTGFLIV.sql") && !inf.queryName.equals("queREDZ.sql"))
	        {
	        	historicoFinal.append(" ").append(StringUtils.getNullAsEmpty(inf.rsetMov.getString("HISTORICO")));
	        }
        
	        if(inf.ctbVO.asString("SINTETIZA").equals("S") && configCTBZ.isConsidHist())
	    	{
	    		StringBuffer bufSintetiza = new StringBuffer("SINTETIZA");
	    		bufSintetiza.append(historicoFinal.toString().trim());
	    		historicoFinal = bufSintetiza;
	    	}
   	    }
    	// The entry is built before the optional post, which inserts what this call prepared.
    	criaTCBLAN(inf.rsetMov, intCodCR, codProjLanc, intCodHist, inf.nroUnico, historicoFinal, inf.ctbVO);


	    // Se configurado POST, já insere lcto na TCBLAN.
        if (inf.booPost)
        {
        	try 
        	{
        		BigDecimal seqNota = BigDecimal.ZERO;
        		// SEQNOTA stays zero when there is no item result set.
        		if (inf.rsTGFITE != null) seqNota =  inf.rsTGFITE.getBigDecimal("SEQNOTA");
        		queTCBLANBeforePost();
	            execTCBLANInsert();
	            queTCBLANAfterPost(seqNota);
        	} catch (Exception e) {
        		queTCBLANPostError(e);
			}
        }

        return true;
    }

    
	/**
	 * Only valid CRs are cached in lisCRs, so an invalid CR is looked up and reported again on
	 * every call. strParametro is set first so the report names the CR.
	 */
	private boolean validaCR(long intCodCR) throws Exception
    {
        dadosSistema.strCR = String.valueOf(intCodCR);

        if (!lisCRs.containsKey(dadosSistema.strCR))
	    {
            dadosLanc.strParametro              = "CR " + dadosSistema.strCR;

            // Valida existência, tipo e situação do CR.
            CentroResultado centroResultado = getCentroResultado(BigDecimal.valueOf(intCodCR));
        	if (centroResultado == null) {
                relatar("CR inexistente.");
                return false;
            } else if ("N".equals(centroResultado.getANALITICO())) {
                relatar("CR sint\u00e9tico.");
                return false;
            } else if ("N".equals(centroResultado.getATIVO())) {
                relatar("CR inativo.");
                return false;
            }
            lisCRs.put(dadosSistema.strCR, dadosSistema.strCR);
	    }

        return true;
    }

    private void inicializaVariaveis(){
        dadosSistema.intVezes = 0;
        dadosSistema.curDebito = 0.0;
        dadosSistema.curCredito = 0.0;
    }

    /**
     * Rewrites the SQL template for one movement. Without criteria, the two filter placeholders
     * are simply removed. With criteria, each date placeholder becomes a '?'. Its 1-based bind
     * index is recorded per movement so that injectFilterParams can skip it.
     */
    private String injectFilterCriteria(String sql, EntityDAO.CompiledCriteria criteria, String nomeTabela, String nomeMovimento, String nomeFiltro) throws Exception{
        StringBuffer sqlBuf = new StringBuffer(sql);
        int posParamDataUmDia = 0;
        int posParamDtInicioMes = 0;
        int posParamDtFimMes = 0;
        int posParamDtExec = 0;
        int posParamDtInicioMesAnterior = 0;
        int posParamDtFimMesAnterior = 0;
        if (criteria != null){
            String from = StringUtils.getEmptyAsNull(criteria.getFrom());
            String where = StringUtils.getEmptyAsNull(criteria.getWhere());
            Map camposData = new HashMap();
            Map nomesTabelas = new HashMap();
            // The movement name maps to its main table. Suffixed keys such as "LIVRO:TOP" add the
            // joined tables whose date columns may also appear in the filter.
            nomesTabelas.put(nomeMovimento, nomeTabela);
            if ("LIVRO".equals(nomeMovimento)){
                // This flag decides whether TGFLIV or TGFCAB is the main table for LIVRO. The
                // other table is registered under a suffixed key.
                if (paramCtbzFiltraLivroPelaTgfliv){
                    nomesTabelas.put(nomeMovimento, "TGFLIV");
                    nomesTabelas.put(nomeMovimento+":CAB", "TGFCAB");
                } else{
                    nomesTabelas.put(nomeMovimento, "TGFCAB");
                    nomesTabelas.put(nomeMovimento+":LIV", "TGFLIV");
                }
                nomesTabelas.put(nomeMovimento+":TOP", "TGFTOP");
                nomesTabelas.put(nomeMovimento+":PAR", "TGFPAR");
                nomesTabelas.put(nomeMovimento+":FEP", "TGFEMP");
                nomesTabelas.put(nomeMovimento+":TPV", "TGFTPV");
                nomesTabelas.put(nomeMovimento+":EMP", "TSIEMP");
                nomesTabelas.put(nomeMovimento+":CID", "TSICID");
                nomesTabelas.put(nomeMovimento+":CFO", "TGFCFO");
            }
            if ("JUROMULTA".equals(nomeMovimento)){
                nomesTabelas.put(nomeMovimento+":FIN", "TGFFIN");
            }
            camposData = findCamposData(nomesTabelas);
            // A custom filter is rejected unless its WHERE uses at least one date column known for
            // these tables.
            if (!temCampoData(where, camposData)) throw new MGEModelException("O filtro personalizado '"+nomeFiltro+"' deve ter pelo menos um campo data!");
            // Only BANCARIO wraps the date columns with onlyDate(...) before comparing them.
            if ("BANCARIO".equals(nomeMovimento)){
                where = truncaDatasParaComparacao(where, camposData);
            }
            StringUtils.replaceString("${from.tabelas.filtro}", from==null?"":from, sqlBuf, true);
            // The user expression is wrapped in parentheses after AND, so an OR inside it stays
            // grouped.
            StringUtils.replaceString("${expressao.filtro}", where==null?"":" AND ("+where+")", sqlBuf, true);
            // Every position is reset to 0 first. In injectFilterParams, 0 then matches no bind
            // index, so no slot is skipped for an absent placeholder. These maps are filled only
            // on this branch, when criteria is non-null.
            mapDataUmDia.put(nomeMovimento, new Integer(0));
            mapDtInicioMes.put(nomeMovimento, new Integer(0));
            mapDtFimMes.put(nomeMovimento, new Integer(0));
            mapDtExec.put(nomeMovimento, new Integer(0));
            mapDtInicioMesAnterior.put(nomeMovimento, new Integer(0));
            mapDtFimMesAnterior.put(nomeMovimento, new Integer(0));
            // Positions and counts are taken on the text before any placeholder becomes a '?'.
            String sqlOriginal = sqlBuf.toString();
            int posDataUmDia = sqlBuf.toString().indexOf("${dia-a-dia}");
            int posDtInicioMes = sqlBuf.toString().indexOf("${DtInicioMes}");
            int posDtFimMes = sqlBuf.toString().indexOf("${DtFimMes}");
            int posDtExec = sqlBuf.toString().indexOf("${DtExec}");
            int posDtInicioMesAnterior = sqlBuf.toString().indexOf("${DtInicioMesAnterior}");
            int posDtFimMesAnterior = sqlBuf.toString().indexOf("${DtFimMesAnterior}");
            if (posDataUmDia>-1){
                // The bind index is one more than the number of '?' and date placeholders before
                // the placeholder. For example, in "A = ? AND D >= ${DtInicioMes}" one '?' comes
                // first, so the index is 2.
                String parteSQL = sqlOriginal.substring(0, posDataUmDia);
                posParamDataUmDia = contaParametros(parteSQL);
                if (posParamDataUmDia>=0){
                    posParamDataUmDia++;
                    mapDataUmDia.put(nomeMovimento, new Integer(posParamDataUmDia));
                }
                StringUtils.replaceString("${dia-a-dia}", "?", sqlBuf, true);
            }
            if (posDtInicioMes>-1){
                String parteSQL = sqlOriginal.substring(0, posDtInicioMes);
                posParamDtInicioMes = contaParametros(parteSQL);
                if (posParamDtInicioMes>=0){
                    posParamDtInicioMes++;
                    mapDtInicioMes.put(nomeMovimento, new Integer(posParamDtInicioMes));
                }
                StringUtils.replaceString("${DtInicioMes}", "?", sqlBuf, true);
            }
            if (posDtFimMes>-1){
                String parteSQL = sqlOriginal.substring(0, posDtFimMes);
                posParamDtFimMes = contaParametros(parteSQL);
                if (posParamDtFimMes>=0){
                    posParamDtFimMes++;
                    mapDtFimMes.put(nomeMovimento, new Integer(posParamDtFimMes));
                }
                StringUtils.replaceString("${DtFimMes}", "?", sqlBuf, true);
            }
            if (posDtExec>-1){
                String parteSQL = sqlOriginal.substring(0, posDtExec);
                posParamDtExec = contaParametros(parteSQL);
                if (posParamDtExec>=0){
                    posParamDtExec++;
                    mapDtExec.put(nomeMovimento, new Integer(posParamDtExec));
                }
                StringUtils.replaceString("${DtExec}", "?", sqlBuf, true);
            }
            if (posDtInicioMesAnterior>-1){
                String parteSQL = sqlOriginal.substring(0, posDtInicioMesAnterior);
                posParamDtInicioMesAnterior = contaParametros(parteSQL);
                if (posParamDtInicioMesAnterior>=0){
                    posParamDtInicioMesAnterior++;
                    mapDtInicioMesAnterior.put(nomeMovimento, new Integer(posParamDtInicioMesAnterior));
                }
                StringUtils.replaceString("${DtInicioMesAnterior}", "?", sqlBuf, true);
            }
            if (posDtFimMesAnterior>-1){
                String parteSQL = sqlOriginal.substring(0, posDtFimMesAnterior);
                posParamDtFimMesAnterior = contaParametros(parteSQL);
                if (posParamDtFimMesAnterior>=0){
                    posParamDtFimMesAnterior++;
                    mapDtFimMesAnterior.put(nomeMovimento, new Integer(posParamDtFimMesAnterior));
                }
                StringUtils.replaceString("${DtFimMesAnterior}", "?", sqlBuf, true);
            }
        } else{
            StringUtils.replaceString("${from.tabelas.filtro}", "", sqlBuf, true);
            StringUtils.replaceString("${expressao.filtro}", "", sqlBuf, true);
        }
        return sqlBuf.toString();
    }

    /** Counts the bind marks in the text: each '?' and each date placeholder, which becomes one. */
    private static int contaParametros(String parteSQL) {
        int qtde = StringUtils.countChars(parteSQL, '?');
        String[] placeholders = {"${dia-a-dia}", "${DtInicioMes}", "${DtFimMes}", "${DtExec}", "${DtInicioMesAnterior}", "${DtFimMesAnterior}"};
        for (int i = 0; i < placeholders.length; i++) {
            qtde += (parteSQL.length() - parteSQL.replace(placeholders[i], "").length()) / placeholders[i].length();
        }
        return qtde;
    }

    /**
     * Each date column from camposData that is directly followed by <, > or = gets wrapped. For
     * example, "DTLANC >= ?" becomes "onlyDate(DTLANC) >= ?". Column names go into the regex
     * unescaped and are matched as whole words, ignoring case. A null WHERE is returned unchanged.
     */
    private String truncaDatasParaComparacao(String where, Map camposData){
        if (where != null){
            StringBuffer whereBuf = new StringBuffer(where);
            Iterator ite = camposData.entrySet().iterator();
            while (ite.hasNext()){
                Map.Entry entry = (Map.Entry)ite.next();
                String campoData = (String)entry.getValue();
                Pattern expressaoCampo = Pattern.compile("\\b"+campoData+"\\b\\s*[<>=]", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                Pattern campo = Pattern.compile("\\b"+campoData+"\\b", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                Matcher mExp = expressaoCampo.matcher(whereBuf);
                int indexExpFinder = 0;
                while (mExp.find(indexExpFinder)){
                    StringBuffer buffExpressao = new StringBuffer(mExp.group());
                    Matcher mCampo = campo.matcher(buffExpressao);
                    while (mCampo.find()){
                        buffExpressao.replace(mCampo.start(), mCampo.end(), "onlyDate("+mCampo.group()+")");
                    }
                    whereBuf.replace(mExp.start(), mExp.end(), buffExpressao.toString());
                    // The search resumes after the match just rewritten, so the same comparison is
                    // not wrapped twice.
                    indexExpFinder = mExp.end();
                }
            }
            where = whereBuf.toString();
        }
        return where;
    }

    /**
     * Binds the criteria parameters in order, starting at nextParam and skipping the indexes
     * reserved for date placeholders. It returns the next free index. For example, with nextParam
     * 1 and ${DtExec} at 2, the values go to 1, 3, 4 and so on.
     */
    private int injectFilterParams(PreparedStatement ps, EntityDAO.CompiledCriteria criteria, String nomeMovimento, int nextParam) throws Exception{
        int posData = ((Integer)mapDataUmDia.get(nomeMovimento)).intValue();
        int posDtInicioMes = ((Integer)mapDtInicioMes.get(nomeMovimento)).intValue();
        int posDtFimMes = ((Integer)mapDtFimMes.get(nomeMovimento)).intValue();
        int posDtExec = ((Integer)mapDtExec.get(nomeMovimento)).intValue();
        int posDtInicioMesAnterior = ((Integer)mapDtInicioMesAnterior.get(nomeMovimento)).intValue();
        int posDtFimMesAnterior = ((Integer)mapDtFimMesAnterior.get(nomeMovimento)).intValue();
        if (criteria != null && criteria.getParams() != null){
            Object[] values = criteria.getParams().toArray();
            for (int i=0;i<values.length;i++){
                Object value = values[i];
                // Any java.util.Date is converted to java.sql.Date so the driver receives an SQL
                // date type.
                if (value instanceof java.util.Date){
                    value = new Date(((java.util.Date)value).getTime());
                }
                // The checks repeat until the index is none of the reserved positions, so adjacent
                // slots are skipped in any order.
                int antesParam;
                do {
                    antesParam = nextParam;
                    if (nextParam == posData) nextParam++;
                    if (nextParam == posDtInicioMes) nextParam++;
                    if (nextParam == posDtFimMes) nextParam++;
                    if (nextParam == posDtExec) nextParam++;
                    if (nextParam == posDtInicioMesAnterior) nextParam++;
                    if (nextParam == posDtFimMesAnterior) nextParam++;
                } while (nextParam != antesParam);
                ps.setObject(nextParam, value);
                nextParam++;
            }
        }
        return nextParam;
    }

    /**
     * Sets dadosSistema.strPR as a side effect. Only projects that pass the checks are cached in
     * lisPRJs. A rejected project is looked up and reported again on every call.
     */
    private boolean validaPRJ(long intCodProj) throws Exception{
        dadosSistema.strPR = String.valueOf(intCodProj);
        if (!lisPRJs.containsKey(dadosSistema.strPR)){
            dadosLanc.strParametro = "PRJ "+dadosSistema.strPR;
            Projeto proj = getProjeto(BigDecimal.valueOf(intCodProj));
            if (proj == null){
                relatar("PRJ inexistente.");
                return false;
            }else if ("N".equals(proj.getANALITICO())){
                relatar("PRJ sintético.");
                return false;
            }else if ("N".equals(proj.getATIVO())){
                relatar("PRJ inativo.");
                return false;
            }
            lisPRJs.put(dadosSistema.strPR, dadosSistema.strPR);
        }
        return true;
    }

    private long obtemProjetoSeTiver(InclusaoLctoInfo inf, String descCODPROJ) throws Exception{
        // Returns 0 when the movement query has no such column. By JDBC rules, getLong also gives
        // 0 for SQL NULL.
        if (inf.colunas != null && inf.colunas.containsKey(descCODPROJ)) return inf.rsetMov.getLong(descCODPROJ);
        else return 0;
    }

    private String getDescricaoTipodataMov(){
        // Codes 1 to 11 name a specific date. Any other code falls back to the generic "Data".
        switch (dadosLanc.tipoDataMov){
            case 1:
                return "Data de vencimento";
            case 2:
                return "Data da baixa";
            case 3:
                return "Data de Ent/Saida";
            case 4:
                return "Data do movimento";
            case 5:
                return "Data da negociação";
            case 6:
                return "Data da conciliação";
            case 7:
                return "Data do lcto. bancário";
            case 8:
                return "Data do documento";
            case 9:
                return "Data da renegociação";
            case 10:
                return "Data de referência";
            case 11:
                return "Data de ref. ctbz do juro";
            default:
                return "Data";
        }
    }

    //Inserir na TCBLAN
    private void execTCBLANInsert() throws Exception{
        pstmINSERT_TCBLAN.executeUpdate();
        // The flag is set only after the insert returns without an exception.
        dadosLanc.temTCBLAN = true;
    }

    private void inicializaCTBZ() throws Exception{
        //Criar e preparar todos os prepared statements necessarios
        FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbcWrapper);
        preparedStatements();
        preparaTGFCUS();
        preparaTGFCUSITE();
        preparaCUSTODEV();
        preparaCUSTOORIGEM();
        preparaTGFCAB();
        preparaTGFFIN();
        preparaTGFBAIXA();
        preparaTGFMBC();
        preparaTGFLIV();
        preparaTGFREDZ();
        preparaTGFREN();
        preparaTGFJUM();
        preparaTGFAVP();
        preparaDadosFormula();
        verificaDiaADiaLancamentos();
        checarTGFRAT();
        inicializarNatureza();
        inicializarProjeto();
        inicializarCentroResultado();
        inicializarMapTopConsultaAuxiliar();
        mapSubstituicaoCCPorEmpresa = carregarCacheSubstituicaoPorEmpresa("CC");
    }

    private void checarTGFRAT() throws Exception{
        DatabaseMetaData md = jdbcWrapper.getConnection().getMetaData();
        // Uses the connection's user name as the schema. The flag is true if at least one matching
        // column row is returned.
        ResultSet rset = md.getColumns(null,md.getUserName(),"TGFRAT","AD_VALOR");
        temColunaTGFRAT_AD_VALOR = rset.next();
        rset.close();
    }

	// Executa contabilização da movimentação das tabela TGFBAIXA (Baixas)
	private void lancBaixa() throws Exception {
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");
		ResultSet rsTGFBAIXA = null;
		String formula = "";

		try {
			// The returned index is the next free parameter. The company is bound twice, to the
			// two company placeholders that follow the date filter.
			int nextParam = setParamDataIterator(pstmQUERY_TGFBAIXA, configCTBZ.getFiltroBaixa(), "BAIXA", 1);
			pstmQUERY_TGFBAIXA.setBigDecimal(nextParam, dadosSistema.empresa);
			pstmQUERY_TGFBAIXA.setBigDecimal(++nextParam, dadosSistema.empresa);
			// The recordable wrapper is what allows the rewind done for each NUBCO group.
			rsTGFBAIXA = RecordableResultSetBuilder.build(executaQueryMovimento(pstmQUERY_TGFBAIXA, "queTGFBAIXA"));
			// Obtém uma vez a lista de colunas.
			if (colTGFBAIXA == null) {
				colTGFBAIXA = new HashMap();
				int numColumns = rsTGFBAIXA.getMetaData().getColumnCount();

				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFBAIXA.getMetaData().getColumnLabel(j + 1);
					colTGFBAIXA.put(coluna, coluna);
				}
			}

			((RecordableResultSet) rsTGFBAIXA).startRecording();
			boolean hasRegister = rsTGFBAIXA.next();
			if (!hasRegister) {
				return;
			}
			if (infoAgendamento != null) {
				infoAgendamento.setStatusCtbz("B");
			}

			dadosSistema.executouBaixa = true;
			Map varsFormula = new HashMap();

			dadosLanc = new DadosLanc();
			dadosLanc.origemMovto = "B";
			dadosLanc.antNUBco = null;
			dadosLanc.strQueryName = "Baixas. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;
			int ultimoNUFIN = 0;
			while (hasRegister) {
				// Baixas arrive grouped by NUBCO. On the first row of a new group, the older
				// recording is dropped and the rows are read ahead to find the group's last NUFIN.
				// The cursor is then rewound to where recording started, so this row is processed
				// next.
				if (!isNUBCOEquals(dadosLanc.antNUBco, rsTGFBAIXA.getBigDecimal("NUBCO"))) {
					((RecordableResultSet) rsTGFBAIXA).discardPastRecording();
					ultimoNUFIN = getUltimoNuFinParaNubco(rsTGFBAIXA);
					((RecordableResultSet) rsTGFBAIXA).gotoStartRecording();
				}

				dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(bsh, rsTGFBAIXA, "queTGFBAIXA", true);
				preparaVariaveisEmpresa(rsTGFBAIXA.getBigDecimal("FINCODEMP"));
				preparaVariaveisEmpresaDaBaixa(rsTGFBAIXA.getBigDecimal("CODEMPBAIXA"));
				dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFBAIXA.getBigDecimal("FINCODEMP"));
				validaPlanoConta();
				dadosLanc.intCodParc = rsTGFBAIXA.getInt("CODPARC");
				dadosLanc.datNegocia = rsTGFBAIXA.getTimestamp("DTNEG");
				dadosLanc.intNumeroUnico = rsTGFBAIXA.getInt("NUFIN");
				variaveis("queTGFBAIXA.sql", rsTGFBAIXA);
				injetaConsultasAuxiliares(rsTGFBAIXA.getBigDecimal("CODTIPOPERBAIXA"), bsh, rsTGFBAIXA.getBigDecimal("NUFIN"));
				dadosLanc.datVenc = rsTGFBAIXA.getTimestamp("DTVENC");
				dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUMNOTA");
				Collection ctbs = getLinhasContabilizacao(rsTGFBAIXA.getBigDecimal("CODTIPOPERBAIXA"));
				dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				if (ctbs != null && !ctbs.isEmpty()) {
					// The first line's type, sequence and D/C are set before the line loop, so the
					// cheque check above already sees them.
					DynamicVO priCtbVO = (DynamicVO) ctbs.iterator().next();
					dadosLanc.codTipoPer = priCtbVO.asInt("CODTIPOPER");
					dadosLanc.seqCtb = priCtbVO.asBigDecimal("SEQUENCIA");
					dadosLanc.tipLanc = priCtbVO.asString("DC");
				}

				// Variáveis que serão utilizadas no agrupamento de cheques.
				varsFormula.put("TOTCHE", 0);
				FormulaHelper.addVars(bsh, varsFormula, "VARS", true);
				// Soma dados para totalização de cheque
				if (dadosSistema.booTemEmpresa) {
					// NumDoc precedence: NUDEV first, then NUCOMPENS when there is no NUBCO. With
					// cheque grouping, NOSSONUM comes before NUMDOC; in the last branch NUMDOC
					// comes first. A failed read keeps NUMNOTA.
					if (rsTGFBAIXA.getInt("NUDEV") > 0) {
						dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUDEV");
					} else if (rsTGFBAIXA.getInt("NUCOMPENS") > 0 && rsTGFBAIXA.getInt("NUBCO") == 0) {
						dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUCOMPENS");
					} else if (configCTBZ.isAgrupaTotCheque() && rsTGFBAIXA.getInt("NUBCO") != 0) {
						try {
							if (rsTGFBAIXA.getInt("NOSSONUM") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NOSSONUM");
							} else if (rsTGFBAIXA.getInt("NUMDOC") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUMDOC");
							}
						} catch (Exception e) {
							// Não faz nada
						}

						if (!isNUBCOEquals(dadosLanc.antNUBco, rsTGFBAIXA.getBigDecimal("NUBCO"))) {
							Pair statusValidaCheque = validaChequeCompleto(rsTGFBAIXA);
							hasRegister = (Boolean) statusValidaCheque.getSecond();
							if (!(Boolean) statusValidaCheque.getFirst()) {
								// When the cheque is not complete, the rest of this row is
								// skipped, including the next() at the loop end. Where the loop
								// resumes and whether it continues are decided by
								// validaChequeCompleto through the returned pair.
								continue;
							}
						}
						// TOTCHE carries the cheque value only on the group's last NUFIN. Every
						// other row keeps the 0 set above, so the cheque total is posted once per
						// NUBCO.
						if (rsTGFBAIXA.getInt("NUFIN") == ultimoNUFIN) {
							double vlrLanc = rsTGFBAIXA.getDouble("VLRLANC");
							double vlrMoeda = rsTGFBAIXA.getDouble("VLRMOEDALANC");
							varsFormula.put("VLRMOEDACHE", vlrMoeda);
							varsFormula.put("TOTCHE", vlrLanc);
							FormulaHelper.addVars(bsh, varsFormula, "VARS", true);
						}
					} else {
						try {
							if (rsTGFBAIXA.getInt("NUMDOC") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUMDOC");
							} else if (rsTGFBAIXA.getInt("NOSSONUM") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NOSSONUM");
							}
						} catch (Exception e) {
							// Não faz nada
						}
					}
				}

				// Número do documento com zeros à esquerda até 6 dígitos; acima disso, seguido do parceiro.
				dadosLanc.historico = String.valueOf(dadosLanc.NumDoc).length() < 6 ? StringUtils.stringZero(dadosLanc.NumDoc, 6)
						: String.valueOf(dadosLanc.NumDoc) + " " + rsTGFBAIXA.getString("PARCEIRO");
				// This is stored only after both NUBCO comparisons, so they always compare against
				// the previous row.
				dadosLanc.antNUBco = rsTGFBAIXA.getBigDecimal("NUBCO");
				Iterator ctbIte = ctbs.iterator();
				dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
				dadosSistema.ultTotalLote = dadosSistema.totalLote;
				antesDeProcessarTGFCTB(rsTGFBAIXA);
				if (ctbIte.hasNext()) {
					DynamicVO ctbVO = (DynamicVO) ctbIte.next();
					DynamicVO proxCtbVO;

					do {
						verificaJobCtbz();
						proxCtbVO = null;
						if (ctbIte.hasNext()) {
							proxCtbVO = (DynamicVO) ctbIte.next();
						}

						// Verifica se deve contabilizar a movimentação.
						if (ignorarContabilizacao(ctbVO, rsTGFBAIXA.getInt("FINCODEMP"))) {
							ctbVO = proxCtbVO;
							continue;
						}

						// strDM is empty when the date is null. TIPDT C uses the reconciliation
						// date and every other type uses DTLANC.
						if ("C".equals(ctbVO.asString("TIPDT"))) {
							dadosSistema.strDM = rsTGFBAIXA.getTimestamp("DTCONCILIACAO") == null ? "" : ddmmyyyyyFormat.format(rsTGFBAIXA.getTimestamp("DTCONCILIACAO"));
						} else {
							dadosSistema.strDM = rsTGFBAIXA.getTimestamp("DTLANC") == null ? "" : ddmmyyyyyFormat.format(rsTGFBAIXA.getTimestamp("DTLANC"));
						}

						FormulaHelper.addVars(bsh, getCamposCTB(ctbVO), "queTGFBAIXA", true);
						dadosSistema.intVezes++;
						dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						dadosLanc.strParametro = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
						dadosLanc.booSemHistCTB = StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null;
						dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						dadosLanc.tipLanc = ctbVO.asString("DC");

						// Obtendo data de movimentação
						if ("V".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTVENC");
							dadosLanc.tipoDataMov = 1;
						} else if ("B".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTBAIXA");
							dadosLanc.tipoDataMov = 2;
						} else if ("E".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTENTSAI");
							dadosLanc.tipoDataMov = 3;
						} else if ("C".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTCONCILIACAO");
							dadosLanc.tipoDataMov = 6;
						} else if ("M".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTLANC");
							dadosLanc.tipoDataMov = 7;
						} else {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTNEG");
							dadosLanc.tipoDataMov = 5;
						}

						// A missing date falls back to NULL_DTMOV, so later steps always receive a
						// date.
						if (dadosLanc.datMovto == null) {
							dadosLanc.datMovto = NULL_DTMOV;
						}

						// Busca a fórmula para verificar o uso da variável TOTCHE (agrupamento pelo total do cheque).
						formula = buscarFormula(ctbVO);

						// With TOTCHE in the formula but cheque grouping off, the line is only
						// reported and never posted. verificaIntegridade below still runs.
						if (!configCTBZ.isAgrupaTotCheque() && formula.indexOf("TOTCHE") > -1) {
							relatar("Não está marcado 'Agrupar pelo total do cheque?' e tem fórmula usando a variável TOTCHE.");
						} else {
							// RAT - Verifica se é a conta de rateio ou se a conta de contrapartida foi rateada
							if ("RAT".equals(ctbVO.asString("CODCTACTB")) || "N-R".indexOf(ctbVO.asString("CODCENCUS")) > -1 || (StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) && "N-R".indexOf(ctbVO.asString("CODPROJ")) > -1)) {
								// On false, the line falls back to a normal posting with the full
								// value.
								if (!lancRateio(rsTGFBAIXA, "queTGFBAIXA.sql", colTGFBAIXA, ctbVO, null)) {
									inclui(rsTGFBAIXA, rsTGFBAIXA.getInt("NUFIN"), true, "queTGFBAIXA.sql", null, null, false, colTGFBAIXA, ctbVO, null);
								}
							} else {
								inclui(rsTGFBAIXA, rsTGFBAIXA.getInt("NUFIN"), true, "queTGFBAIXA.sql", null, null, false, colTGFBAIXA, ctbVO, null);
							}
						}

						verificaIntegridade(rsTGFBAIXA, ctbVO, proxCtbVO, rsTGFBAIXA.getInt("FINCODEMP"));
						ctbVO = proxCtbVO;
					} while (ctbVO != null);
				}

				// The job counter goes up by one per movement row, not per accounting line.
				if (infoAgendamento != null) {
					infoAgendamento.addQtdeTotalMov(1);
				}

				analisaMovNaoContabilizado();
				hasRegister = rsTGFBAIXA.next();
			}

		} finally {
			// Runs even on error, so the __xqueries__ variable never carries into the next source.
			bsh.unset("__xqueries__");
			if (rsTGFBAIXA != null) {
				rsTGFBAIXA.close();
			}
		}
	}

	// Executa contabilização da movimentação das tabela TGFFIN (Financeiro)
	private void lancFin() throws Exception {
		ResultSet rsTGFFIN = null;

		try {
			// The financeiro query takes only the date-filter parameters, so the returned index is
			// not needed.
			setParamDataIterator(pstmQUERY_TGFFIN, configCTBZ.getFiltroFinanceiro(), "FINAN", 1);
			rsTGFFIN = executaQueryMovimento(pstmQUERY_TGFFIN, "queTGFFIN");
			// Obtém uma vez a lista de colunas.
			if (colTGFFIN == null) {
				colTGFFIN = new HashMap();
				int numColumns = rsTGFFIN.getMetaData().getColumnCount();

				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFFIN.getMetaData().getColumnLabel(j + 1);
					colTGFFIN.put(coluna, coluna);
				}
			}
			boolean hasRegister = rsTGFFIN.next();
			if (!hasRegister) {
				return;
			}
			if (infoAgendamento != null) {
				infoAgendamento.setStatusCtbz("F");
			}
			dadosSistema.executouFinanceiro = true;

			dadosLanc = new DadosLanc();
			dadosLanc.origemMovto = "F";
			dadosLanc.strQueryName = "Financeiro. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;

			while (hasRegister) {

				dadosLanc.booSoma = true;
				inicializaVariaveis();

				// Ignora o lançamento quando NURENEG contém uma negociação financeira de receita ou despesa.
				if (!(rsTGFFIN.getInt("NURENEG") != 0 && rsTGFFIN.getInt("RECDESP") != 0)) {
					FormulaHelper.addVars(bsh, rsTGFFIN, "queTGFFIN", true);
					preparaVariaveisEmpresa(rsTGFFIN.getBigDecimal("FINCODEMP"));
					dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("FINCODEMP"));
					validaPlanoConta();
					dadosLanc.intCodParc = rsTGFFIN.getInt("CODPARC");
					dadosLanc.datNegocia = rsTGFFIN.getTimestamp("DTNEG");
					dadosLanc.intNumeroUnico = rsTGFFIN.getInt("NUFIN");
					variaveis("queTGFFIN.sql", rsTGFFIN);
					injetaConsultasAuxiliares(rsTGFFIN.getBigDecimal("CODTIPOPER"), bsh, rsTGFFIN.getBigDecimal("NUFIN"));
					dadosLanc.datVenc = rsTGFFIN.getTimestamp("DTVENC");

					dadosLanc.NumDoc = rsTGFFIN.getBigDecimal("NUMNOTA");
					// Número da nota com zeros à esquerda até 6 dígitos; acima disso, seguido do parceiro.
					dadosLanc.historico = String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("NUMNOTA"))).length() < 6 ? StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("NUMNOTA")), 6)
							: String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("NUMNOTA"))) + " " + rsTGFFIN.getString("PARCEIRO");

					Collection ctbs = getLinhasContabilizacao(rsTGFFIN.getBigDecimal("CODTIPOPER"));
					dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
					Iterator ctbIte = ctbs.iterator();
					dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
					dadosSistema.ultTotalLote = dadosSistema.totalLote;
					antesDeProcessarTGFCTB(rsTGFFIN);
					if (ctbIte.hasNext()) {
						DynamicVO ctbVO = (DynamicVO) ctbIte.next();
						DynamicVO proxCtbVO;
						do {
							verificaJobCtbz();
							proxCtbVO = null;
							if (ctbIte.hasNext()) {
								proxCtbVO = (DynamicVO) ctbIte.next();
							}

							// Verifica se deve contabilizar a movimentação.
							if (ignorarContabilizacao(ctbVO, rsTGFFIN.getInt("FINCODEMP"))) {
								ctbVO = proxCtbVO;
								continue;
							}
							FormulaHelper.addVars(bsh, getCamposCTB(ctbVO), "queTGFFIN", true);
							dadosSistema.intVezes++;
							dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
							dadosLanc.strParametro = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
							dadosLanc.booSemHistCTB = StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null;
							dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
							dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
							dadosLanc.tipLanc = ctbVO.asString("DC");

							if ("V".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTVENC");
								dadosLanc.tipoDataMov = 1;
							} else if ("B".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTBAIXA");
								dadosLanc.tipoDataMov = 2;
							} else if ("E".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTENTSAI");
								dadosLanc.tipoDataMov = 3;
							} else if ("M".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTMOV");
								dadosLanc.tipoDataMov = 4;
							} else {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTNEG");
								dadosLanc.tipoDataMov = 5;
							}

							if (dadosLanc.datMovto == null) {
								dadosLanc.datMovto = NULL_DTMOV;
							}
							// RAT - Verifica se é a conta de rateio ou se a conta de contrapartida foi rateada
							if ("RAT".equals(ctbVO.asString("CODCTACTB")) || "N-R".indexOf(ctbVO.asString("CODCENCUS")) > -1 || (StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) && "N-R".indexOf(ctbVO.asString("CODPROJ")) > -1)) {
								if (!lancRateio(rsTGFFIN, "queTGFFIN.sql", colTGFFIN, ctbVO, null)) {
									inclui(rsTGFFIN, rsTGFFIN.getInt("NUFIN"), true, "queTGFFIN.sql", null, null, false, colTGFFIN, ctbVO, null);
								}
							} else {
								inclui(rsTGFFIN, rsTGFFIN.getInt("NUFIN"), true, "queTGFFIN.sql", null, null, false, colTGFFIN, ctbVO, null);
							}
							verificaIntegridade(rsTGFFIN, ctbVO, proxCtbVO, rsTGFFIN.getInt("FINCODEMP"));
							ctbVO = proxCtbVO;
						} while (ctbVO != null);
					}

					if (infoAgendamento != null) {
						infoAgendamento.addQtdeTotalMov(1);
					}

					analisaMovNaoContabilizado();
				}

				hasRegister = rsTGFFIN.next();
			}
		} finally {
			bsh.unset("__xqueries__");
			if (rsTGFFIN != null) {
				rsTGFFIN.close();
			}
		}
	}

	/**
	 * Runs once per movement row, before that row's CTB lines are iterated. It resets the AD_VALOR
	 * flag first, so one row's result never carries into the next.
	 */
	private void antesDeProcessarTGFCTB(ResultSet rsetMov) throws Exception{
		dadosSistema.lancPorRateio_AD_VALOR = false;
		if (paramCtbzRateioPorAD_Valor && temColunaTGFRAT_AD_VALOR){
			// The rateio table is queried only when VLRDESDOB is exactly zero.
			if (rsetMov.getDouble("VLRDESDOB")==0){
				// Sem valor desdobrado: verifica se o título tem rateio marcado por AD_VALOR
				pstmRAT_AD_VALOR_INFORMADO.setBigDecimal(1,rsetMov.getBigDecimal("NUFIN"));
				ResultSet rset = pstmRAT_AD_VALOR_INFORMADO.executeQuery();
				// Any returned row marks the entry as apportioned by AD_VALOR. The row's contents
				// are not read.
				dadosSistema.lancPorRateio_AD_VALOR = rset.next();
				rset.close();
			}
		}
		dadosLanc.qtdFormulasProcessadas = 0;
		dadosLanc.statusRateio = 0;
	}

	/**
	 * Posts interest/fine movements (origin "J"). Each row posts every CTB line of its operation
	 * type, either directly or through apportionment.
	 */
	private void lancJuroMulta() throws Exception {
		ResultSet rsTGFJUM = null;
		try{
			//pega queries
			setParamDataIterator(pstmQUERY_TGFJUM, configCTBZ.getFiltroJuroMulta(),"JUROMULTA",1);
			rsTGFJUM = executaQueryMovimento(pstmQUERY_TGFJUM, "queTGFJUM");

			// Column labels are captured only on the first call and reused afterwards, so the
			// query must keep the same columns between calls.
			if (colTGFJUM == null){
				colTGFJUM = new HashMap();
				int numColumns = rsTGFJUM.getMetaData().getColumnCount();
				for(int j=0; j < numColumns; j++){
					String coluna = rsTGFJUM.getMetaData().getColumnLabel(j+1);
					colTGFJUM.put(coluna, coluna);
				}
			}
			// An empty result returns before the job status is set or executouJuroMulta is marked.
			boolean hasRegister = rsTGFJUM.next();
			if (!hasRegister) return;
			if (infoAgendamento!=null)
				infoAgendamento.setStatusCtbz("J");
			dadosSistema.executouJuroMulta = true;
			// One DadosLanc serves every row of this run. Per-row fields are overwritten inside
			// the loop.
			dadosLanc = new DadosLanc();
			dadosLanc.origemMovto = "J"; 
			dadosLanc.strQueryName = "Financeiro. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;

			//movimentacao
			while (hasRegister){
				dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(bsh, rsTGFJUM,"queTGFJUM", true);

				dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("FINCODEMP"));

				validaPlanoConta();

				dadosLanc.intCodParc = rsTGFJUM.getInt("CODPARC");
				dadosLanc.datNegocia = rsTGFJUM.getTimestamp("DTNEG");
				dadosLanc.intNumeroUnico = rsTGFJUM.getInt("NUFIN");

				variaveis("queTGFJUM.sql", rsTGFJUM);

				dadosLanc.datVenc = rsTGFJUM.getTimestamp("DTVENC");
				dadosLanc.NumDoc = rsTGFJUM.getBigDecimal("NUMNOTA");

				// A null NUMNOTA counts as zero. A number under 6 characters goes through
				// stringZero with width 6 and gets no partner name. Otherwise the number is
				// followed by a space and PARCEIRO, e.g. 1234567 gives "1234567 " plus the
				// partner.
				dadosLanc.historico = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("NUMNOTA"))).length() < 6 ? 
						StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("NUMNOTA")), 6) :
							String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("NUMNOTA")))+" "+(rsTGFJUM.getString("PARCEIRO")));

				Collection ctbs = getLinhasContabilizacao(rsTGFJUM.getBigDecimal("CODTIPOPER"));
				dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);

				Iterator ctbIte = ctbs.iterator();
				dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
				dadosSistema.ultTotalLote = dadosSistema.totalLote;

				antesDeProcessarTGFCTB(rsTGFJUM);

				// The next CTB line is fetched before the current one is handled, so
				// verificaIntegridade can tell the last line (proxCtbVO null). Skipped lines also
				// advance through proxCtbVO, and continue re-tests ctbVO != null.
				if (ctbIte.hasNext()){
					DynamicVO ctbVO = (DynamicVO)(ctbIte.next());
					do{
						verificaJobCtbz();
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) proxCtbVO = (DynamicVO)(ctbIte.next());
						if (ignorarContabilizacao( ctbVO, rsTGFJUM.getInt("FINCODEMP") ) ) {
							ctbVO = proxCtbVO;
							continue;
						}
						FormulaHelper.addVars(bsh, getCamposCTB(ctbVO),"queTGFJUM", true);
						dadosSistema.intVezes++;

						dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						dadosLanc.strParametro = "Conta Reduzida "+ctbVO.asString("CODCTACTB");
						dadosLanc.booSemHistCTB = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) ==  null);
						dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						dadosLanc.tipLanc = ctbVO.asString("DC");
						dadosLanc.datMovto = rsTGFJUM.getDate("REFERENCIA");
						dadosLanc.tipoDataMov = 10;

						// A missing REFERENCIA date falls back to NULL_DTMOV.
						if (dadosLanc.datMovto == null){
							dadosLanc.datMovto = NULL_DTMOV;
						}

						// A line is posted directly unless its account is "RAT", or its cost
						// center or non-empty project is a substring of "N-R" (such as "N" or
						// "R"). Those lines go to lancRateio, and if it returns false they are
						// still posted directly.
						if ( !"RAT".equals(ctbVO.asString("CODCTACTB")) 
								&& "N-R".indexOf(ctbVO.asString("CODCENCUS")) == -1
								&& (!StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) || "N-R".indexOf(ctbVO.asString("CODPROJ")) == -1 ) ){
							inclui(rsTGFJUM,rsTGFJUM.getInt("NUFIN"),true,"queTGFJUM.sql",null,null,false,colTGFJUM,ctbVO,null);
						} 
						else if (!lancRateio(rsTGFJUM, "queTGFJUM.sql", colTGFJUM, ctbVO, null))
							inclui(rsTGFJUM,rsTGFJUM.getInt("NUFIN"),true,"queTGFJUM.sql",null,null,false,colTGFJUM,ctbVO,null);
						verificaIntegridade(rsTGFJUM,ctbVO,proxCtbVO,rsTGFJUM.getInt("FINCODEMP"));

						ctbVO = proxCtbVO;
					}while(ctbVO != null);
				}
				if (infoAgendamento!=null)
					infoAgendamento.addQtdeTotalMov(1);
				analisaMovNaoContabilizado();
				hasRegister = rsTGFJUM.next();
			}
		}finally{
			if (rsTGFJUM != null) {rsTGFJUM.close();}
		}
	}

	/**
	 * Same flow as lancJuroMulta, for AVP interest (origin "P"), dated by REFCTBZ.
	 */
	private void lancJuroAVP() throws Exception {
			ResultSet rsTGFAVP = null;
			try{
				//pega queries
				setParamDataIterator(pstmQUERY_TGFAVP, configCTBZ.getFiltroJurosAVP(),"JUROSAVP",1);
				rsTGFAVP = executaQueryMovimento(pstmQUERY_TGFAVP, "queTGFAVP");

				if (colTGFAVP == null){
					colTGFAVP = new HashMap();
					int numColumns = rsTGFAVP.getMetaData().getColumnCount();
					for(int j=0; j < numColumns; j++){
						String coluna = rsTGFAVP.getMetaData().getColumnLabel(j+1);
						colTGFAVP.put(coluna, coluna);
					}
				}
				boolean hasRegister = rsTGFAVP.next();
				if (!hasRegister) return;
				if (infoAgendamento!=null)
					infoAgendamento.setStatusCtbz("P");
				dadosSistema.executouJuroAVP = true;
				dadosLanc = new DadosLanc();
				dadosLanc.origemMovto = "P"; 
				dadosLanc.strQueryName = "Financeiro. ";
				dadosLanc.intNumTransf = BigDecimal.ZERO;

				//movimentacao
				while (hasRegister){
					dadosLanc.booSoma = true;
					inicializaVariaveis();
					FormulaHelper.addVars(bsh, rsTGFAVP,"queTGFAVP", true);

					dadosLanc.natEmp =BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("FINCODEMP"));

					validaPlanoConta();

					dadosLanc.intCodParc = rsTGFAVP.getInt("CODPARC");
					dadosLanc.datNegocia = rsTGFAVP.getTimestamp("DTNEG");
					dadosLanc.intNumeroUnico = rsTGFAVP.getInt("NUFIN");

					variaveis("queTGFAVP.sql", rsTGFAVP);

					dadosLanc.datVenc = rsTGFAVP.getTimestamp("DTVENC");
					dadosLanc.NumDoc = rsTGFAVP.getBigDecimal("NUMNOTA");

					dadosLanc.historico = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("NUMNOTA"))).length() < 6 ? 
							StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("NUMNOTA")), 6) :
								String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("NUMNOTA")))+" "+(rsTGFAVP.getString("PARCEIRO")));

					Collection ctbs = getLinhasContabilizacao(rsTGFAVP.getBigDecimal("CODTIPOPER"));
					dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);

					Iterator ctbIte = ctbs.iterator();
					dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
					dadosSistema.ultTotalLote = dadosSistema.totalLote;

					antesDeProcessarTGFCTB(rsTGFAVP);

					if (ctbIte.hasNext()){
						DynamicVO ctbVO = (DynamicVO)(ctbIte.next());
						do{
							verificaJobCtbz();
							DynamicVO proxCtbVO = null;
							if (ctbIte.hasNext()) proxCtbVO = (DynamicVO)(ctbIte.next());
							if (ignorarContabilizacao( ctbVO, rsTGFAVP.getInt("FINCODEMP") )){
								ctbVO = proxCtbVO;
								continue;
							}
							FormulaHelper.addVars(bsh, getCamposCTB(ctbVO),"queTGFAVP", true);
							dadosSistema.intVezes++;

							dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
							dadosLanc.strParametro = "Conta Reduzida "+ctbVO.asString("CODCTACTB");
							dadosLanc.booSemHistCTB = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) ==  null);
							dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
							dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
							dadosLanc.tipLanc = ctbVO.asString("DC");
							dadosLanc.datMovto = rsTGFAVP.getDate("REFCTBZ");
							dadosLanc.tipoDataMov = 11;

							if (dadosLanc.datMovto == null){
								dadosLanc.datMovto = NULL_DTMOV;
							}

							if ( !"RAT".equals(ctbVO.asString("CODCTACTB")) 
									&& "N-R".indexOf(ctbVO.asString("CODCENCUS")) == -1
									&& (!StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) || "N-R".indexOf(ctbVO.asString("CODPROJ")) == -1 ) ){
								inclui(rsTGFAVP,rsTGFAVP.getInt("NUFIN"),true,"queTGFAVP.sql",null,null,false,colTGFAVP,ctbVO,null);
							} 
							else if (!lancRateio(rsTGFAVP, "queTGFAVP.sql", colTGFAVP, ctbVO, null))
								inclui(rsTGFAVP,rsTGFAVP.getInt("NUFIN"),true,"queTGFAVP.sql",null,null,false,colTGFAVP,ctbVO,null);
							verificaIntegridade(rsTGFAVP,ctbVO,proxCtbVO,rsTGFAVP.getInt("FINCODEMP"));

							ctbVO = proxCtbVO;
						}while(ctbVO != null);
					}
					if (infoAgendamento!=null)
						infoAgendamento.addQtdeTotalMov(1);
					analisaMovNaoContabilizado();
					hasRegister = rsTGFAVP.next();
				}
			}finally{
				if (rsTGFAVP != null) {rsTGFAVP.close();}
			}		
		}

	
	/**
	 * Posts fiscal book movements. Origin is "L" when LIVSEQUENCIA is greater than zero, otherwise
	 * "S". Book lines never go through apportionment.
	 */
	private void lancLivro() throws Exception {
		ResultSet rsTGFLIV = null;
		try{
			//pega queries
			setParamDataIterator(pstmQUERY_TGFLIV, configCTBZ.getFiltroLivro(),"LIVRO",1);
			rsTGFLIV = executaQueryMovimento(pstmQUERY_TGFLIV, "queTGFLIV");
			if (colTGFLIV == null){
				colTGFLIV = new HashMap();
				int numColumns = rsTGFLIV.getMetaData().getColumnCount();
				for(int j=0; j < numColumns; j++){
					String coluna = rsTGFLIV.getMetaData().getColumnLabel(j+1);
					colTGFLIV.put(coluna, coluna);
				}
			}
			boolean hasRegister = rsTGFLIV.next();
			if (!hasRegister) return;
			dadosSistema.executouLivro = true;
			dadosLanc = new DadosLanc();
			dadosLanc.strQueryName = "Livro. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;

			//movimentacao
			while (hasRegister){
				dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(bsh, rsTGFLIV,"queTGFLIV", true);

				dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("CABCODEMP"));

				validaPlanoConta();

				if (rsTGFLIV.getInt("LIVSEQUENCIA")>0)
					dadosLanc.origemMovto = "L";
				else
					dadosLanc.origemMovto = "S";

				dadosLanc.intCodParc = rsTGFLIV.getInt("CODPARC");
				dadosLanc.datNegocia = rsTGFLIV.getTimestamp("DTNEG");
				dadosLanc.intNumeroUnico = rsTGFLIV.getInt("NUNOTA");
				dadosLanc.intLivSequencia = rsTGFLIV.getInt("LIVSEQUENCIA");

				variaveis("queTGFLIV.sql", rsTGFLIV);

				dadosLanc.datVenc = null;
				dadosLanc.NumDoc = rsTGFLIV.getBigDecimal("NUMNOTA");

				dadosLanc.historico = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("NUMNOTA"))).length() < 6 ? 
						StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("NUMNOTA")), 6) :
							String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("NUMNOTA")))+" "+(rsTGFLIV.getString("PARCEIRO")));

				double aliquota = getAliquota(rsTGFLIV.getInt("UFEMP"));
				int  natFin=getNatFin(rsTGFLIV.getInt("NUNOTA"), rsTGFLIV.getInt("CODPARC"));

				Collection ctbs = getLinhasContabilizacao(rsTGFLIV.getBigDecimal("CODTIPOPER"));
				dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				// The key joins CODTIPOPER, a literal 0 and the origin just set, e.g. "5:0:L".
				ConjuntoCTB ctb = (ConjuntoCTB)this.ctbsPorTop.get(rsTGFLIV.getBigDecimal("CODTIPOPER")+":0:"+dadosLanc.origemMovto);

				// getTotalServico is queried only when a line of this TOP uses the services or
				// products total. Otherwise 0 is passed on.
				double TOTSERV = 0;
				if (ctb.possuiTotServicos || ctb.possuiTotProdutos){
					//só executa getTotalServico se necessário 
					TOTSERV = getTotalServico(rsTGFLIV.getInt("NUNOTA")); 
				}

				Iterator ctbIte = ctbs.iterator();
				dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
				dadosSistema.ultTotalLote = dadosSistema.totalLote;

				antesDeProcessarTGFCTB(rsTGFLIV);

				if (ctbIte.hasNext()){
					DynamicVO ctbVO = (DynamicVO)(ctbIte.next());
					do{
						verificaJobCtbz();
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) proxCtbVO = (DynamicVO)(ctbIte.next());

						// With costs enabled, a formula reading TGFCUSITE stops the whole book
						// posting. The remaining lines and rows are left unprocessed, while
						// finally still closes the result set and resets calculated fields.
						if (configCTBZ.isUsaCustos()){
							String strFormula =buscarFormula(ctbVO).toUpperCase();
							if (strFormula.indexOf("TGFCUSITE.")>-1 ){
								relatar("Não pode usar custos dos itens na contabilização do Livro.");
								return;
							}
						}

						if (ignorarContabilizacao(ctbVO, rsTGFLIV.getInt("CABCODEMP"))) {
							ctbVO = proxCtbVO;
							continue;
						}

						FormulaHelper.addVars(bsh, getCamposCTB(ctbVO),"queTGFLIV", true);

						// Calculated fields are resolved per CTB line and added to the interpreter
						// after the CTB fields, so formulas see both.
						resolveCampoCalculado(rsTGFLIV,"queTGFLIV.sql",ctbVO, TOTSERV, aliquota,natFin);
						FormulaHelper.addVars(bsh, buildCampoCalculadoFromMap(),"queTGFLIV", false);
						dadosSistema.intVezes++;

						dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						dadosLanc.strParametro = "Conta Reduzida "+ctbVO.asString("CODCTACTB");
						dadosLanc.booSemHistCTB = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) ==  null);
						dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						dadosLanc.tipLanc = ctbVO.asString("DC");

						// TIPDT picks the movement date: "E" uses DTENTSAI, "M" uses DTMOV,
						// anything else uses DTNEG. A null date falls back to NULL_DTMOV.
						if ("E".equals(ctbVO.asString("TIPDT"))){
							dadosLanc.datMovto = rsTGFLIV.getDate("DTENTSAI");
							dadosLanc.tipoDataMov = 3;
						}
						else if ("M".equals(ctbVO.asString("TIPDT"))){
							dadosLanc.datMovto = rsTGFLIV.getDate("DTMOV");
							dadosLanc.tipoDataMov = 4;
						}
						else{
							dadosLanc.datMovto = rsTGFLIV.getDate("DTNEG");
							dadosLanc.tipoDataMov = 5;
						}

						if (dadosLanc.datMovto == null)
							dadosLanc.datMovto = NULL_DTMOV;

						inclui(rsTGFLIV,rsTGFLIV.getInt("NUNOTA"),true,"queTGFLIV.sql",null,null,false,colTGFLIV,ctbVO,null);
						verificaIntegridade(rsTGFLIV,ctbVO,proxCtbVO,rsTGFLIV.getInt("CABCODEMP"));

						ctbVO = proxCtbVO;
					}while(ctbVO != null);
				}
				if (infoAgendamento!=null)
					infoAgendamento.addQtdeTotalMov(1);
				analisaMovNaoContabilizado();
				hasRegister = rsTGFLIV.next();
			}
		}finally{
			if (rsTGFLIV != null) {rsTGFLIV.close();}
			// Runs on early return and on exceptions alike, so calculated fields from this run
			// never reach the next one.
			resetCampoCalculado();
		}
	}

    private void lancMBC() throws Exception {
        ResultSet rsTGFMBC = null;
        try {
            int nextParam = 1;
            // setParamDataIterator returns the next free parameter index. The company is then
            // bound to the two placeholders that follow the date filters.
            nextParam = setParamDataIterator(pstmQUERY_TGFMBC, configCTBZ.getFiltroMBC(), "BANCARIO", nextParam);
            pstmQUERY_TGFMBC.setBigDecimal(nextParam++, dadosSistema.empresa);
            pstmQUERY_TGFMBC.setBigDecimal(nextParam++, dadosSistema.empresa);
            rsTGFMBC = executaQueryMovimento(pstmQUERY_TGFMBC, "queTGFMBC");
            // The map of column labels is built on the first call and reused on later calls. Each
            // label is stored as both key and value.
            if (colTGFMBC == null) {
                colTGFMBC = new HashMap();
                int numColumns = rsTGFMBC.getMetaData().getColumnCount();
                for (int j = 0; j < numColumns; j++) {
                    String coluna = rsTGFMBC.getMetaData().getColumnLabel(j+1);
                    colTGFMBC.put(coluna,coluna);
                }
            }

            //retorna true se houve algum registro na query acima
            boolean hasRegister = rsTGFMBC.next();
            // With no rows, the status, the executed flag and dadosLanc are all left untouched.
            if (!hasRegister)
                return;

            if (infoAgendamento != null) {
                infoAgendamento.setStatusCtbz("M");
            }

            dadosSistema.executouMovBancario = true;

            dadosLanc                 = new DadosLanc();
            dadosLanc.origemMovto     = "M";
            dadosLanc.strQueryName    = "Movimentação Bancária. ";
            dadosLanc.booSoma         = true;
            inicializaVariaveis();

            // -9999 holds until a TOP line is found. After that it keeps the LANCAMENTO of the
            // last row for the grouping test.
            int lancamento = -9999;
            while (hasRegister) {
                FormulaHelper.addVars(bsh, rsTGFMBC, "queTGFMBC", true);

                dadosLanc.intCodParc                        = 0;
                dadosLanc.datNegocia                        = rsTGFMBC.getTimestamp("DTLANC");
                dadosLanc.intNumeroUnico                    = rsTGFMBC.getInt("NUBCO");
                dadosLanc.intNumTransf                      = BigDecimalUtil.getValueOrZero(rsTGFMBC
                    .getBigDecimal("NUMTRANSF"));
                dadosLanc.natEmp                            = rsTGFMBC.getBigDecimal("CTACODEMP");
                validaPlanoConta();

                variaveis("queTGFMBC.sql", rsTGFMBC);

                dadosLanc.datVenc                           = rsTGFMBC.getTimestamp("PREDATA");

                dadosLanc.NumDoc                            = rsTGFMBC.getBigDecimal("NUMDOC");

                BigDecimal numTransfNumber = BigDecimalUtil.getValueOrZero(rsTGFMBC.getBigDecimal("NUMTRANSF"));
                // A NUMTRANSF shorter than six characters goes through stringZero with width 6.
                // Longer ones go into the history text unchanged. A null NUMTRANSF is read as zero
                // first.
                String     numTransf       = String.valueOf(numTransfNumber).length() < 6 ? StringUtils.stringZero(numTransfNumber, 6)
                        : String.valueOf(numTransfNumber);
                dadosLanc.historico = rsTGFMBC.getString("DESCRLANCBCO")
                                      + " NRO " + numTransf;

                    Collection ctbs = getLinhasContabilizacao(
                    		rsTGFMBC.getBigDecimal("CODTIPOPER"),
                    		rsTGFMBC.getBigDecimal("SEQUENCIA"));
                
                //verifica se a top possui algum parametro 'sintetiza' nas linhas de contabilização, se possuir irá trabalhar de forma especial
                dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);

                Iterator ctbIte = ctbs.iterator();

                dadosSistema.ultNumLanc     = dadosSistema.curNumLanc;
                dadosSistema.ultTotalLote   = dadosSistema.totalLote;

                antesDeProcessarTGFCTB(rsTGFMBC);

                DynamicVO ctbVO = null;
                // Only the first contabilization line of the TOP is used for a bank movement. Any
                // further lines are never read here.
                if (ctbIte.hasNext()) {
                    ctbVO = (DynamicVO)ctbIte.next();
                    // Analisando If que confirma o tipo de movimento binário (C/D) nas Top's
                    lancamento = rsTGFMBC.getInt("LANCAMENTO");
                    // A row passes only as D with MBRECDESP 1, or as C with MBRECDESP -1. Any
                    // other mix of TOP line and movement sign stops the whole run.
                    if (!("D".equals(ctbVO.asString("DC")) && rsTGFMBC.getInt("MBRECDESP") == 1)
                            && !("C".equals(ctbVO.asString("DC")) && rsTGFMBC.getInt("MBRECDESP") == -1)) {
											
                        throw new IllegalStateException("TOP para Contabilização não posicionada corretamente para contabilização de movimento bancário.");
                     }
                        FormulaHelper.addVars(this.bsh, getCamposCTB(ctbVO), "queTGFMBC", true);

                        dadosSistema.intVezes += 1; /* contador de execucao */
                        dadosLanc.intLancamento     = ctbVO.asInt("LANCAMENTO");
                        dadosLanc.strParametro      = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
                        dadosLanc.booSemHistCTB     = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null);
                        dadosLanc.codTipoPer        = ctbVO.asInt("CODTIPOPER");
                        dadosLanc.seqCtb            = ctbVO.asBigDecimal("SEQUENCIA");
                        dadosLanc.tipLanc           = ctbVO.asString("DC");

                        if ("C".equals(ctbVO.asString("TIPDT"))) {
                            dadosLanc.datMovto      = rsTGFMBC.getDate("DTCONCILIACAO");
                            dadosLanc.tipoDataMov   = 6; /* 6 = conciliação */
                        } else {
                            dadosLanc.datMovto      = rsTGFMBC.getDate("DTLANC");
                            dadosLanc.tipoDataMov   = 7; /* 7 = lançamento */
                        }
                        // A missing movement date is replaced by NULL_DTMOV before inclui.
                        if (dadosLanc.datMovto == null) {
                            dadosLanc.datMovto      = NULL_DTMOV;
                        }

                        inclui(rsTGFMBC, rsTGFMBC.getInt("NUBCO"), true, "queTGFMBC.sql", null, null, false, colTGFMBC,
                                ctbVO, null);
                        if (infoAgendamento != null)
                            infoAgendamento.addQtdeTotalMov( 1);
                        analisaMovNaoContabilizado();
                }

                // These values are read before next() moves the cursor, so they can be compared
                // with the following row.
                BigDecimal oldNumTransf = BigDecimalUtil.getValueOrZero(rsTGFMBC.getBigDecimal("NUMTRANSF"));
                String oldOrigem = rsTGFMBC.getString("ORIGMOV");
                hasRegister = rsTGFMBC.next();
                if (ctbVO != null) {
                    // atualiza o débito e crédito
                    atualizarDebCred(ctbVO);
                    validarIncNumLanc();

                    // Consecutive rows with the same LANCAMENTO, NUMTRANSF and ORIGMOV form one
                    // entry. The continue skips validarDebCred and the reset, so their debits and
                    // credits keep adding up until the group changes. The hasRegister test must
                    // come first, because the cursor has already moved and there may be no row
                    // left to read.
                    if (hasRegister && lancamento == rsTGFMBC.getInt("LANCAMENTO") && BigDecimalUtil
                            .getValueOrZero(rsTGFMBC.getBigDecimal("NUMTRANSF")).compareTo(oldNumTransf) == 0
                            && StringUtils.safelyEquals(oldOrigem, rsTGFMBC.getString("ORIGMOV")))
                        continue;
                    validarDebCred();

                    inicializaVariaveis();
                    dadosLanc.booSoma = true;
                }
            }
        } finally {
            if (rsTGFMBC != null)
                rsTGFMBC.close();
        }
    }

    private void lancNota() throws Exception {
        int j;
        ResultSet rsTGFCAB = null;
        try {
            // The returned index is not needed, because no parameter is bound after the date
            // filters of the notes query.
            setParamDataIterator(pstmQUERY_TGFCAB, configCTBZ.getFiltroNotas(), "NOTA", 1);

            rsTGFCAB = executaQueryMovimento(pstmQUERY_TGFCAB, "queTGFCAB");
            if (colTGFCAB == null) {
                colTGFCAB = new HashMap();
                int numColumns = rsTGFCAB.getMetaData().getColumnCount();
                for (j = 0; j < numColumns; j++) {
                    String coluna = rsTGFCAB.getMetaData().getColumnLabel(j+1);
                    colTGFCAB.put(coluna,coluna);
                }
            }

            //retorna true se houve algum registro na query acima
            boolean hasRegister = rsTGFCAB.next();
            if (debugctbz) {
                log("lancNota "+sdfDDMMYYYY.format(configCTBZ.getDataIterator())+", hasRegister="+hasRegister);
            }
            if (!hasRegister)
                return;

            if (infoAgendamento != null) {
                infoAgendamento.setStatusCtbz("N");
            }

            dadosSistema.executouNota   = true;

            dadosLanc                   = new DadosLanc();
            dadosLanc.origemMovto       = "E"; /* notas */
            dadosLanc.strQueryName      = "Nota. ";
            dadosLanc.intNumTransf      = BigDecimal.ZERO;

            double aliquota;
            int natFin;
            Collection ctbs;
            // This flag is declared outside the row loop, so whether the last entry came from the
            // rateio carries over into the next note.
            boolean ultimoInseridoPeloRateio = false;
            ConjuntoCTB ctb;
            while (hasRegister) {
                // Unlike bank movements, every note starts a fresh sum and a fresh set of
                // variables.
                dadosLanc.booSoma           = true;
                inicializaVariaveis();
                FormulaHelper.addVars(bsh, rsTGFCAB, "queTGFCAB", true);
                FormulaHelper.addVars(bsh, rsTGFCAB, "queTGFCAB", false);

                dadosLanc.natEmp            = BigDecimalUtil.getValueOrZero(rsTGFCAB.getBigDecimal("CABCODEMP"));
                validaPlanoConta();

                dadosLanc.intCodParc        = rsTGFCAB.getInt("CODPARC");
                dadosLanc.datNegocia        = rsTGFCAB.getTimestamp("DTNEG");
                dadosLanc.intNumeroUnico    = rsTGFCAB.getInt("NUNOTA");

                variaveis("queTGFCAB.sql", rsTGFCAB);

                injetaConsultasAuxiliares(rsTGFCAB.getBigDecimal("CODTIPOPER"),bsh, rsTGFCAB.getBigDecimal("NUNOTA"));

                dadosLanc.datVenc = null;

                dadosLanc.NumDoc        = rsTGFCAB.getBigDecimal("NUMNOTA");
                dadosLanc.historico     = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFCAB.getBigDecimal("NUMNOTA")))
                        .length() < 6
                                ? StringUtils.stringZero(BigDecimalUtil
                                        .getValueOrZero(rsTGFCAB.getBigDecimal("NUMNOTA")), 6)
                                : String.valueOf(
                                        BigDecimalUtil.getValueOrZero(rsTGFCAB.getBigDecimal("NUMNOTA"))))
                                                + " " + rsTGFCAB.getString("PARCEIRO");
                dadosLanc.codEmpNegoc   = rsTGFCAB.getBigDecimal("CODEMPNEGOC");


                aliquota    = getAliquota(rsTGFCAB.getInt("UFEMP"));
                natFin      = getNatFin(rsTGFCAB.getInt("NUNOTA"), rsTGFCAB.getInt("CODPARC"));
                CencusProjeto cabFinCenCusProj = getCencusProjCabFinan(rsTGFCAB.getInt("NUNOTA"), rsTGFCAB.getInt("CODPARC"));

                ctbs        = getLinhasContabilizacao(rsTGFCAB.getBigDecimal("CODTIPOPER"));
                //verifica se a top possui algum parametro 'sintetiza' nas linhas de contabilização, se possuir irá trabalhar de forma especial
                dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
                // The key has the form CODTIPOPER:0:E, for example 1100:0:E. The map must hold an
                // entry for it, or the total test below fails on null.
                ctb         = (ConjuntoCTB)ctbsPorTop.get(
                        rsTGFCAB.getBigDecimal("CODTIPOPER")+":"+BigDecimal.ZERO+":"+dadosLanc.origemMovto);

                double TOTSERV = 0;
                // The service total is queried only when the TOP's lines use totals for services
                // or products.
                if (ctb.possuiTotServicos || ctb.possuiTotProdutos) {
                    TOTSERV = getTotalServico(rsTGFCAB.getInt("NUNOTA"));
                }

                Iterator ctbIte = ctbs.iterator();

                dadosSistema.ultNumLanc     = dadosSistema.curNumLanc;
                dadosSistema.ultTotalLote   = dadosSistema.totalLote;

                antesDeProcessarTGFCTB(rsTGFCAB);

                if (ctbIte.hasNext()) {
                	DynamicVO ctbVO = (DynamicVO)ctbIte.next();

                    // ctbVO always points at the current line and proxCtbVO at the one after it.
                    // The next line is read in advance so verificaIntegridade can see it, and the
                    // loop ends when no line follows.
                    do {
                    	verificaJobCtbz();
                        DynamicVO proxCtbVO = null;
                        if (ctbIte.hasNext()) {
                        	proxCtbVO = (DynamicVO) ctbIte.next();
                        }
                        
                        // A line whose company differs from the note's is logged as an error and
                        // skipped. ctbVO must be advanced before continue, or the loop would test
                        // the same line again.
                        if (ignorarContabilizacao(ctbVO, rsTGFCAB.getInt("CABCODEMP"))) {
                            Lancamento lancamento = new Lancamento();
                            lancamento.nunico = rsTGFCAB.getInt("NUNOTA");
                            lancamento.codtipoper = ctbVO.asInt("CODTIPOPER");
                            lancamento.tipoLanc = ctbVO.asString("DC");
                            lancamento.descricao = "Empresa (" + ctbVO.asInt("CODEMP") + ") da TOP de contabilização (" 
                                + ctbVO.asInt("CODTIPOPER") 
                                + ") é diferente da empresa (" 
                                + rsTGFCAB.getInt("CABCODEMP") 
                                + ") da nota (NUNOTA=" + rsTGFCAB.getInt("NUNOTA") + ")";
                            lancamento.origem = dadosLanc.origemMovto;
                            lancamento.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
                            gravaErroCtbz(lancamento);
                            ctbVO = proxCtbVO;
                            continue;
                        }

                        FormulaHelper.addVars(bsh,
                                getCamposCTB(ctbVO), "queTGFCAB", true);

                        resolveCampoCalculado(rsTGFCAB, "queTGFCAB.sql", ctbVO, TOTSERV, aliquota, natFin);
                        FormulaHelper.addVars(bsh,        buildCampoCalculadoFromMap(), "queTGFCAB", true);

                        dadosSistema.intVezes += 1; /* contador de execucao */
                        dadosLanc.intLancamento     = ctbVO.asInt("LANCAMENTO");
                        dadosLanc.strParametro      = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
                        dadosLanc.booSemHistCTB     = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null);
                        dadosLanc.codTipoPer        = ctbVO.asInt("CODTIPOPER");
                        dadosLanc.seqCtb            = ctbVO.asBigDecimal("SEQUENCIA");
                        dadosLanc.tipLanc           = ctbVO.asString("DC");

                        if ("E".equals(ctbVO.asString("TIPDT"))) {
                            dadosLanc.datMovto      = rsTGFCAB.getDate("DTENTSAI");
                            dadosLanc.tipoDataMov   = 3; /* 3 = entrada/saída */
                        } else if ("M".equals(ctbVO.asString("TIPDT"))) {
                            dadosLanc.datMovto      = rsTGFCAB.getDate("DTMOV");
                            dadosLanc.tipoDataMov   = 4; /* 4 = movimentação */
                        } else {
                            dadosLanc.datMovto      = rsTGFCAB.getDate("DTNEG");
                            dadosLanc.tipoDataMov   = 5; /* 5 = negociação */
                        }
                        if (dadosLanc.datMovto == null)
                            dadosLanc.datMovto  = NULL_DTMOV;
                        
                        boolean lancouPeloRateio = false;
                        // Verifica se este DC irá utilizar o rateio.
                        String formula = StringUtils.getNullAsEmpty(ctbVO.asString("FORMULA")).toUpperCase();
                        // indexOf against "N-R" matches any part of that string. So N, R, "-", N-,
                        // -R and N-R in CODCENCUS or CODPROJ all send the line to the rateio.
                        if ("RAT".equals(ctbVO.asString("CODCTACTB")) ||
                            (StringUtils.isNotEmpty(ctbVO.asString("CODCENCUS")) && "N-R".indexOf(ctbVO.asString("CODCENCUS")) != -1) || 
                            (StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) && "N-R".indexOf(ctbVO.asString("CODPROJ")) != -1)) {
                            this.addFirstTGFITE(rsTGFCAB.getBigDecimal("NUNOTA"), formula);
                            lancouPeloRateio = this.lancRateio(rsTGFCAB, "queTGFCAB.sql", this.colTGFCAB, ctbVO, cabFinCenCusProj);
                            ultimoInseridoPeloRateio = lancouPeloRateio;
                        }
                        if (!lancouPeloRateio){
                            // CODCTACTB is checked for null before indexOf. A part of
                            // "CFO-PROD-PRO2-PRO3-PRO4", such as PRO, also matches. The regex
                            // takes AD_PRO, one or more D, then two digits, for example AD_PROD01.
                            // The formula tests stand alone under the || and need no null check,
                            // because formula is never null.
                            if ( StringUtils.getEmptyAsNull(ctbVO.asString("CODCTACTB")) != null &&
                                (("CFO-PROD-PRO2-PRO3-PRO4".indexOf(ctbVO.asString("CODCTACTB")) != -1) || ctbVO.asString("CODCTACTB").matches(ADICIONAL_PRODUTO)) || 
                                formula.indexOf("PROCTA") > -1 ||  formula.indexOf("QUETGFITE") > -1 ||
                                formula.indexOf("TGFCUSITE") > -1 || formula.indexOf("CUSTODEV") > -1 || formula.indexOf("CUSTOORIGEM") > -1 ) {

                                this.lancProduto(rsTGFCAB, this.colTGFCAB, ctbVO, cabFinCenCusProj);
                            } else {
                                // After an entry made by the rateio, summing starts again for this
                                // plain entry.
                                if (ultimoInseridoPeloRateio)
                                    dadosLanc.booSoma = true;
                                addFirstTGFITE(rsTGFCAB.getBigDecimal("NUNOTA"), formula);
                                inclui(rsTGFCAB, rsTGFCAB.getInt("NUNOTA"), true, "queTGFCAB.sql", null, null, false, colTGFCAB, ctbVO, cabFinCenCusProj);
                            }
                            // Cleared after every line not handled by the rateio.
                            ultimoInseridoPeloRateio = false;
                        }

                        verificaIntegridade(rsTGFCAB, ctbVO, proxCtbVO, rsTGFCAB.getInt("CABCODEMP"));
                        ctbVO = proxCtbVO;
                    } while (ctbVO != null);
                }

                if (infoAgendamento != null)
                    infoAgendamento.addQtdeTotalMov( 1);
                analisaMovNaoContabilizado();

                hasRegister = rsTGFCAB.next();
            } // while
        } finally {
            // The finally block removes the interpreter variable and the calculated fields even
            // when processing fails, so they do not leak into the next run.
            bsh.unset("__xqueries__");
            if (rsTGFCAB != null)
                rsTGFCAB.close();
            
            resetCampoCalculado();
        }
    }

    /**
     * Compares the chart of accounts of the contabilization company with that of the movement's
     * company. A null chart on either side skips the check.
     */
    private void validaPlanoConta() throws Exception {
        // Once a mismatch has been found, later rows are not checked again in this run.
        if (this.temErroPlanosContasDiferentes) {
            return;
        }
        BigDecimal codEmpPlanoCtaCtbz = buscaEmpresaPlanoDeContas(this.configCTBZ.getEmpresa());
        if (codEmpPlanoCtaCtbz == null) {
            return;
        }
        BigDecimal codEmpPlanoCtaMovimento = buscaEmpresaPlanoDeContas(this.dadosLanc.natEmp);
        if (codEmpPlanoCtaMovimento == null) {
            return;
        }
        if (codEmpPlanoCtaCtbz.compareTo(codEmpPlanoCtaMovimento) != 0) {
            // a mensagem é registrada uma única vez por execução
            this.temErroPlanosContasDiferentes = true;
            final String msg = "A empresa da Contabilização " + this.configCTBZ.getEmpresa() + " possui o plano de contas diferente da empresa da origem " + this.dadosLanc.natEmp + " dos documentos fiscais. Isso pode ser incompatível com EFD Contribuições e ECD/ECF. Verifique!";
            // The message is appended to any earlier history error on a new line.
            if (StringUtils.isEmpty(msgErroHistorico)) {
                msgErroHistorico = msg;
            } else {
                msgErroHistorico = msgErroHistorico + "\n" + msg;
            }
        }
    }

    /**
     * Returns the CODEMPPLACTA of the company, or null when codEmp is null or no
     * EmpresaContabilidade exists for it.
     */
    private BigDecimal buscaEmpresaPlanoDeContas(BigDecimal codEmp) throws Exception {
        if (codEmp == null) {
            return null;
        }
        // containsKey is used instead of a null test from get, so a company whose CODEMPPLACTA is
        // null is also served from the cache.
        if (this.empresaPlanoDeContasPorEmpresa.containsKey(codEmp)) {
            return this.empresaPlanoDeContasPorEmpresa.get(codEmp);
        }
        try {
            DynamicVO empPlanoCtbzVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);
            this.empresaPlanoDeContasPorEmpresa.put(codEmp, empPlanoCtbzVO.asBigDecimal("CODEMPPLACTA"));
            return empPlanoCtbzVO.asBigDecimal("CODEMPPLACTA");
        } catch (FinderException ignored) {
        }
        return null;
    }

	private void injetaConsultasAuxiliares(BigDecimal codTop, Interpreter interpreter, BigDecimal chave)
			throws Exception {
		if (mapTopsConsultasAuxiliares.containsKey(codTop)) {
			String consultasDaTop = StringUtils.getEmptyAsNull(mapTopsConsultasAuxiliares.get(codTop));

			// The variable is cleared before each record's queries, so a TOP with an empty list
			// sees no results from the previous record. TOPs absent from the map leave the
			// variable as it was.
			interpreter.unset("__xqueries__");
			if (consultasDaTop != null) {
				String[] nomesArquivos = consultasDaTop.split(",");
				Map consultas = new HashMap();
				interpreter.set("__xqueries__", consultas);
				for (String nomeArq : nomesArquivos) {
					// Names are trimmed and upper-cased before lookup, so keys in
					// consultasAuxiliares must be upper-case to match.
					nomeArq = nomeArq.toUpperCase().trim();
					ConsultaAuxiliar consulta = consultasAuxiliares.get(nomeArq);
					if (consulta == null) {
						throw new IllegalStateException("Consulta auxiliar '" + nomeArq + "' da TOP " + codTop
								+ " n\u00e3o existe. Verifique a pasta 'Sistema/ctbz/consultas' no repositorio de arquivos.");
					}
					consulta.sql.setNamedParameter("CHAVE", chave);
					ResultSet rset = consulta.sql.executeQuery();
					Map valores = new HashMap();
					consultas.put(nomeArq, valores);
					rset.getMetaData();
					// Without an auxiliary key only the first row is kept, as a flat column map.
					// With one, every row is stored under key.toString(), and a repeated key keeps
					// the later row.
					if (consulta.chaveAuxiliar == null) {
						if (rset.next()) {
							preencheColunasConsultaAuxiliar(valores, rset);
						}
					} else {
						while (rset.next()) {
							Map row = new HashMap();
							Object key = null;
							try {
								// A missing column raises SQLException, which is swallowed, so it
								// ends in the null-key error below.
								key = rset.getObject(consulta.chaveAuxiliar);
							} catch (SQLException ignored) {
							}
							if (key == null) {
								rset.close();
								throw new IllegalStateException("Consulta auxiliar '" + nomeArq + "' da TOP " + codTop
										+ " retornou a chave auxiliar '" + consulta.chaveAuxiliar + "' nula");
							}
							valores.put(key.toString(), row);
							preencheColunasConsultaAuxiliar(row, rset);
						}
					}
					rset.close();
				}
			}
		}
	}

	private void preencheColunasConsultaAuxiliar(Map row, ResultSet rset) throws Exception {
		ResultSetMetaData rsmd = rset.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Column names are upper-cased, so scripts must use upper-case keys.
			String name = rsmd.getColumnName(i).toUpperCase();
			int type = rsmd.getColumnType(i);
			switch (type) {
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				row.put(name, rset.getString(i));
				break;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Every numeric type, integers included, reaches the script as a Double. SQL NULL
				// reads as 0.0 here, while null strings stay null.
				row.put(name, rset.getDouble(i));
				break;
			default:
				row.put(name, rset.getObject(i));
			}
		}
	}

	/**
	 * True as soon as one line has SINTETIZA set; an empty collection gives false.
	 */
	private boolean verificaTopSintetiza(Collection ctbs) {
		boolean topSintetiza = false;
		if (!ctbs.isEmpty()) {
			Iterator iterator = ctbs.iterator();
			boolean ctbSintetiza;
			do {
				if (!iterator.hasNext()) {
					return topSintetiza;
				}
				DynamicVO ctbVO = (DynamicVO) iterator.next();
				ctbSintetiza = ctbVO.asBoolean("SINTETIZA");
			} while (!ctbSintetiza);
			topSintetiza = true;
		}
		return topSintetiza;
	}

	private void lancProduto(ResultSet rsTGFCAB, Map colunas, DynamicVO ctbVO,
			ContabilizacaoHelper.CencusProjeto cabfinCencusProj) throws Exception {
		ResultSet rsTGFITE = null;
		try {
			this.pstmQUERY_TGFITE.setBigDecimal(1, rsTGFCAB.getBigDecimal("NUNOTA"));
			rsTGFITE = this.pstmQUERY_TGFITE.executeQuery();
			boolean hasRegister = rsTGFITE.next();
			this.dadosLanc.booSoma = true;
			// One entry per item of the note. After advancing, somaCredDeb is told whether another
			// item follows.
			while (hasRegister) {
				FormulaHelper.addVars(this.bsh, rsTGFITE, "queTGFITE", false);
				FormulaHelper.addVars(this.bsh, rsTGFITE, "queTGFITE", true);
				this.dadosSistema.strDI = rsTGFITE.getString("DESCRPROD");
				this.dadosSistema.strCP = rsTGFITE.getString("CODPROD");
				inclui(rsTGFCAB, rsTGFCAB.getInt("NUNOTA"), true, "queTGFCAB.sql", null, rsTGFITE,
						false, colunas, ctbVO, cabfinCencusProj);
				hasRegister = rsTGFITE.next();
				somaCredDeb(hasRegister, ctbVO);
			}
		} finally {
			if (rsTGFITE != null) {
				rsTGFITE.close();
			}
		}
	}

	private void addFirstTGFITE(BigDecimal nunota, String formula) throws Exception {
		// Items are read only when the formula text contains CODPROD, case-sensitive, and only the
		// first item's values are loaded.
		if (formula.indexOf("CODPROD") < 0) {
			return;
		}
		ResultSet rsTGFITE = null;
		try {
			this.pstmQUERY_TGFITEFIRSTITEM.setBigDecimal(1, nunota);
			rsTGFITE = this.pstmQUERY_TGFITEFIRSTITEM.executeQuery();
			if (rsTGFITE.next()) {
				FormulaHelper.addVars(this.bsh, rsTGFITE, "queTGFITE", true);
			}
		} finally {
			if (rsTGFITE != null) {
				try {
					rsTGFITE.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private boolean lancRateio(ResultSet rsetLcto, String queryName, Map colunas, DynamicVO ctbVO,
			ContabilizacaoHelper.CencusProjeto cabfinCencusProj) throws Exception {
		boolean result = false;
		ResultSet rsTGFRAT = null;
		double curSoma = 0.0D;
		double curValor = 0.0D;
		this.dadosSistema.vlrLanc = 0.0D;
		// Status 2 means an earlier call for this entry found no rateio, so the queries are not
		// run again.
		if (this.dadosLanc.statusRateio == 2) {
			return result;
		}
		this.dadosLanc.booSoma = true;
		boolean podeIncluir = false;
		boolean TGFRATactive = false;
		try {
			// When rateio criteria exist and the record has a NUFIN, both the F and E lookups run
			// on the AUTO statement.
			CachedResultPreparedStatement pstmQUERY_RATEIO = this.pstmQUERY_TGFRAT;
			boolean hasRegister = false;
			boolean temNUFIN = (colunas.containsKey("NUFIN")) && (rsetLcto.getInt("NUFIN") != 0);
			if (this.temCriterioRateio && temNUFIN) {
				pstmQUERY_RATEIO = this.pstmQUERY_TGFRAT_AUTO;
			}
			// Lookup order is NUFIN with origin F, then NUNOTA with origin E. Only with rateio
			// criteria does a third lookup follow, by NUFIN through the financial statement. The
			// first lookup that returns a row is used.
			if (temNUFIN) {
				pstmQUERY_RATEIO.setString(1, "F");
				pstmQUERY_RATEIO.setInt(2, rsetLcto.getInt("NUFIN"));
				rsTGFRAT = pstmQUERY_RATEIO.executeQuery();
				hasRegister = rsTGFRAT.next();
				if (!hasRegister) {
					rsTGFRAT.close();
					TGFRATactive = false;
				} else {
					TGFRATactive = true;
				}
			}
			if ((!TGFRATactive)
					&& (colunas.containsKey("NUNOTA")) && (rsetLcto.getInt("NUNOTA") != 0)) {
				pstmQUERY_RATEIO.setString(1, "E");
				pstmQUERY_RATEIO.setInt(2, rsetLcto.getInt("NUNOTA"));
				rsTGFRAT = pstmQUERY_RATEIO.executeQuery();
				hasRegister = rsTGFRAT.next();
				if (!hasRegister) {
					rsTGFRAT.close();
					TGFRATactive = false;
				} else {
					TGFRATactive = true;
				}
			}
			if (this.temCriterioRateio && temNUFIN && (!TGFRATactive) && (temNUFIN)) {
				pstmQUERY_RATEIO = this.pstmQUERY_TGFRAT_FIN;
				// This statement takes the number first and the origin second, the reverse of the
				// other two.
				pstmQUERY_RATEIO.setInt(1, rsetLcto.getInt("NUFIN"));
				pstmQUERY_RATEIO.setString(2, "C");
				rsTGFRAT = pstmQUERY_RATEIO.executeQuery();
				hasRegister = rsTGFRAT.next();
				if (!hasRegister) {
					rsTGFRAT.close();
					TGFRATactive = false;
				} else {
					TGFRATactive = true;
				}
			}
			result = TGFRATactive;
			if (TGFRATactive) {
				this.dadosLanc.statusRateio = 1;
				if (this.dadosSistema.lancPorRateio_AD_VALOR) {
					// In this mode each rateio row is posted right after it is built, so no
					// remainder adjustment follows.
					for (; hasRegister; hasRegister = rsTGFRAT.next()) {
						FormulaHelper.addVars(this.bsh, rsTGFRAT, "queTGFRAT", false);

						ContabilizacaoHelper.InclusaoLctoInfo inf = new ContabilizacaoHelper.InclusaoLctoInfo();
						inf.rsetMov = rsetLcto;
						inf.nroUnico = rsetLcto.getInt((String) this.chavePorQuery.get(queryName));
						inf.booPost = false;
						inf.queryName = queryName;
						inf.rsTGFRAT = rsTGFRAT;
						inf.TGFRATactive = true;
						inf.colunas = colunas;
						inf.ctbVO = ctbVO;
						inf.cenCusProjCabFin = cabfinCencusProj;
						inf.usa_AD_VALOR = true;

						podeIncluir = inclui(inf);

						somaCredDeb(hasRegister, ctbVO);
						if (podeIncluir) {
							try {
								queTCBLANBeforePost();
								execTCBLANInsert();
								queTCBLANAfterPost();
								podeIncluir = false;
							} catch (Exception e) {
								queTCBLANPostError(e);
							}
						}
					}
				} else {
					verificaNroLote();
					String formula = buscarFormula(rsetLcto, queryName, this.configCTBZ.isUsaCustos(), null,
							ctbVO);
					FormulaHelper.addVars(this.bsh, rsTGFRAT, "queTGFRAT", false);
					// The formula is evaluated once, with the first rateio row loaded, to get the
					// total to split. A zero total skips the row loop, and nothing is posted.
					curValor = executaFormula(formula, ctbVO);
					if (curValor != 0.0D) {
						while (hasRegister) {
							// The entry built in the previous pass is posted only here, at the
							// start of the next pass. After the loop the last entry is still
							// pending, so it can take the rounding difference below.
							if (podeIncluir) {
								try {
									queTCBLANBeforePost();
									execTCBLANInsert();
									queTCBLANAfterPost();
									podeIncluir = false;
								} catch (Exception e) {
									queTCBLANPostError(e);
								}
							}
							podeIncluir = inclui(rsetLcto, rsetLcto.getInt((String) this.chavePorQuery.get(queryName)), false,
									queryName, rsTGFRAT, null, TGFRATactive, colunas, ctbVO,
									cabfinCencusProj);
							curSoma = BigDecimalUtil.getRoundedDouble(curSoma + this.dadosSistema.vlrLanc, 2);
							hasRegister = rsTGFRAT.next();
							somaCredDeb(hasRegister, ctbVO);
							if (hasRegister) {
								FormulaHelper.addVars(this.bsh, rsTGFRAT, "queTGFRAT", false);
							}
						}
						// The loop always ends with no row left. So this extra entry is built with
						// TGFRATactive false, without rateio row data.
						if (curSoma == 0.0D) {
							if (!hasRegister) {
								rsTGFRAT.close();
								TGFRATactive = false;
							} else {
								TGFRATactive = true;
							}
							podeIncluir = inclui(rsetLcto, rsetLcto.getInt((String) this.chavePorQuery.get(queryName)), false,
									queryName, rsTGFRAT, null, TGFRATactive, colunas, ctbVO,
									cabfinCencusProj);
							curSoma = BigDecimalUtil.getRoundedDouble(curSoma + this.dadosSistema.vlrLanc, 2);
						}
					}
					// Each rateio row is rounded to two places, so the rows can add up to less or
					// more than the formula total, and the gap goes onto the last entry. With
					// 100.00 split in thirds, each row gives 33.33, curSoma is 99.99, and 0.01 is
					// added to the last entry, which ends at 33.34.
					if (curSoma != curValor) {
						curSoma = BigDecimalUtil.getRoundedDouble(curValor - curSoma, 2);
						curSoma = BigDecimalUtil.getRoundedDouble(curSoma, 2);
						if (podeIncluir) {
							try {
								queTCBLANBeforePost();
								execTCBLANInsert();
								queTCBLANAfterPost();
								podeIncluir = false;
							} catch (Exception e) {
								queTCBLANPostError(e);
							}
						}
						this.dadosSistema.vlrLanc += BigDecimalUtil.getRoundedDouble(curSoma, 2);
						this.dadosSistema.vlrLanc = BigDecimalUtil.getRoundedDouble(this.dadosSistema.vlrLanc, 2);
						// Only debit entries add the difference to the lot total and its cache.
						if (this.dadosSistema.tipLanc.equals(TIPLANC_DEBITO)) {
							this.dadosSistema.totalLote = BigDecimalUtil
									.getRoundedDouble(this.dadosSistema.totalLote + curSoma, 2);

							atualizaCacheLotes(this.dadosSistema.curNumLanc, this.dadosSistema.totalLote);
						}
						updateTCBLAN(curSoma);
						updTCBINTSoma(this.dadosSistema.tipLanc, this.dadosSistema.curNumLanc,
								BigDecimalUtil.getRoundedDouble(curSoma, 2), this.dadosSistema.empresa,
								this.dadosSistema.nrolote, this.dadosSistema.dataReferencia);
					} else if (podeIncluir) {
						try {
							queTCBLANBeforePost();
							execTCBLANInsert();
							queTCBLANAfterPost();
							podeIncluir = false;
						} catch (Exception e) {
							queTCBLANPostError(e);
						}
					}
				}
			} else {
				this.dadosLanc.statusRateio = 2;
			}
		} finally {
			// Result sets closed earlier are closed again here; closing a closed JDBC ResultSet
			// has no effect.
			if (rsTGFRAT != null) {
				rsTGFRAT.close();
			}
		}
		return result;
	}

	private void lancRedZ() throws Exception {
		ResultSet rsTGFREDZ = null;
		try {
			// The same TOP is bound to the first three placeholders, and the date filter
			// parameters start at position 4.
			this.pstmQUERY_TGFREDZ.setInt(1, this.paramSistema.intTOPCtbzLF);
			this.pstmQUERY_TGFREDZ.setInt(2, this.paramSistema.intTOPCtbzLF);
			this.pstmQUERY_TGFREDZ.setInt(3, this.paramSistema.intTOPCtbzLF);
			setParamDataIterator(this.pstmQUERY_TGFREDZ, this.configCTBZ.getFiltroRedZ(), "REDZ", 4);
			rsTGFREDZ = executaQueryMovimento(this.pstmQUERY_TGFREDZ, "queTGFREDZ");
			// Column labels are collected from the first result only and reused on later calls.
			// They serve as the colunas map for inclui.
			if (this.colTGFREDZ == null) {
				this.colTGFREDZ = new HashMap();
				int numColumns = rsTGFREDZ.getMetaData().getColumnCount();
				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFREDZ.getMetaData().getColumnLabel(j + 1);
					this.colTGFREDZ.put(coluna, coluna);
				}
			}
			boolean hasRegister = rsTGFREDZ.next();
			// With no Z reduction records, the job status and executouReducaoZ are left untouched.
			if (!hasRegister) {
				return;
			}
			if (this.infoAgendamento != null) {
				this.infoAgendamento.setStatusCtbz("Z");
			}
			this.dadosSistema.executouReducaoZ = true;
			// One DadosLanc is shared by all records of this run.
			this.dadosLanc = new DadosLanc();
			this.dadosLanc.origemMovto = "Z";
			this.dadosLanc.strQueryName = "RedZ. ";
			this.dadosLanc.intNumTransf = BigDecimal.ZERO;
			while (hasRegister) {
				this.dadosLanc.booSoma = true;
				inicializaVariaveis();
				this.dadosLanc.natEmp = rsTGFREDZ.getBigDecimal("LIVCODEMP");
				validaPlanoConta();
				FormulaHelper.addVars(this.bsh, rsTGFREDZ, "queREDZ", true);

				this.dadosLanc.intCodParc = 0;
				this.dadosLanc.datNegocia = rsTGFREDZ.getTimestamp("DTDOC");
				this.dadosLanc.intNumeroUnico = rsTGFREDZ.getInt("NUNOTA");
				variaveis("queREDZ.sql", rsTGFREDZ);

				injetaConsultasAuxiliares(rsTGFREDZ.getBigDecimal("CODTIPOPER"), this.bsh,
						rsTGFREDZ.getBigDecimal("NUNOTA"));

				this.dadosLanc.datVenc = null;
				this.dadosLanc.NumDoc = rsTGFREDZ.getBigDecimal("NUMNOTA");
				// A NUMNOTA shorter than six characters goes through StringUtils.stringZero with
				// width 6; longer values are used as they are.
				this.dadosLanc.historico = ((String.valueOf(
						BigDecimalUtil.getValueOrZero(rsTGFREDZ.getBigDecimal("NUMNOTA"))).length() < 6)
								? StringUtils.stringZero(
										BigDecimalUtil.getValueOrZero(rsTGFREDZ.getBigDecimal("NUMNOTA")), 6)
								: String
										.valueOf(BigDecimalUtil.getValueOrZero(rsTGFREDZ.getBigDecimal("NUMNOTA"))));
				Collection ctbs = getLinhasContabilizacao(rsTGFREDZ.getBigDecimal("CODTIPOPER"));
				this.dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				Iterator ctbIte = ctbs.iterator();
				this.dadosSistema.ultNumLanc = this.dadosSistema.curNumLanc;
				this.dadosSistema.ultTotalLote = this.dadosSistema.totalLote;
				antesDeProcessarTGFCTB(rsTGFREDZ);
				if (ctbIte.hasNext()) {
					DynamicVO ctbVO = (DynamicVO) ctbIte.next();
					do {
						verificaJobCtbz();
						// The next line is fetched ahead so verificaIntegridade can see the
						// current line together with the following one. Ignored lines just
						// advance.
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) {
							proxCtbVO = (DynamicVO) ctbIte.next();
						}
						if (ignorarContabilizacao(ctbVO, rsTGFREDZ.getInt("LIVCODEMP"))) {
							ctbVO = proxCtbVO;
						} else {
							if (this.configCTBZ.isUsaCustos()) {
								String strFormula = buscarFormula(ctbVO);
								// A formula using costs ends the whole Z reduction run, not just
								// this line. The finally block still clears __xqueries__ and
								// closes the result set.
								if (strFormula.toUpperCase().indexOf("TGFCUS.") > -1) {
									relatar("Não pode usar custos na contabilização de Redução Z.");
									return;
								}
							}
							FormulaHelper.addVars(this.bsh, getCamposCTB(ctbVO), "queREDZ", true);

							this.dadosSistema.intVezes++;
							this.dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
							this.dadosLanc.strParametro = ("Conta Reduzida " + ctbVO.asString("CODCTACTB"));
							this.dadosLanc.booSemHistCTB = (StringUtils
									.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null);
							this.dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
							this.dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
							this.dadosLanc.tipLanc = ctbVO.asString("DC");
							// TIPDT M takes DHMOV; any other value uses DTDOC.
							if ("M".equals(ctbVO.asString("TIPDT"))) {
								this.dadosLanc.datMovto = rsTGFREDZ.getDate("DHMOV");
							} else {
								this.dadosLanc.datMovto = rsTGFREDZ.getDate("DTDOC");
							}
							inclui(rsTGFREDZ, rsTGFREDZ.getInt("NUNOTA"), true, "queREDZ.sql", null, null,
									false, this.colTGFREDZ, ctbVO, null);

							verificaIntegridade(rsTGFREDZ, ctbVO, proxCtbVO, rsTGFREDZ.getInt("LIVCODEMP"));
							ctbVO = proxCtbVO;
						}
					} while (ctbVO != null);
				}
				// Counted once per record, even when every line was ignored.
				if (this.infoAgendamento != null) {
					this.infoAgendamento.addQtdeTotalMov(1);
				}
				analisaMovNaoContabilizado();
				hasRegister = rsTGFREDZ.next();
			}
		} finally {
			// Clears the auxiliary query results so they do not outlive this run.
			this.bsh.unset("__xqueries__");
			if (rsTGFREDZ != null) {
				rsTGFREDZ.close();
			}
		}
	}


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
				this.dadosSistema.ultTotalLote = this.dadosSistema.totalLote;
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
			if (this.configCTBZ != null && this.configCTBZ.isNroLoteAutomatico() && this.configCTBZ.getTipoNumeracaoLote() == EMPRESA_TOP) {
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

    private void preparaTGFJUM() throws Exception {
        StringBuffer sqlJUM = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFJUM.sql", true, true));
        // Pairs each table name with the alias it has in the query, so the extra fields are added
        // with the right alias.
        Map tabelas = new HashMap();
        tabelas.put("TGFFIN", "FIN");
        tabelas.put("TGFPAR", "PAR");
        tabelas.put("TGFNAT", "NAT");
        tabelas.put("TSICTA", "CTA");
        addCamposAdicionais(sqlJUM, tabelas);
        sqlJUM = new StringBuffer(
                injectFilterCriteria(sqlJUM.toString(), configCTBZ.getFiltroJuroMulta(), "TGFJUM", "JUROMULTA", "Juro/Multa"));
        pstmQUERY_TGFJUM = jdbcWrapper.getPreparedStatementForSearch(sqlJUM.toString());
        // Rows come back from the database in batches of 100 per round trip.
        pstmQUERY_TGFJUM.setFetchSize(100);
        chavePorQuery.put("queTGFJUM.sql", "NUFIN");
    }

    private void preparaTGFAVP() throws Exception {
        StringBuffer sqlAVP = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFAVP.sql", true, true));
        Map tabelas = new HashMap();
        tabelas.put("TGFFIN", "FIN");
        tabelas.put("TGFPAR", "PAR");
        tabelas.put("TGFNAT", "NAT");
        tabelas.put("TSICTA", "CTA");
        addCamposAdicionais(sqlAVP, tabelas);
        sqlAVP = new StringBuffer(injectFilterCriteria(sqlAVP.toString(), configCTBZ.getFiltroJurosAVP(), "TGFAVP", "JUROSAVP", "Juro AVP"));
        pstmQUERY_TGFAVP = jdbcWrapper.getPreparedStatementForSearch(sqlAVP.toString());
        pstmQUERY_TGFAVP.setFetchSize(100);
        chavePorQuery.put("queTGFAVP.sql", "NUFIN");
    }

    private void preparaTGFLIV() throws Exception {
        StringBuffer sqlLIV = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFLIV.sql", true, true));
        Map tabelas = new HashMap();
        tabelas.put("TGFPAR", "PAR");
        tabelas.put("TGFLIV", "LIV");
        addCamposAdicionais(sqlLIV, tabelas);
        sqlLIV = new StringBuffer(injectFilterCriteria(sqlLIV.toString(), configCTBZ.getFiltroLivro(), "TGFLIV", "LIVRO", "Livro Fiscal"));
        pstmQUERY_TGFLIV = jdbcWrapper.getPreparedStatementForSearch(sqlLIV.toString());
        chavePorQuery.put("queTGFLIV.sql", "NUNOTA");
    }

    private void preparaTGFMBC() throws Exception {
        StringBuffer sqlMBC = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFMBC.sql", true, true));
        // Exactly one of the two exchange-variation blocks survives. The other is removed, and the
        // chosen one has its comment delimiters stripped so it becomes live SQL.
        if (paramCtbzVarCambMge47) {
            NativeSql.removeSQLBlock(sqlMBC, "COM_VAR_CAMBIAL_ANTIGA");
            StringUtils.replaceString("/*COM_VAR_CAMBIAL_NOVA", "", sqlMBC, true);
            StringUtils.replaceString("COM_VAR_CAMBIAL_NOVA*/", "", sqlMBC, true);
        } else {
            NativeSql.removeSQLBlock(sqlMBC, "COM_VAR_CAMBIAL_NOVA");
            StringUtils.replaceString("/*COM_VAR_CAMBIAL_ANTIGA", "", sqlMBC, true);
            StringUtils.replaceString("COM_VAR_CAMBIAL_ANTIGA*/", "", sqlMBC, true);
        }
        Map tabelas = new HashMap();
        tabelas.put("TGFMBC", "MBC");
        tabelas.put("TSICTA", "CTA");
        addCamposAdicionais(sqlMBC, tabelas);
        sqlMBC = new StringBuffer(injectFilterCriteria(sqlMBC.toString(), configCTBZ.getFiltroMBC(), "TGFMBC", "BANCARIO", "Mov.Bancario"));
        // Troca o operador de concatenacao || por +
        StringUtils.replaceString("||", "+", sqlMBC, true);
        // Com booMBCDobrada, a condicao de partida dobrada e retirada da consulta
        if (paramSistema.booMBCDobrada) {
            StringUtils.replaceString("AND ((CTB.DC = 'D' AND MBC.RECDESP = 1) OR", "/*1*/", sqlMBC, true);
            StringUtils.replaceString("(CTB.DC = 'C' AND MBC.RECDESP = -1))", "/*2*/", sqlMBC, true);
        } else {
            StringUtils.replaceString("/*1*/", "AND ((CTB.DC = 'D' AND MBC.RECDESP = 1) OR", sqlMBC, true);
            StringUtils.replaceString("/*2*/", "(CTB.DC = 'C' AND MBC.RECDESP = -1))", sqlMBC, true);
        }
        // Se o menor NUBCOREC da TGFMBS for 0, usa o bloco sem variacao cambial
        PreparedStatement pstmQUERY_TemMBS = jdbcWrapper.getPreparedStatementForSearch("SELECT MIN(NUBCOREC)FROM TGFMBS");
        ResultSet rsTemMBS = pstmQUERY_TemMBS.executeQuery();
        // MIN over an empty TGFMBS still returns one row holding NULL, and getInt reads that NULL
        // as 0. An empty table therefore also selects the block without exchange variation.
        if (rsTemMBS.next() && rsTemMBS.getInt(1) == 0) {
            StringUtils.replaceString("/* INICIO SEM VAR.CAMBIAL", "", sqlMBC, true);
            StringUtils.replaceString("FIM SEM VAR.CAMBIAL */", "", sqlMBC, true);
            // Turning the start and end markers into comment delimiters comments out the whole
            // block with exchange variation.
            StringUtils.replaceString("/* INICIO COM VAR.CAMBIAL */", "/*", sqlMBC, true);
            StringUtils.replaceString("/* FIM COM VAR.CAMBIAL */", "*/", sqlMBC, true);
        }
        rsTemMBS.close();
        pstmQUERY_TGFMBC = jdbcWrapper.getPreparedStatementForSearch(sqlMBC.toString());
        pstmQUERY_TGFMBC.setFetchSize(100);
        chavePorQuery.put("queTGFMBC.sql", "NUBCO");
    }

    private void preparaTGFREDZ() throws Exception {
        StringBuffer sqlREDZ = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queREDZ.sql", false, false));
        Map tabelas = new HashMap();
        tabelas.put("TGFLIV", "LIV");
        addCamposAdicionais(sqlREDZ, tabelas);
        String sqlREDZCriteria = injectFilterCriteria(sqlREDZ.toString(), configCTBZ.getFiltroRedZ(), "TGFLIV", "REDZ", "ReduçãoZ");
        pstmQUERY_TGFREDZ = jdbcWrapper.getPreparedStatementForSearch(sqlREDZCriteria);
        chavePorQuery.put("queREDZ.sql", "NUNOTA");
    }

    private void preparaTGFREN() throws Exception {
        StringBuffer sqlREN = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFREN.sql", true, true));
        Map tabelas = new HashMap();
        tabelas.put("TGFFIN", "FIN");
        tabelas.put("TGFPAR", "PAR");
        tabelas.put("TGFNAT", "NAT");
        tabelas.put("TSICTA", "CTA");
        addCamposAdicionais(sqlREN, tabelas);
        sqlREN = new StringBuffer(injectFilterCriteria(sqlREN.toString(), configCTBZ.getFiltroReneg(), "TGFFIN", "RENEG", "Renegociacao"));
        // An ORDER BY is added only when the filter did not already bring one. The placeholder is
        // always replaced, and is emptied when an ORDER BY exists, so it never reaches the
        // database literally.
        if (sqlREN.toString().indexOf("ORDER BY") == -1) {
            // With automatic lot numbering of type 3, rows are grouped by company and operation
            // type. Otherwise they are ordered by NUFIN.
            if (configCTBZ != null && configCTBZ.isNroLoteAutomatico() && configCTBZ.getTipoNumeracaoLote() == EMPRESA_TOP) {
                StringUtils.replaceString("${expressao.order}", "ORDER BY TGFFIN.CODEMP, TGFTOP.CODTIPOPER", sqlREN, true);
            } else {
                StringUtils.replaceString("${expressao.order}", "ORDER BY TGFFIN.NUFIN", sqlREN, true);
            }
        } else {
            StringUtils.replaceString("${expressao.order}", "", sqlREN, true);
        }
        pstmQUERY_TGFREN = jdbcWrapper.getPreparedStatementForSearch(sqlREN.toString());
        chavePorQuery.put("queTGFREN.sql", "NUFIN");
    }

	/**
	 * Prepares every statement this helper uses, so each is parsed once and then rebound per call.
	 * If any resource load or prepare throws, the exception propagates and the fields not yet
	 * assigned stay null. Run it only after jdbcWrapper is set.
	 */
	private void preparedStatements() throws Exception{
		// The table name is the only parameter. Only fields whose TIPCAMPO is H or D are returned.
		String sqlData =  "SELECT * FROM TDDCAM WHERE NOMETAB=? AND (TIPCAMPO='H' OR TIPCAMPO='D')";
		
		// These two are kept as raw SQL text rather than prepared statements.
		sqlInsertTcbhlt = getResource("br/com/meldaria/ctbz/model/resources/queInsTCBHLT.sql", false, false);		
		sqlDeleteTcbhlt = getResource("br/com/meldaria/ctbz/model/resources/delTCBHLT.sql", false, false);
		
		
		
		pstmQUERY_CAMPOS_DATA= jdbcWrapper.getPreparedStatementForSearch(sqlData);	
		
		pstmUPDATE_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/updTCBINT.sql", false, false));
		pstmUPDATE_VLRLAN_COMP = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/updTCBLAN.sql", false, false));
		pstmUPDATE_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queUpdate.sql", false, false));
		pstmQUERY_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLote.sql", false, false));
		pstmDELETE_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/delTCBLOT.sql", false, false));
		pstmDELETE_TCBHLT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/delTCBHLT.sql", false, false));
		pstmQUERY_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queTCBLAN2.sql", false, false));
		pstmQUERY_TCBHLT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queTCBHLT.sql", false, false));
		pstmQUERY_PROXLOTE = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queProxLote.sql", false, false));
		pstmQUERY_LOTEABERTO = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLoteAberto.sql", false, false));
		pstmQUERY_LOTEFECHADO = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLoteFechado.sql", false, false));
		pstmQUERY_LOTEESTAABERTO = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLoteEstaAberto.sql", false, false));
		pstmINSERT_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queINSTCBLOT.sql", false, false));
		pstmUPDATE_SITUACAO_TCBLOT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queUPDSITUACAOTCBLOT.sql", false, false));
		
		pstmQUERY_TGFCRI =  jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queTemCriterioAutomatico.sql", false, false));
		pstmINSERT_TCBERR = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queTCBERR.sql", false, false));
		
		
		
		StringBuffer sqlTGFRAT = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFRAT.sql", false, false));
		Map caRAT = new HashMap();
		caRAT.put("TGFRAT","RAT");
		// Extra columns for TGFRAT are added under the alias RAT. The false flag is passed the
		// same way for all three TGFRAT queries.
		addCamposAdicionais(sqlTGFRAT,caRAT,false);
		PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(sqlTGFRAT.toString());
		pstmQUERY_TGFRAT = new CachedResultPreparedStatement(ps);
		
		StringBuffer sqlTGFITE = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFITE.sql", false, false));
		Map tabela = new HashMap();
		tabela.put("TGFITE","ITE");
		tabela.put("TGFPRO","PRO");
		// This uses the two-argument overload, unlike the TGFRAT queries. Both TGFITE and TGFPRO
		// columns are added, under the aliases ITE and PRO.
		addCamposAdicionais(sqlTGFITE,tabela);
		PreparedStatement psTGFITE = jdbcWrapper.getPreparedStatementForSearch(sqlTGFITE.toString());
		pstmQUERY_TGFITE = new CachedResultPreparedStatement(psTGFITE);
		// This is a second, separate statement built from the same SQL text as pstmQUERY_TGFITE.
		// The one-row cap below is set only on this copy, so the full item query still returns
		// every row.
		PreparedStatement psTGFITEFIRSTITEM = jdbcWrapper.getPreparedStatementForSearch(sqlTGFITE.toString());
		pstmQUERY_TGFITEFIRSTITEM = new CachedResultPreparedStatement(psTGFITEFIRSTITEM);
		// Only the first item row is ever returned here. Callers that need all items must use
		// pstmQUERY_TGFITE.
		pstmQUERY_TGFITEFIRSTITEM.setMaxRows(1);
		
		StringBuffer sqlTGFITEPRO = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFITEPRO.sql", false, false));
		Map tabelaItePro = new HashMap();
		tabelaItePro.put("TGFPRO","PRO");
		addCamposAdicionais(sqlTGFITEPRO,tabelaItePro);
		PreparedStatement psTGFITEPRO = jdbcWrapper.getPreparedStatementForSearch(sqlTGFITEPRO.toString());
		pstmQUERY_TGFITEPRO = new CachedResultPreparedStatement(psTGFITEPRO);
		
		pstmDELETE_SINTETIZA = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queDelSintetiza.sql", false, false));
		pstmDELETE_SINT_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queDelSintInt.sql", false, false));
		pstmQUERY_CABFINCENCUS = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queCabFinCenCus.sql", false, false));
		pstmQUERY_LOTE = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLote.sql", false, false));
		pstmQUERY_DEBCRE = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queDebCre.sql", false, false));
		pstmQUERY_LIBERA = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLibera.sql", false, false));
		pstmUPDATE_LOTE = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queUPDTCBLOT.sql", false, false));
		pstmUPDATE_TCBINT_SOMA = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/updTCBINTSoma.sql", false, false));
		pstmUPDATE_TCBINT_VLRLANC = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/updTCBINTVlrLanc.sql", false, false));
		pstmDELETE_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/delTCBINT.sql", false, false));
		
		pstmQUERY_TOTSERVICO = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queTotServico.sql", false, false));
		
		pstmDELETE_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queDelLan.sql", false, false));
		pstmINSERT_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queInsTCBINT.sql", false, false));
		pstmQUERY_SINTETIZA = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queSintetiza.sql", false, false));
		pstmQUERY_TGFNATFIN = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queNatFin.sql", false, false));
		pstmINSERT_TCBLAN = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queInsTCBLAN.sql", false, false));
		pstmUPDATE_TCBLAN_VLRLAN = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/updTCBLAN_VLRLAN.sql", false, false));
		pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/updTCBLAN_VLRLAN_SEQUENCIA.sql", false, false));

		pstmDELETE_INT  = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/delINT.sql", false, false));
		
		// This returns a row only when a rateio with ORIGEM 'F' for the bound NUFIN has a nonzero
		// AD_VALOR. Callers test for presence of a row, not for the value.
		pstmRAT_AD_VALOR_INFORMADO = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ? AND AD_VALOR <> 0");

		pstmQUERY_LOADTCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLoadTCBINT.sql", false, false));
		pstmQUERY_LOADCACHE_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queLoadCacheTCBINT.sql", false, false));
		
		queUpdateTCBLANSequencia = new NativeSql(jdbcWrapper);
		queUpdateTCBLANSequencia.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queUpdateSequencia.sql", false, false));
		queUpdateTCBLANSequencia.setReuseStatements(true);
		// Updates are sent in batches of up to 1000 on a reused statement. Pending rows are
		// written only when a batch fills or the batch is flushed by the caller.
		queUpdateTCBLANSequencia.setBatchUpdateSize(1000);
		
		queUpdateTCBLANSequenciaVlrLanc = new NativeSql(jdbcWrapper);
		queUpdateTCBLANSequenciaVlrLanc.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queUpdateSequenciaVlrLanc.sql", false, false));
		queUpdateTCBLANSequenciaVlrLanc.setReuseStatements(true);
		// This has the same batching and reuse settings as queUpdateTCBLANSequencia.
		queUpdateTCBLANSequenciaVlrLanc.setBatchUpdateSize(1000);
		
		pstmQUERY_TCBLANQTDE = new NativeSql(jdbcWrapper);
		pstmQUERY_TCBLANQTDE.appendSql(getResource("br/com/meldaria/ctbz/model/resources/queTCBLANQTDE.sql", false, false));
		
		
	    StringBuffer buf   = new StringBuffer();
	    buf.append(" SELECT ");
	    buf.append("  RAT.CODCENCUS as FINCENCUS ");
	    buf.append(" ,RAT.CODNAT ");
	    buf.append(" ,RAT.CODPROJ ");
	    buf.append(" ,NAT.CODCTACTB as NATCTA ");
	    buf.append(" ,NAT.CODCTACTB2 as NATCTA2");
	    buf.append(" ,RAT.PERCRATEIO ");
	    buf.append(" ,RAT.CODCTACTB as RATCTA ");
	    buf.append(" ,NAT.CODHISTCTB ");
	    buf.append(" ,NAT.CODHISTCTB2 ");
	    // The placeholder is replaced by addCamposAdicionais before the text is prepared. It must
	    // stay between the fixed select list and FROM.
	    buf.append("${campos.adicionais}");
	    buf.append(" FROM TGFRAT RAT ");
	    buf.append(" , TGFNAT NAT ");
	    // Bind order here is ORIGEM first, then NUFIN.
	    buf.append(" WHERE RAT.ORIGEM = ? ");
	    buf.append(" AND RAT.NUFIN = ? ");		
	    buf.append(" AND RAT.CODNAT = NAT.CODNAT ");
	    buf.append(" AND RAT.PERCRATEIO <> 0 ");
	    buf.append(" ORDER BY RAT.PERCRATEIO");
	  
	    // This must run before the prepare below, because the statement text is fixed once
	    // prepared. It reuses caRAT, so the alias RAT in this SQL must match the value mapped for
	    // TGFRAT.
	    addCamposAdicionais(buf,caRAT,false);
	    PreparedStatement psAuto = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
	    pstmQUERY_TGFRAT_AUTO = new CachedResultPreparedStatement(psAuto);

	    buf = new StringBuffer();
	    buf.append("SELECT ");
	    buf.append("  RAT.CODCENCUS as FINCENCUS ");
	    buf.append(" ,RAT.CODNAT ");
	    buf.append(" ,RAT.CODPROJ ");
	    buf.append(" ,NAT.CODCTACTB as NATCTA ");
	    buf.append(" ,NAT.CODCTACTB2 as NATCTA2 ");
	    buf.append(" ,RAT.PERCRATEIO ");
	    buf.append(" ,RAT.CODCTACTB as RATCTA ");
	    buf.append(" ,NAT.CODHISTCTB ");
	    buf.append(" ,NAT.CODHISTCTB2 ");
	    buf.append("${campos.adicionais}");

	    buf.append(" FROM TGFFIN FIN ");
	    buf.append(" ,TGFCRI CRI ");
	    buf.append(" ,TGFRAT RAT ");
	    buf.append(" ,TGFNAT NAT ");
	    // Bind order here is the reverse of the automatic query: NUFIN first, then ORIGEM.
	    buf.append(" WHERE FIN.NUFIN = ? ");
	    buf.append(" AND CRI.AUTOMATICO = 'S' ");
	    buf.append(" AND CRI.CODNAT = FIN.CODNAT ");
	    buf.append(" AND CRI.CODCENCUS = FIN.CODCENCUS ");
	    buf.append(" AND CRI.CODPROJ = FIN.CODPROJ ");
	    // An automatic criterion's rateio rows are found under NUFIN equal to the criterion code.
	    // The title's nature, cost center and project must all equal the criterion's for any row
	    // to come back.
	    buf.append(" AND CRI.CODCRITERIO = RAT.NUFIN ");
	    buf.append(" AND RAT.ORIGEM = ? ");
	    buf.append(" AND RAT.CODNAT = NAT.CODNAT ");
	    // Rateio lines with a zero percentage are left out. Rows come back in ascending percentage
	    // order, as in the automatic query above.
	    buf.append(" AND RAT.PERCRATEIO <> 0  ");
	    buf.append(" ORDER BY RAT.PERCRATEIO");
	    addCamposAdicionais(buf,caRAT,false);
	    PreparedStatement psFin = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
	    pstmQUERY_TGFRAT_FIN = new CachedResultPreparedStatement(psFin);
	    // This is prepared through getPreparedStatement, not getPreparedStatementForSearch like
	    // the rest.
	    pstmQUERY_LANC_CONTAB = jdbcWrapper.getPreparedStatement(getResource("br/com/meldaria/ctbz/model/resources/queQTDLANC.sql", false, false));
		pstmQUERY_TGFEMP = new NativeSql(jdbcWrapper);
		// This uses a named parameter, so callers bind CODEMP by name, not by position.
		pstmQUERY_TGFEMP.appendSql("SELECT * FROM TGFEMP WHERE CODEMP = :CODEMP ");
		pstmQUERY_TGFEMP.setReuseStatements(true);
	    
		
	    // This runs last, after all the fixed statements above have been assigned.
	    preparaConsultasAuxiliares();

	}

    /**
     * Typed view over the array stored by inicializarNatureza. Reads fields by position 0 to 5 from
     * the given array, which is kept as-is, so it must hold CODNAT, DESCRNAT, CODCTACTB, CODCTACTB2,
     * CODHISTCTB and CODHISTCTB2 in that order. A different order or type fails with
     * ClassCastException.
     */
    private static class Natureza {

        Object[] vet;

        Natureza(Object[] campos) {
            vet = campos;
        }

        BigDecimal getCODNAT() {
            return (BigDecimal) vet[0];
        }

        String getDESCRNAT() {
            return (String) vet[1];
        }

        BigDecimal getCODCTACTB() {
            return (BigDecimal) vet[2];
        }

        BigDecimal getCODCTACTB2() {
            return (BigDecimal) vet[3];
        }

        BigDecimal getCODHISTCTB() {
            return (BigDecimal) vet[4];
        }

        BigDecimal getCODHISTCTB2() {
            return (BigDecimal) vet[5];
        }
    }

	
    private void preparaConsultasAuxiliares() throws Exception {
        File repoBaseFolder = SWRepositoryUtils.getBaseFolder();
        // With no repository folder or no consultas folder, the map stays empty and no error is
        // raised.
        if (repoBaseFolder == null || !repoBaseFolder.isDirectory())
            return;
        File workDir = new File(repoBaseFolder, "Sistema/ctbz/consultas");
        if (!workDir.exists() || !workDir.isDirectory())
            return;
        
        File[] vSqlFiles = workDir.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File pathname) {
                // Only the exact suffixes ".sql" and ".SQL" are accepted, so a file ending in
                // ".Sql" is ignored.
                return pathname.getName().endsWith(".sql") || pathname.getName().endsWith(".SQL");
            }
        });
        if (vSqlFiles != null) {
            
            for (File f: vSqlFiles) {
                
                BufferedReader reader = null;
                String fileLine   = null;
                
                try {
                    reader = new BufferedReader(new FileReader(f));
                    if (reader != null) {
                        String chaveAuxiliar = null;
                        NativeSql sql = new NativeSql(jdbcWrapper);

                        String NOME_PATTERN_CHAVEAUX  = "/\\*\\s*#CHAVEAUX:\\s*(\\b\\w+\\b)"; 
                        Pattern pattern = Pattern.compile(NOME_PATTERN_CHAVEAUX, Pattern.CASE_INSENSITIVE);
                        
                        boolean firstLine = true;
                        while ((fileLine = reader.readLine()) != null) {
                            if (firstLine) {
                                Matcher matcher = pattern.matcher(fileLine);
                                if (matcher.find()) {
                                    try {
                                        chaveAuxiliar = StringUtils.getEmptyAsNull(matcher.group(1));
                                    } catch (IllegalStateException ignored) {
                                    } catch (IndexOutOfBoundsException ignored) {}
                                }
                                firstLine = false;
                            }
                            // The newline keeps line boundaries, so a "--" comment does not
                            // swallow the lines after it.
                            sql.appendSql(fileLine + "\n");
                        }
                        
                        // Files with no lines are not registered.
                        if (sql.getSqlBuf().length() != 0) {
                            sql.setReuseStatements(true);
                            ConsultaAuxiliar ca = new ConsultaAuxiliar();
                            ca.chaveAuxiliar = chaveAuxiliar;
                            ca.sql = sql;
                            // Entries are keyed by the upper-cased file name, so "queX.sql" and
                            // "QUEX.SQL" share one entry and whichever is read last replaces the
                            // other.
                            consultasAuxiliares.put(f.getName().toUpperCase(), ca);
                        }
                    }
                } catch(FileNotFoundException e) {
                    
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
    }

	
    private void queDelLan( BigDecimal codEmp, BigDecimal numLote, BigDecimal numLanc, Timestamp dtRef ) throws Exception {
        pstmDELETE_TCBLAN.setBigDecimal( 1, codEmp );
        pstmDELETE_TCBLAN.setBigDecimal( 2, numLote );
        pstmDELETE_TCBLAN.setBigDecimal( 3, numLanc );
        // Converting to java.sql.Date binds the date without its time of day.
        pstmDELETE_TCBLAN.setDate( 4, new java.sql.Date( dtRef.getTime() ) );
        pstmDELETE_TCBLAN.executeUpdate();
        delINT( codEmp, numLote, dtRef, numLanc );
    }

	
    /**
     * The link rows are deleted before the synthesized rows. The binding order here is company,
     * date, lot, unlike queDelLan.
     */
    private void queDelSintetiza(BigDecimal codEmp, BigDecimal nrolote, Timestamp dataReferencia) throws Exception {
        pstmDELETE_SINT_TCBINT.setBigDecimal( 1, codEmp );
        pstmDELETE_SINT_TCBINT.setDate( 2, new java.sql.Date( dataReferencia.getTime() ) );
        pstmDELETE_SINT_TCBINT.setBigDecimal( 3, nrolote );
        pstmDELETE_SINT_TCBINT.executeUpdate();
        
        pstmDELETE_SINTETIZA.setBigDecimal( 1, codEmp );
        pstmDELETE_SINTETIZA.setDate( 2, new java.sql.Date( dataReferencia.getTime() ) );
        pstmDELETE_SINTETIZA.setBigDecimal( 3, nrolote );
        pstmDELETE_SINTETIZA.executeUpdate();
    }

	
    /**
     * Reads the current state, so curNumLanc, curNumSeq and vlrLanc must already be set for this
     * entry.
     */
    private void queInsTCBINT(BigDecimal seqNota) throws Exception {
        pstmINSERT_TCBINT.setBigDecimal( 1, dadosSistema.empresa );
        pstmINSERT_TCBINT.setBigDecimal( 2, dadosSistema.nrolote );
        pstmINSERT_TCBINT.setBigDecimal( 3, new BigDecimal( dadosSistema.curNumLanc ) );
        pstmINSERT_TCBINT.setDate( 4, new java.sql.Date( dadosSistema.dataReferencia.getTime() ) );
        pstmINSERT_TCBINT.setBigDecimal( 5, new BigDecimal( dadosLanc.intNumeroUnico ) );
        pstmINSERT_TCBINT.setString( 6, dadosSistema.tipLanc );
        pstmINSERT_TCBINT.setString( 7, dadosLanc.origemMovto );
        // Stored unsigned and rounded to 2 places. For example, -150.25 is stored as 150.25, and
        // the direction comes from tipLanc.
        pstmINSERT_TCBINT.setDouble( 8, Math.abs( BigDecimalUtil.getRoundedDouble( dadosSistema.vlrLanc, 2 ) ) );
        pstmINSERT_TCBINT.setBigDecimal( 9, seqNota );
        pstmINSERT_TCBINT.setBigDecimal( 10, BigDecimal.valueOf( dadosSistema.curNumSeq ) );
        pstmINSERT_TCBINT.executeUpdate();
    }

    private void queTCBLAN( BigDecimal codConPar, String tipLan, BigDecimal numLanc, BigDecimal empresa, BigDecimal nrolote, Timestamp data ) throws Exception {
        pstmUPDATE_TCBLAN.setBigDecimal( 1, codConPar );
        pstmUPDATE_TCBLAN.setBigDecimal( 2, empresa );
        pstmUPDATE_TCBLAN.setBigDecimal( 3, nrolote );
        pstmUPDATE_TCBLAN.setBigDecimal( 4, numLanc );
        pstmUPDATE_TCBLAN.setDate( 5, new java.sql.Date( data.getTime() ) );
        pstmUPDATE_TCBLAN.setString( 6, tipLan );
        pstmUPDATE_TCBLAN.executeUpdate();
    }

	
    private void queTCBLANAfterPost() throws Exception {
        queTCBLANAfterPost( BigDecimal.ZERO );
    }

    private void queTCBLANAfterPost(BigDecimal seqNota) throws Exception {
        // The && binds tighter than ||, so the link row is written when either the PDD
        // configuration or the CTBZ configuration asks to write to the database. A null
        // configuration is simply skipped.
        if( configCtbzPDD != null && configCtbzPDD.isGravaBD() || configCTBZ != null && configCTBZ.isGravaBD() )
            queInsTCBINT( seqNota );
        
        // Only debit entries add to the lot total, so each double-entry pair counts once. For
        // example, a total of 100.00 plus a debit of -25.50 becomes 125.50.
        if( dadosSistema.tipLanc.equals(TIPLANC_DEBITO) ) {
            // Atualiza o totLote em memória.
            dadosSistema.totalLote = BigDecimalUtil.getRoundedDouble(dadosSistema.totalLote + Math.abs( dadosSistema.vlrLanc ), 2 );
            atualizaCacheLotes( dadosSistema.curNumLanc, dadosSistema.totalLote );
        }
    }

    private void queTCBLANBeforePost() {
        if( configCTBZ.isNroLoteAutomatico() ) {
        }
    }

    /**
     * The error is reported first, which also marks the batch as not fully posted. Then the partly
     * written entry is removed, and a failure of that removal is ignored so the report still
     * stands.
     */
    private void queTCBLANPostError(Exception e) throws Exception {
            relatar( e.getMessage() );
            
            if( configCTBZ.isGravaBD() )
                try {
                    queDelLan( dadosSistema.empresa, dadosSistema.nrolote, new BigDecimal( dadosSistema.curNumLanc ), dadosSistema.dataReferencia );
                }
                catch( Exception ex ) {}
    }

    
    /**
     * Defaults LOGICO to "N" and INTEIRO to zero when there is no row, TIPO is null, or TIPO is
     * neither 'I' nor 'L'. Only the global value (CODUSU = 0) is read.
     */
    private Map queTSIPAR( String chave ) throws Exception {
        ResultSet rs = null;
        Map resTSIPAR = new HashMap();
        resTSIPAR.put( "LOGICO", "N" );
        resTSIPAR.put( "INTEIRO", BigDecimal.ZERO );
        String sql = "SELECT LOGICO, INTEIRO, TIPO FROM TSIPAR WHERE CHAVE  = ? AND CODUSU = 0";
        PreparedStatement ps = jdbcWrapper.getPreparedStatement( sql );
        ps.setString( 1, chave );
        rs = ps.executeQuery();
        if ( rs.next() ) {
            if( rs.getString( "TIPO" ) != null ) {
                switch( rs.getString( "TIPO" ).charAt( 0 ) ) {
                    case 'I' : 
                        resTSIPAR.put( "INTEIRO", rs.getBigDecimal( "INTEIRO" ) );
                        break;
                    case 'L' :
                        resTSIPAR.put( "LOGICO", rs.getString( "LOGICO" ) );
                        break;
                }
            }
        }
        ps.close();
        rs.close();
        return resTSIPAR;
    }

	
    /**
     * Returns null when no row matches, so callers must check for null. The shared statement's
     * parameters are bound elsewhere.
     */
    private Map quedTCBemp() throws Exception  {
        Map retTCBEMP = new HashMap();
        ResultSet rs = pstmQUERY_dTCBEMP.executeQuery();
        if( rs.next() ) {
            retTCBEMP.put( "DTINICPERCTB", rs.getTimestamp("DTINICPERCTB") );
            retTCBEMP.put( "DTFIMPERCTB", rs.getTimestamp("DTFIMPERCTB") );
            retTCBEMP.put( "REFERENCIA", rs.getTimestamp("REFERENCIA") );
        }
        else {
            retTCBEMP = null;
        }
        rs.close();
        return retTCBEMP;
    }

    /**
     * The message is the query name, the transfer number and a dot when that number is non-zero,
     * the description, a space, and the parameter. For example: "queX.sql3.erro P".
     */
    private void relatar( String descricao ) throws Exception {
        StringBuffer strDescricao = new StringBuffer();
        if( BigDecimalUtil.getValueOrZero( dadosLanc.intNumTransf ).compareTo( BigDecimal.ZERO ) != 0 ) 
            strDescricao.append( dadosLanc.strQueryName ).append( dadosLanc.intNumTransf ).append("." ).
                        append( descricao ).append( " " ).append( dadosLanc.strParametro );
        else
            strDescricao.append( dadosLanc.strQueryName ).append( descricao ).append( " " ).append( dadosLanc.strParametro );

        // Any reported problem marks the whole run as not fully posted. The rejected line keeps no
        // value, so verificaIntegridade neither counts it nor gives its NUMLANC to the next line.
        dadosLanc.todosContabilizados = false;
        dadosSistema.vlrLanc = 0;

        insereLancamentos( strDescricao.toString(), false );
    }

    
	/**
	 * Queues the entry with the current vlrLanc. numlanc and descricao are left unset.
	 */
	private void relatarFormulaZERO() throws Exception {
	    Lancamento lancamento = new Lancamento();
	    lancamento.nunico= dadosLanc.intNumeroUnico;
        lancamento.dtNeg = dadosLanc.datNegocia;
        lancamento.codParc = dadosLanc.intCodParc;
	    lancamento.origem = dadosLanc.origemMovto;
	    lancamento.codtipoper = dadosLanc.codTipoPer;
	    lancamento.seqCtb = dadosLanc.seqCtb;
	    lancamento.tipoLanc = dadosLanc.tipLanc;
	    lancamento.vlrlanc= dadosSistema.vlrLanc;
	    dadosLanc.lctosFormulaZERO.add(lancamento);	    
	}

	/**
	 * A null lock is ignored. The company entry is dropped once its last lot is released so the
	 * shared map does not grow. notifyAll wakes every thread waiting on the map, whichever pair it
	 * waits for.
	 */
	private void releaseLock( LockInfo lk ) {
	    if( lk != null ) {
	        synchronized( lockEmpresaLote ) {
	            Map lotes = (Map )lockEmpresaLote.get( lk.codEmp );
	            if( lotes != null ) {
	                lotes.remove( lk.numLote );
	            }
	            if( lotes == null || lotes.isEmpty() ) {
	                lockEmpresaLote.remove( lk.codEmp );
	            }
	            lockEmpresaLote.notifyAll();
	        }
	    }
	}

	   
    /**
     * The "#" prefix is SQL Server's local temporary table syntax. Each drop failure is ignored so
     * a missing table does not stop the other drop.
     */
    private void removeTabelasTemporarias() throws Exception {
        Statement stmt = null;
        try {
            int dialeto = dwfEntityFacade.getDSDescriptor().getDialect();
            if( dialeto != 0 ) {
                Connection c = jdbcWrapper.getConnection();
                final String tabelas[] = new String[] { "TCBLAN", "TCBINT" };
                stmt = c.createStatement();
                for( int i = 0; i < tabelas.length; i++ ) {
                    String tempTableName = "#SWTMP_" + tabelas[i];
                    try {
                        stmt.executeUpdate( "DROP TABLE " + tempTableName );
                    }
                    catch( SQLException ignored ) {}
                }
            }
        }
        finally {
            if( stmt != null ) {
                stmt.close();
            }
        }
    }

	/**
	 * Only queTGFCAB.sql and queTGFLIV.sql fill the fields, and the name comparison is
	 * case-sensitive. Every other query leaves zeros and empty strings.
	 */
	private void resolveCampoCalculado( ResultSet rs, String queryName, DynamicVO ctbVO, double TOTSERV, double aliquota, int natFin ) throws Exception {
	    campoCalculado = new CampoCalculado();
	    
	    if( "queTGFCAB.sql".equals( queryName ) || "queTGFLIV.sql".equals( queryName ) ) {
	        String strFormula = buscarFormula(ctbVO);
	        // TOTSERVICO is only computed when the formula uses TOTSERVICO or TOTPRODUTO.
	        // Otherwise it is zero and the products take the whole note value.
	        if( strFormula.indexOf("TOTSERVICO")!=-1 || strFormula.indexOf("TOTPRODUTO")!=-1 ) {
    	        campoCalculado.TOTSERVICO = TOTSERV - rs.getDouble("VLRDESCSERV");
    	        if (campoCalculado.TOTSERVICO<0) 
    	            campoCalculado.TOTSERVICO=0.0;
	        }
            else
                campoCalculado.TOTSERVICO = 0.0;

            // ISS/IRF retidos e INSS voltam a compor o total dos produtos
            campoCalculado.TOTPRODUTO = rs.getDouble("VLRNOTA") -  
                    (campoCalculado.TOTSERVICO - ("S".equals( rs.getString("ISSRETIDO") ) ? rs.getDouble("VLRISS") : 0.0) 
                        - ("S".equals( rs.getString("IRFRETIDO") ) ? rs.getDouble("VLRIRF") : 0.0)
                        - rs.getDouble("VLRINSS") );

            if (campoCalculado.TOTPRODUTO<0) 
                campoCalculado.TOTPRODUTO=0.0;
            
    	    // For example, a base of 1000 at a rate of 7 gives 70.00. Outside queTGFLIV.sql, only
    	    // TIPMOV "C" computes it.
    	    if( "queTGFLIV.sql".equals( queryName ) && "S".equals( rs.getString("CALCDIFICMS") ) )
    	        campoCalculado.DIFICMS = BigDecimalUtil.getRoundedDouble( rs.getDouble( "LIVBASEICMS" ) * ( ( aliquota / 100.00) ), 2 );
	        else
	        {
	            if( !"queTGFLIV.sql".equals( queryName ) && "S".equals( rs.getString("CALCDIFICMS") ) && "C".equals( rs.getString( "TIPMOV" ) ))
	                campoCalculado.DIFICMS = BigDecimalUtil.getRoundedDouble( rs.getDouble( "BASEICMS" ) * ( ( aliquota / 100.00 ) ), 2);
	            else
	                campoCalculado.DIFICMS = 0.0;
	        }
    	    

    	    // When booNatCab is set, the header nature always wins. Otherwise a non-zero natFin
    	    // wins, with the header nature as the fallback.
    	    if( paramSistema.booNatCab )
    	        campoCalculado.CODNAT=rs.getInt("CABCODNAT");
    	    else if( natFin != 0 )
                campoCalculado.CODNAT=natFin;
    	    else
                campoCalculado.CODNAT=rs.getInt("CABCODNAT");

    	    if (campoCalculado.CODNAT==0) {
	            campoCalculado.NATCTA="";
	            campoCalculado.NATCTA2="";
	            campoCalculado.CODHISTNAT=0;
	            campoCalculado.CODHISTNAT2=0;
    	    }
    	    else {
    	        Natureza nat = getNatureza( new BigDecimal( campoCalculado.CODNAT ) );
	            if (nat!=null) {
    	            // A nature without an account yields "0", while no nature at all yields "".
    	            // Code reading NATCTA can tell these two cases apart.
    	            campoCalculado.NATCTA=BigDecimalUtil.getValueOrZero(nat.getCODCTACTB()).toString();
    	            campoCalculado.NATCTA2=BigDecimalUtil.getValueOrZero(nat.getCODCTACTB2()).toString();
    	            campoCalculado.CODHISTNAT=BigDecimalUtil.getValueOrZero(nat.getCODHISTCTB()).intValue();
    	            campoCalculado.CODHISTNAT2=BigDecimalUtil.getValueOrZero(nat.getCODHISTCTB2()).intValue();
    	        }           
    	        else {
                    campoCalculado.NATCTA="";
    	            campoCalculado.NATCTA2="";
    	            campoCalculado.CODHISTNAT=0;
    	            campoCalculado.CODHISTNAT2=0;
    	        }
    	    }
	    }
	}

    /**
     * Advances nextParam only when it equals pos. For example, pos 3 with nextParam 3 returns 4,
     * while pos 2 with nextParam 5 returns 5.
     */
    private int setDate(PreparedStatement psLancto, int pos, java.sql.Date dtNeg, int nextParam)
            throws Exception {
        psLancto.setDate(pos,dtNeg);
        if( nextParam == pos )
            nextParam++;
        return nextParam;
    }

	/**
	 * Each map holds the parameter position of one date filter per movement, and a position above
	 * zero means that filter is used. Every map must have an entry for strMovimento, or unboxing
	 * fails. Filters are bound in a fixed order and nextParam carries the next free index from one
	 * to the next.
	 */
	private int setParamDataIterator(PreparedStatement psLancto, EntityDAO.CompiledCriteria filtro,
										 String strMovimento, int iniParam) throws Exception{
		
		int nextParam = injectFilterParams(psLancto, filtro, strMovimento, iniParam);
		int posData             = ((Integer) mapDataUmDia.get(strMovimento)).intValue();
		int posDtInicioMes      = ((Integer) mapDtInicioMes.get(strMovimento)).intValue();
		int posDtFimMes         = ((Integer) mapDtFimMes.get(strMovimento)).intValue();
		int posDtExec           = ((Integer) mapDtExec.get(strMovimento)).intValue();
		int posDtInicioMesAnterior = ((Integer) mapDtInicioMesAnterior.get(strMovimento)).intValue();
		int posDtFimMesAnterior= ((Integer) mapDtFimMesAnterior.get(strMovimento)).intValue();

		if(posData > 0) {
			nextParam = setDate(psLancto, posData, configCTBZ.getDataIterator(), nextParam);
		}

		if(posDtInicioMes>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			GregorianCalendar dtInicioMes =  new GregorianCalendar();
			dtInicioMes.setTimeInMillis(dtHoje.getTimeInMillis());
			dtInicioMes.set(GregorianCalendar.DAY_OF_MONTH,1);
			nextParam = setDate(psLancto, posDtInicioMes, new java.sql.Date(dtInicioMes.getTimeInMillis()), nextParam);
		}
		if(posDtFimMes>0) {
			GregorianCalendar dtFimMes = new GregorianCalendar();
			dtFimMes.setTimeInMillis(TimeUtils.getMonthEnd(TimeUtils.clearTime(System.currentTimeMillis())));
			nextParam = setDate(psLancto, posDtFimMes, new java.sql.Date(dtFimMes.getTimeInMillis()), nextParam);
		}
		if(posDtExec>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			nextParam = setDate(psLancto, posDtExec, new java.sql.Date(dtHoje.getTimeInMillis()), nextParam);
		}
		// Day 1 is set before the month is moved back, so a long month cannot roll over. With the
		// lenient calendar, 15 January gives 1 December of the year before.
		if(posDtInicioMesAnterior>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			GregorianCalendar dtInicioMesAnterior = new GregorianCalendar();
			dtInicioMesAnterior.setTimeInMillis(dtHoje.getTimeInMillis());
			dtInicioMesAnterior.set(GregorianCalendar.DAY_OF_MONTH,1);//Primeiro dia do mês
			dtInicioMesAnterior.set(GregorianCalendar.MONTH,dtHoje.get(GregorianCalendar.MONTH)-1);
			nextParam = setDate(psLancto, posDtInicioMesAnterior, new java.sql.Date(dtInicioMesAnterior.getTimeInMillis()), nextParam); //parametro ? substituido pela data local
		}
		if(posDtFimMesAnterior>0) {
			GregorianCalendar dtHoje = new GregorianCalendar();  
			dtHoje.setTimeInMillis(TimeUtils.clearTime(System.currentTimeMillis()));
			GregorianCalendar dtMesAnterior = new GregorianCalendar();
			dtMesAnterior.setTimeInMillis(dtHoje.getTimeInMillis());
			dtMesAnterior.set(GregorianCalendar.DAY_OF_MONTH,1);
			dtMesAnterior.set(GregorianCalendar.MONTH,dtMesAnterior.get(GregorianCalendar.MONTH)-1);
			GregorianCalendar dtFimMesAnterior = new GregorianCalendar();
			dtFimMesAnterior.setTimeInMillis(TimeUtils.getMonthEnd(TimeUtils.clearTime(dtMesAnterior.getTimeInMillis())));
			nextParam = setDate(psLancto, posDtFimMesAnterior, new java.sql.Date(dtFimMesAnterior.getTimeInMillis()), nextParam); //parametro ? substituido pela data local 
		}

		return nextParam;
	}

	/**
	 * Rows must come back sorted by the grouping columns, because a group ends at the first row
	 * whose key differs. The first row of a group keeps its NUMLANC and later rows are merged into
	 * it. With no rows, nothing is updated or deleted.
	 */
	private void sintetizar(BigDecimal codEmp, BigDecimal nrolote, Timestamp dataReferencia) throws Exception {
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		int novoNumLanc = 0;

		pstmQUERY_SINTETIZA.setBigDecimal(1, codEmp);
		pstmQUERY_SINTETIZA.setTimestamp(2, dataReferencia);
		pstmQUERY_SINTETIZA.setBigDecimal(3, nrolote);
		ResultSet rsSintetiza = pstmQUERY_SINTETIZA.executeQuery();
		boolean hasRegister = rsSintetiza.next();
		if (!hasRegister){
			rsSintetiza.close();
			return;
		}

		if(infoAgendamento != null) {
			infoAgendamento.setStatusCtbz("S");
			infoAgendamento.setQtdeLancAgrupados(0);
			infoAgendamento.setQtdeAgrupamentos(0);
		}
		int qtdeAgrupados = 0;

		int tipoAgrupamento = configCTBZ != null ? configCTBZ.getAgruparLancamentos() : configCtbzPDD.getAgruparLancamentos() ;

		while (hasRegister) {
			novoNumLanc = rsSintetiza.getInt("NUMLANC");

			int antCodCtaCtb = rsSintetiza.getInt("CODCTACTB");
			int antCodConPar = rsSintetiza.getInt("CODCONPAR");
			long antCodCenCus = rsSintetiza.getLong("CODCENCUS");
			long antCodProj = rsSintetiza.getLong("CODPROJ");
			int antCodHistCtb = rsSintetiza.getInt("CODHISTCTB");
			String antTipLanc = rsSintetiza.getString("TIPLANC");

			String antCompl = getHistoricoSintetiza(rsSintetiza.getString("COMPLHIST"));
			Timestamp minDt = rsSintetiza.getTimestamp("DTMOV");
			Timestamp maxDt = rsSintetiza.getTimestamp("DTMOV");
			int minDoc = rsSintetiza.getInt("NUMDOC");
			int maxDoc = rsSintetiza.getInt("NUMDOC");

			boolean primeiroRegistroGrupo = true;

			double curValorAgrupamento = 0;
			
			LctoContabil lctosGrupo = null;

			// Unless the grouping type is 2, rows must also have the same DTMOV to join a group.
			while (hasRegister && antCodCtaCtb == rsSintetiza.getInt("CODCTACTB")
					&& antCodConPar == rsSintetiza.getInt("CODCONPAR")
					&& antCodCenCus == rsSintetiza.getLong("CODCENCUS")
					&& antCodProj == rsSintetiza.getLong("CODPROJ")
					&& antCodHistCtb == rsSintetiza.getInt("CODHISTCTB")
					&& antTipLanc.equals(rsSintetiza.getString("TIPLANC"))
					&& antCompl.equals(getHistoricoSintetiza(rsSintetiza.getString("COMPLHIST")))
					&& (tipoAgrupamento == 2 || (minDt.getTime() == rsSintetiza.getTimestamp("DTMOV").getTime()))) {

				int curNumLanc = rsSintetiza.getInt("NUMLANC");
				double curValor = rsSintetiza.getDouble("VLRLANC");
				String curTipLanc = rsSintetiza.getString("TIPLANC");

				// The total is rounded to 2 places at each step, so 0.1 + 0.2 is kept as 0.30.
				curValorAgrupamento = BigDecimalUtil.getRoundedDouble(curValorAgrupamento + curValor, 2);

				if (tipoAgrupamento == 1 || tipoAgrupamento == 2) {
					if (minDt.getTime() > rsSintetiza.getTimestamp("DTMOV").getTime()) {
						minDt = rsSintetiza.getTimestamp("DTMOV");
					}
					if (maxDt.getTime() < rsSintetiza.getTimestamp("DTMOV").getTime()) {
						maxDt = rsSintetiza.getTimestamp("DTMOV");
					}
					if (minDoc > rsSintetiza.getInt("NUMDOC")) {
						minDoc = rsSintetiza.getInt("NUMDOC");
					}
					if (maxDoc < rsSintetiza.getInt("NUMDOC")) {
						maxDoc = rsSintetiza.getInt("NUMDOC");
					}
				}

				// The group entry and its cache are loaded only when a second row joins. A group
				// with a single row skips the merge and the batch and only has its TCBLAN row
				// updated.
				if (!primeiroRegistroGrupo) {
					if(lctosGrupo == null) {
						lctosGrupo = new LctoContabil(novoNumLanc, antTipLanc, codEmp, nrolote, dataReferencia);
						lctosGrupo.loadTCBINT();
						loadTCBIntCache(codEmp, dataReferencia, nrolote, antTipLanc, antCodCtaCtb, antCodConPar, antCodCenCus, antCodProj, antCodHistCtb);
					}

					LctoContabil lctosAgrupar = new LctoContabil(curNumLanc, curTipLanc, codEmp, nrolote, dataReferencia);
					lctosAgrupar.loadTCBINTFromCache();

					mergeLctos(lctosGrupo, lctosAgrupar, novoNumLanc);

					qtdeAgrupados++;
				}

				primeiroRegistroGrupo = false;

				hasRegister = rsSintetiza.next();
			}

			if (lctosGrupo != null) {
				executeBatchLctos(lctosGrupo);
			}

			// With no text after the SINTETIZA prefix, the history is built from the date and
			// document ranges of the group.
			String compHist = null;
			if (antCompl.equals("")) {
				compHist = "PERÍODO: " + ddmmyyyyyFormat.format(minDt) + " a " + ddmmyyyyyFormat.format(maxDt) + " - DOCTOS: " + minDoc + " a " + maxDoc;
			} else {
				compHist = antCompl;
			}

			updTCBLAN(antTipLanc, compHist, novoNumLanc, curValorAgrupamento, codEmp, nrolote, dataReferencia);

			if(infoAgendamento != null) {
				infoAgendamento.setQtdeLancAgrupados(qtdeAgrupados);
				infoAgendamento.addQtdeAgrupamentos(1);
			}

		}

		// Runs once after all groups are done.
		pstmUPDATE_VLRLAN_COMP.executeBatch();

		rsSintetiza.close();

		queDelSintetiza(codEmp, nrolote, dataReferencia);
	}

	private void loadTCBIntCache(BigDecimal codEmp, Timestamp dataReferencia, BigDecimal nrolote, String antTipLanc, int antCodCtaCtb, int antCodConPar, long antCodCenCus, long antCodProj, int antCodHistCtb) throws Exception {
		// The cache holds only the current group's rows. A key maps to one LancTCBINT, or to a
		// Collection once several rows share that NUMLANC.
		cacheTCBINTSintetiza.clear();

		ResultSet rset = null;
		try {
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(1, codEmp);
			pstmQUERY_LOADCACHE_TCBINT.setTimestamp(2, dataReferencia);
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(3, nrolote);
			pstmQUERY_LOADCACHE_TCBINT.setString(4, antTipLanc);
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(5, BigDecimal.valueOf(antCodCtaCtb));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(6, BigDecimal.valueOf(antCodConPar));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(7, BigDecimal.valueOf(antCodCenCus));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(8, BigDecimal.valueOf(antCodProj));
			pstmQUERY_LOADCACHE_TCBINT.setBigDecimal(9, BigDecimal.valueOf(antCodHistCtb));

			rset = pstmQUERY_LOADCACHE_TCBINT.executeQuery();

			while(rset.next()) {
				BigDecimal numLanc = rset.getBigDecimal("NUMLANC");

				Object item = cacheTCBINTSintetiza.get(numLanc);

				LancTCBINT tcbint = new LancTCBINT(codEmp, dataReferencia, numLanc.intValue(), antTipLanc, rset.getString("ORIGEM"), rset.getInt("NUNICO"), nrolote, rset.getDouble("VLRLANC"), rset.getBigDecimal("SEQNOTA"));

				if(item == null) { // Nenhum Item na chave
					cacheTCBINTSintetiza.put(numLanc, tcbint);
				} else {
					if(item instanceof Collection) {
						((Collection) item).add(tcbint);
					} else { // Apenas um Item na chave
						Collection wrap = new ArrayList();
						wrap.add(item);
						wrap.add(tcbint);

						cacheTCBINTSintetiza.put(numLanc, wrap);
					}
				}
			}
		} finally {
			closeResultSet(rset);
		}
	}

	/**
	 * Close errors are ignored so that, in a finally block, they do not hide the exception already
	 * being thrown.
	 */
	private void closeResultSet(ResultSet rset) {
		try {
			if(rset != null) {
				rset.close();
			}
		} catch (Exception ex) { }
	}

	/**
	 * Keys are built with numLancBase instead of the row's own number, so each absorbed row lands
	 * on the matching row of the group entry. A match on a row that already belongs to the base
	 * entry is updated. Any other match, and any new key, is inserted. Every absorbed row is
	 * queued for deletion under its original key.
	 */
	private void mergeLctos(LctoContabil tcbLanGrupo, LctoContabil tcbLanAgrupar, int numLancBase) throws Exception {
		Iterator<LancTCBINT> ite = tcbLanAgrupar.lstTcbIntAtual.values().iterator();
		while (ite.hasNext()) {
			LancTCBINT tcbintLctoAgrupar = ite.next();

			String chave = buildChaveLancTCBINT(tcbintLctoAgrupar.codEmp, tcbintLctoAgrupar.dataReferencia, numLancBase, tcbintLctoAgrupar.tipLanc,
					tcbintLctoAgrupar.origem, tcbintLctoAgrupar.nunico, tcbintLctoAgrupar.numLote, tcbintLctoAgrupar.seqNota);

			LancTCBINT lancGrupo = tcbLanGrupo.lstTcbIntAtual.get(chave);
			if(lancGrupo != null) {
				lancGrupo.vlrLanc += tcbintLctoAgrupar.vlrLanc;
				
				if(lancGrupo.numLanc == numLancBase) {
					lancGrupo.atualizarValor = true;
				} else {
					lancGrupo.inserirLinha = true;
				}
			} else {
				tcbintLctoAgrupar.inserirLinha = true;
				tcbLanGrupo.lstTcbIntAtual.put(chave, tcbintLctoAgrupar);
			}

			tcbLanGrupo.lstTcbIntToDel.put(tcbintLctoAgrupar.chave, tcbintLctoAgrupar); // Lancamento que sera deletado para dar lugar ao lancamento de agrupado
		}
	}

	/**
	 * The insert statement is prepared again on each call, and any error closing the old one is
	 * ignored. Deletes run before inserts and updates. Inserts use the group's NUMLANC, while
	 * updates keep the row's own number.
	 */
	private void executeBatchLctos(LctoContabil lctos) throws Exception {
		if(pstmINSERT_TCBINT != null) {
			try{pstmINSERT_TCBINT.close();}catch(Exception ex){}
		}
		pstmINSERT_TCBINT = jdbcWrapper.getPreparedStatementForSearch(getResource("br/com/meldaria/ctbz/model/resources/queInsTCBINT.sql", false, false));

		if(!lctos.lstTcbIntToDel.isEmpty()){
			for(LancTCBINT lanc : lctos.lstTcbIntToDel.values()) {
				delTCBINT(lanc.tipLanc, lanc.numLanc, lanc.codEmp, lanc.numLote, lanc.dataReferencia, lanc.nunico, lanc.origem, lanc.seqNota);
			}

			pstmDELETE_TCBINT.executeBatch();
		}

		for(LancTCBINT lanc : lctos.lstTcbIntAtual.values()) {
			if(lanc.inserirLinha) {
				insTCBINT(lanc.vlrLanc, lanc.tipLanc, lctos.numLanc, lanc.codEmp, lanc.numLote, lanc.dataReferencia, lanc.nunico, lanc.origem, lanc.seqNota);
			} else if (lanc.atualizarValor) {
				updTCBINTVlrLanc(lanc.vlrLanc, lanc.tipLanc, lanc.numLanc, lanc.codEmp, lanc.numLote, lanc.dataReferencia, lanc.nunico, lanc.origem, lanc.seqNota);
			}
		}

		pstmINSERT_TCBINT.executeBatch();

		pstmUPDATE_TCBINT_VLRLANC.executeBatch();
	}

	/**
	 * Drops the 9-character "SINTETIZA" prefix and reads no further than index 1000. For example,
	 * "SINTETIZA FRETE" gives "FRETE". Null or empty input gives "".
	 */
	private String getHistoricoSintetiza(String s){
		if(StringUtils.getEmptyAsNull(s) == null){
			return "";
		}

		return s.substring("SINTETIZA".length(), Math.min(1000, s.length())).trim();
	}

	/**
	 * Only "D" counts as a debit; any other DC value, null included, is added to credit. Both
	 * totals are rounded to 2 places.
	 */
	private void somaCredDeb(boolean hasRegister, DynamicVO ctbVO) throws Exception{
		if(hasRegister) {
			if ("D".equals(ctbVO.asString("DC"))) {
				dadosSistema.curDebito = BigDecimalUtil.getRoundedDouble((dadosSistema.curDebito + dadosSistema.vlrLanc),2);
			} else {
				dadosSistema.curCredito = BigDecimalUtil.getRoundedDouble((dadosSistema.curCredito + dadosSistema.vlrLanc),2);
			}
		}
	}

	private void substituiNomeTabelasTemporarias(StringBuffer buf) throws Exception{
		// Dialect 0 is treated as Oracle. Other dialects get "#", which SQL Server reads as a
		// local temporary table. So ${TCBLAN} becomes SWTMP_TCBLAN or #SWTMP_TCBLAN.
		boolean isOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
		String tempTablePrefix = isOracle ? "SWTMP_" : "#SWTMP_";
		String[] tabelas = new String[]{"TCBLOT","TCBLAN","TCBINT"};
		for(int i=0; i<tabelas.length; i++){
			String nome = tabelas[i];
			StringUtils.replaceString("${" + nome + "}", tempTablePrefix + nome, buf, true);
		}
	}

	/**
	 * True if any field name in the map appears as a substring of the where clause. An empty map
	 * gives false.
	 */
	private boolean temCampoData(String where, Map camposData) {
	    boolean result = false;
		if(camposData.size() > 0){
			Iterator ite = camposData.entrySet().iterator();
			Map.Entry entry;
			while(ite.hasNext()){
				entry = (Map.Entry) ite.next();
				if(where.indexOf((String) entry.getValue()) > -1){
					result = true;
					break;
				}
			}
		}
		return result;
	}


	private boolean temFiltroDataUmDia(String strMovimento) {
		// A movement with no entry counts as having no one-day filter.
		Object posDataUmDia = mapDataUmDia.get(strMovimento) == null ? new Integer(0) : mapDataUmDia.get(strMovimento);
		return ((Integer)posDataUmDia).intValue() > 0;
	}

	private String traducao(String texto, int intCodNat, long intCodProj, long intCR) throws Exception {

		StringBuffer buff = new StringBuffer(texto);
		Matcher regexMatcher = regexHistorico.matcher(buff);

		// The matcher is reset after each replacement because the buffer has changed length, so
		// the search starts again from the beginning.
		while (regexMatcher.find()) {
			String valor = trocaCodigo(regexMatcher.group(), intCodNat, intCodProj, intCR);
			buff.replace(regexMatcher.start(),regexMatcher.end(),valor);
			regexMatcher.reset();
		}

		return buff.toString();
	}

	/**
	 * Logs NUMLANC and NUNICO of each temporary entry in the current company, batch and reference
	 * date.
	 */
	private void imprimeTCBLANTemp() throws Exception {
		pstmQUERY_TCBLAN.setBigDecimal(1,dadosSistema.empresa);
		pstmQUERY_TCBLAN.setBigDecimal(2,dadosSistema.nrolote);
		pstmQUERY_TCBLAN.setDate(3,new java.sql.Date(dadosSistema.dataReferencia.getTime()));
		ResultSet rs = pstmQUERY_TCBLAN.executeQuery();
		for(boolean hasRegister = rs.next(); hasRegister; hasRegister = rs.next()) {
			log("LANC: " + rs.getInt("NUMLANC")+" NUNICO "+ rs.getInt("NUNICO"));
		}
		rs.close();
	}

	private void logTcblanTemporaria() throws Exception {
		NativeSql sql = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			// The EXISTS clause makes this log nothing at all while TCBLAN is empty, even if the
			// temporary table has rows.
			sqlBuf.append(" SELECT * FROM SWTMP_TCBLAN WHERE EXISTS (SELECT DISTINCT 1 FROM TCBLAN)");
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql(sqlBuf.toString());
			ResultSet rset = sql.executeQuery();
			log("----------- Inicio do log de tcblan temporaria -----------------");
			while (rset.next()) {
				log("codemp : " + rset.getBigDecimal("CODEMP") + " numlote : " + rset.getBigDecimal("NUMLOTE")
						+ " referencia: " + rset.getTimestamp("REFERENCIA") + " numlanc: " + rset.getBigDecimal("numlanc"));
			}
			log("----------- Fim do log de tcblan temporaria --------------------");
			JdbcUtils.closeResultSet(rset);
		} finally {
			NativeSql.releaseResources(sql);
		}

	}

	private void logTcbintTemporaria() throws Exception {
		NativeSql sql = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			// Same rule as the TCBLAN log: no rows are listed unless TCBINT has at least one row.
			sqlBuf.append(" SELECT * FROM SWTMP_TCBINT WHERE EXISTS (SELECT DISTINCT 1 FROM TCBINT)");
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql(sqlBuf.toString());
			ResultSet rset = sql.executeQuery();
			log("----------- Inicio do log de tcbint temporaria -----------------");
			while (rset.next()) {
				log("codemp : " + rset.getBigDecimal("CODEMP") + "numlote : " + rset.getBigDecimal("NUMLOTE")
						+ " referencia: " + rset.getTimestamp("REFERENCIA") + " numlanc: " + rset.getBigDecimal("numlanc"));
			}
			log("----------- Fim do log de tcbint temporaria --------------------");
			JdbcUtils.closeResultSet(rset);
		} finally {
			NativeSql.releaseResources(sql);
		}

	}

	/*
	 * Transfere os dados das tabelas TCBLAN e TCBINT e sinaliza que o processo
	 * de contabilização está sendo efetuado.
	 */
	private void transfereDadosTabelasTemp() throws Exception {

		CallableStatement cstmt = null;

		try {

			int dialeto = dwfEntityFacade.getDSDescriptor().getDialect();

			Connection c = jdbcWrapper.getConnection();

			// The two arrays are paired by index, so the ORDER BY at position i applies only to
			// the table at position i; TCBINT is copied unordered.
			String[] tabelas = new String[] { "TCBLAN", "TCBINT" };
			String[] orderBy = new String[] { " ORDER BY CODEMP,CODCENCUS,CODCTACTB ", "" };

			// Sinaliza que o processo de contabilização está sendo executado
			cstmt = c.prepareCall("{call STP_ALTERA_CTBZJAVA(?)}");

			// The flag is set to 1 before any copying and always reset to 0 in the inner finally,
			// even if a transfer fails.
			cstmt.setInt(1,1);
			cstmt.execute();

			try {
				for (int i = 0; i < tabelas.length; i++) {
					// Cria o nome da Tabela temporária
					String tempTableName = (dialeto == 1 ? "#" : "") + "SWTMP_" + tabelas[i];
					// Inicia objeto para transferir os dados para a tabela temporaria
					ContabilizacaoTransferenciaDadosTemp transferencia = new ContabilizacaoTransferenciaDadosTemp(jdbcWrapper, tabelas[i], tempTableName, orderBy[i]);
					// transfere os dados para a tabela temporaria.
					transferencia.transferData();
				}
			} finally {
				// Errors while resetting the flag are swallowed so they cannot hide the exception
				// thrown by the transfer loop.
				try {
					// Sinaliza que o processo de contabilização terminou.
					cstmt.setInt(1,0);
					cstmt.execute();
				} catch (Exception ex) {
					// Ignore esta exception
				}
			}
		} finally {
			JdbcUtils.closeStatement(cstmt);
		}
	}

	/**
	 * Retorna a string recebida com o nome do parceiro substituído pela Razão Social caso haja a opção.
	 * @param nomeParc
	 *            - nome original da string.
	 * @return nomeParc - com a alteração ou não manutenção da string original.
	 */
	private static String trocaPorRazaoSocial(String nomeParc, int intTemRazaoParc) {
		// The match is exact and case-sensitive, and only trimmed leading and trailing spaces are
		// ignored. When it matches and the flag is nonzero, the whole input is replaced, not just
		// the column name. A null nomeParc throws.
		if (nomeParc.trim().indexOf("TGFPAR.NOMEPARC as PARCEIRO") > -1) {
			// Caso seja para trocar o nome do parceiro para razão social
			// troca, caso contrário mantém o nome original.
			if (intTemRazaoParc != 0) {
				nomeParc = "  TGFPAR.RAZAOSOCIAL as PARCEIRO";
			}
		}
		return nomeParc;
	}

	/**
	 * Busca a conta contábil da natureza por centro de resultado (com cache);
	 * se não houver, retorna a conta informada.
	 */
	private String AbrirNatCR(int codNat, long codCR, String conta) throws Exception {

		String result = "";
		int codCtaCtb = 0;

		try {
		    // The cache key joins both codes, e.g. nature 12 and result center 305 give "12:305".
		    // Only hits are cached, so a pair with no row is queried again on every call.
		    String cachedKey = "" + codNat + ":" + codCR;
			DynamicVO natCRCContabilVO = (DynamicVO)naturezasPorCentroResultado.get(cachedKey);
			if (natCRCContabilVO == null) {
				Collection c = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NaturCentroResultCtaContabil",
							"this.CODNAT = ? AND this.CODCENCUS = ?", new Object[] { new BigDecimal(codNat), new BigDecimal(codCR) }));
	    		if (!c.isEmpty()) {
					natCRCContabilVO = (DynamicVO)c.iterator().next();
					naturezasPorCentroResultado.put(cachedKey, natCRCContabilVO);
					codCtaCtb = natCRCContabilVO.asInt("CODCTACTB");
		    	}
			} else {
				codCtaCtb = natCRCContabilVO.asInt("CODCTACTB");
			}
			
		    // An account code of 0 counts as "no account" and falls back to the given account. A
		    // null fallback becomes "".
		    if (codCtaCtb != 0) {
						result = String.valueOf(codCtaCtb);
			} else {
				result = StringUtils.getNullAsEmpty(conta);
			}

	   	} catch (FinderException e) {
	   		// A finder failure is not fatal here; the given account is used instead.
	   		result = StringUtils.getNullAsEmpty(conta);
	   	} 
		

		return result;
	}

	private int buscaQtdeLan(BigDecimal empresa, BigDecimal nrolote, Timestamp dataReferencia) throws SQLException {
		ResultSet rsQtdeLan = null;
		int qtdeLan = 0;
		try {
			pstmQUERY_LANC_CONTAB.setBigDecimal(1, empresa);
			pstmQUERY_LANC_CONTAB.setBigDecimal(2, nrolote);
			// The reference is cut to a java.sql.Date, so the time of day is not sent to the count
			// query.
			pstmQUERY_LANC_CONTAB.setDate(3, new Date(dataReferencia.getTime()));
			rsQtdeLan = pstmQUERY_LANC_CONTAB.executeQuery();
			// No row counts as zero entries.
			if (rsQtdeLan.next()) {
				qtdeLan = rsQtdeLan.getInt(1);
			}
		} finally {
			if (rsQtdeLan != null)
				rsQtdeLan.close();
		}
		return qtdeLan;
	}

	/**
	 * Retorna os dados financeiros da empresa (com cache).
	 * 
	 * @param codemp
	 * @return
	 * @throws Exception
	 */
	private DynamicVO findCenCusEmpresa(BigDecimal codemp) throws Exception {
        DynamicVO empVO = null;
        try {
    		BigDecimal key = codemp;
    
    		// Procura a empresa no cache.
    		empVO = (DynamicVO)cencusemp.get(key);
    
    		// se não achou, busca no banco de dados.
    		if (empVO == null) {
                // A FinderException skips the put, so a missing company is not cached and null is
                // returned.
                empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { key });
    
    			cencusemp.put(key, empVO);
    		}
		} catch (FinderException e) {
		}
		return empVO;
	}

	private void insereLancamentos(String descricao, boolean contabilizado) {
		insereLancamentos(descricao, contabilizado, null, 0);
	}

	/**
	 * The short overload passes a null entry number and a zero value.
	 */
	private void insereLancamentos(String descricao, boolean contabilizado, final BigDecimal numlanc, double vlrLanc) {
		Lancamento lancamento = new Lancamento();
		lancamento.nunico = dadosLanc.intNumeroUnico;
		lancamento.dtNeg = dadosLanc.datNegocia;
		lancamento.codParc = dadosLanc.intCodParc;
		lancamento.descricao = descricao;
		lancamento.origem = dadosLanc.origemMovto;
		lancamento.codtipoper = dadosLanc.codTipoPer;
		lancamento.seqCtb = dadosLanc.seqCtb;
		lancamento.tipoLanc = dadosLanc.tipLanc;
		lancamento.numlanc = numlanc;
		lancamento.contabilizado = contabilizado;
		lancamento.vlrlanc = vlrLanc;

		String chave = dadosLanc.intNumeroUnico + ":" + dadosLanc.origemMovto + ":" + dadosLanc.codTipoPer + ":" + dadosLanc.seqCtb + ":" + dadosLanc.tipLanc;
        dadosLanc.lancamentos.add(lancamento);
	}

	private String trocaCodigo(final String codigo, int intCodNat, long intCodProj, long intCR) throws Exception {
		String novo = "";
		// Codes must include the surrounding pipes, e.g. "|NF|". An unknown code gets no value and
		// ends up as a single space.
		if (codigo.equals("|NF|")) { // Número da nota fiscal
			novo = dadosSistema.strNF;
		} else if (codigo.equals("|DN|")) { // Número do documento cadastrado no financeiro
			novo = dadosSistema.strDN;
		} else if (codigo.equals("|HH|")) { // Matrícula do funcionário
								// pertencente ao autor do
								// lançamento.
			novo = dadosSistema.strHH;
		} else if (codigo.equals("|DE|")) { // data de emissão da nota fiscal
			novo = dadosSistema.strDE;
		} else if (codigo.equals("|DV|")) { // data de vencimento
			novo = dadosSistema.strDV;
		} else if (codigo.equals("|DM|")) { // Número do documento bancário
			novo = dadosSistema.strDM;
		} else if (codigo.equals("|DB|")) { // Número do documento bancário
			novo = dadosSistema.strDB;
		} else if (codigo.equals("|ND|")) { // Número documento da nota de
								// compra
			novo = dadosSistema.strND;
		} else if (codigo.equals("|NS|")) { // Número documento da nota de saida
			novo = dadosSistema.strNS;
		} else if (codigo.equals("|NC|")) { // Número do controle ISS
			novo = dadosSistema.strNC;
		} else if (codigo.equals("|NP|")) { // Número do Protocolo da Nota Fiscal
			novo = dadosSistema.strNP;
		} else if (codigo.equals("|RP|")) { // Número provisório da Nota Fiscal
			novo = dadosSistema.strRP;
		} else if (codigo.equals("|NO|")) { // Número de Ordem da Nota Fiscal
			novo = dadosSistema.strNO;
		} else if (codigo.equals("|RS|")) { // Regra Sped
			novo = dadosSistema.strRS;
		} else if (codigo.equals("|NT|")) {
			novo = dadosSistema.strNT;
		} else if (codigo.equals("|CC|")) {
			novo = dadosSistema.strCC;
		} else if (codigo.equals("|CD|")) {
			novo = dadosSistema.strCD;
		} else if (codigo.equals("|CE|")) {
			novo = dadosSistema.strCE;
		} else if (codigo.equals("|CR|")) { // Centro de resultado
			// CR, NA and PR are looked up on every call, and the result is also written back into
			// dadosSistema. If nothing is found, the stored value is cleared to "".
			CentroResultado centroResultado = getCentroResultado(BigDecimal.valueOf(intCR));
			if (centroResultado != null) {
				dadosSistema.strCR = StringUtils.trim(centroResultado.getDESCRCENCUS());
			} else {
				dadosSistema.strCR = "";
			}
			novo = dadosSistema.strCR;
		} else if (codigo.equals("|OB|")) {
			novo = dadosSistema.strOB;
		} else if (codigo.equals("|DI|")) {
			novo = dadosSistema.strDI;
		} else if (codigo.equals("|CP|")) {
			novo = dadosSistema.strCP;
		} else if (codigo.equals("|CT|")) {
			novo = dadosSistema.strCT;
		} else if (codigo.equals("|NA|")) {
			Natureza nat = getNatureza(new BigDecimal(intCodNat));
			if (nat != null) {
				dadosSistema.strNA = StringUtils.trim(nat.getDESCRNAT());
			} else {
				dadosSistema.strNA = "";
			}
			novo = dadosSistema.strNA;
		} else if (codigo.equals("|PR|")) {
			Projeto proj = getProjeto(BigDecimal.valueOf(intCodProj));
			if (proj != null) {
				dadosSistema.strPR = StringUtils.trim(proj.getIDENTIFICACAO());
			} else {
				dadosSistema.strPR = "";
			}
			novo = dadosSistema.strPR;
		}else if (codigo.equals("|DD|")) { //Data de Desdobramento.
			novo = dadosSistema.strDD;
		}else if (codigo.equals("|ED|")) { //Situação do Título.
			novo = dadosSistema.strED;
		}

		// Valor vazio é substituído por um espaço.
		novo = StringUtils.getEmptyAsNull(novo) == null ? " " : novo;

		return novo;
	}

	private void updTCBINT(String tipLanc, int numLanc, int novoNumLanc, final BigDecimal codEmp, final BigDecimal nrolote,
			final Timestamp dataReferencia) throws Exception  {
        // The statement is added to a batch and may run later, once the batch limit is reached.
        pstmUPDATE_TCBINT.setInt(1, novoNumLanc);
        pstmUPDATE_TCBINT.setBigDecimal(2, codEmp);
        pstmUPDATE_TCBINT.setBigDecimal(3, nrolote);
        pstmUPDATE_TCBINT.setTimestamp(4, dataReferencia);
        pstmUPDATE_TCBINT.setString(5, tipLanc);
        pstmUPDATE_TCBINT.setInt(6, numLanc);
        executeBatchIfExcededLimit(pstmUPDATE_TCBINT, "pstmUPDATE_TCBINT");
	}

	private void updTCBINTSoma(String tipLanc, int numLanc, double vlrLanc, final BigDecimal codEmp, final BigDecimal nrolote,
			final Timestamp dataReferencia) throws Exception  {
		// Unlike the other TCBINT writes, this one runs immediately instead of joining a batch.
		pstmUPDATE_TCBINT_SOMA.setBigDecimal(1, BigDecimalUtil.getRounded(vlrLanc, 2));
		pstmUPDATE_TCBINT_SOMA.setBigDecimal(2, codEmp);
		pstmUPDATE_TCBINT_SOMA.setBigDecimal(3, nrolote);
		pstmUPDATE_TCBINT_SOMA.setDate(4, new Date(dataReferencia.getTime()));
		pstmUPDATE_TCBINT_SOMA.setString(5, tipLanc);
		pstmUPDATE_TCBINT_SOMA.setInt(6, numLanc);
		pstmUPDATE_TCBINT_SOMA.executeUpdate();
	}

    private void updTCBINTVlrLanc(double vlrLanc, String tipLanc, int numLanc, final BigDecimal codEmp, final BigDecimal nroLote,
        final Timestamp dataReferencia, int nunico, String origem, BigDecimal sequencia) throws Exception  {
            // The raw double is sent unrounded here, unlike the insert and the TCBLAN update.
            pstmUPDATE_TCBINT_VLRLANC.setDouble(1, vlrLanc);
            pstmUPDATE_TCBINT_VLRLANC.setBigDecimal(2, codEmp);
            pstmUPDATE_TCBINT_VLRLANC.setBigDecimal(3, nroLote);
            pstmUPDATE_TCBINT_VLRLANC.setDate(4, new Date(dataReferencia.getTime()));
            pstmUPDATE_TCBINT_VLRLANC.setString(5, tipLanc);
            pstmUPDATE_TCBINT_VLRLANC.setInt(6, numLanc);
            pstmUPDATE_TCBINT_VLRLANC.setInt(7, nunico);
            pstmUPDATE_TCBINT_VLRLANC.setString(8, origem);
            pstmUPDATE_TCBINT_VLRLANC.setBigDecimal(9, sequencia);
            executeBatchIfExcededLimit(pstmUPDATE_TCBINT_VLRLANC, "pstmUPDATE_TCBINT_VLRLANC");
    }

	private void insTCBINT(double vlrLanc, String tipLanc, int numLanc, final BigDecimal codEmp, final BigDecimal nroLote,
        final Timestamp dataReferencia, int nunico, String origem, BigDecimal sequencia) throws Exception {
        pstmINSERT_TCBINT.setBigDecimal(1, codEmp);
        pstmINSERT_TCBINT.setBigDecimal(2, nroLote);
        pstmINSERT_TCBINT.setInt(3, numLanc);
        pstmINSERT_TCBINT.setDate(4, new Date(dataReferencia.getTime()));
        pstmINSERT_TCBINT.setBigDecimal(5, new BigDecimal(nunico));
        pstmINSERT_TCBINT.setString(6, tipLanc);
        pstmINSERT_TCBINT.setString(7, origem);
        // TCBINT stores the value unsigned and rounded to two places, e.g. -10.456 becomes 10.46.
        // The last parameter is always zero on insert.
        pstmINSERT_TCBINT.setDouble(8, Math.abs(BigDecimalUtil.getRoundedDouble(vlrLanc, 2)));
        pstmINSERT_TCBINT.setBigDecimal(9, sequencia);
        pstmINSERT_TCBINT.setBigDecimal(10, BigDecimal.ZERO);
        executeBatchIfExcededLimit(pstmINSERT_TCBINT, "pstmINSERT_TCBINT");
	}

	private void updTCBLAN(String tipLanc, String complHist, int novoNumLanc, double curValor, final BigDecimal codEmp, final BigDecimal nrolote,
			final Timestamp dataReferencia) throws Exception  {
        // The value is rounded to two places before it is bound. The entry is matched by company,
        // lot, reference date, entry type and the new entry number.
        pstmUPDATE_VLRLAN_COMP.setBigDecimal(1, BigDecimalUtil.getRounded(curValor, 2));
        pstmUPDATE_VLRLAN_COMP.setString(2, complHist);
        pstmUPDATE_VLRLAN_COMP.setBigDecimal(3, codEmp);
        pstmUPDATE_VLRLAN_COMP.setBigDecimal(4, nrolote);
        pstmUPDATE_VLRLAN_COMP.setDate(5, new Date(dataReferencia.getTime()));
        pstmUPDATE_VLRLAN_COMP.setString(6, tipLanc);
        pstmUPDATE_VLRLAN_COMP.setInt(7, novoNumLanc);
        executeBatchIfExcededLimit(pstmUPDATE_VLRLAN_COMP, "pstmUPDATE_VLRLAN_COMP");
	}

  private void updateTCBLAN(double curSoma) throws Exception {
    // The sequence variant also binds curNumSeq as a seventh parameter. It is used only when
    // multiple partidas are on and the TOP does not synthesize.
    if (!paramCtbzMultPartidas || dadosLanc.topTemParamSintetiza) {
      // The value is rounded to two decimals before it is written.
      pstmUPDATE_TCBLAN_VLRLAN.setDouble(1, BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2));
      pstmUPDATE_TCBLAN_VLRLAN.setBigDecimal(2, dadosSistema.empresa);
      pstmUPDATE_TCBLAN_VLRLAN.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
      pstmUPDATE_TCBLAN_VLRLAN.setBigDecimal(4, dadosSistema.nrolote);
      pstmUPDATE_TCBLAN_VLRLAN.setBigDecimal(5, new BigDecimal(dadosSistema.curNumLanc));
      pstmUPDATE_TCBLAN_VLRLAN.setString(6, dadosSistema.tipLanc);
      pstmUPDATE_TCBLAN_VLRLAN.executeUpdate();
    } else {
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setDouble(1, BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2));
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setBigDecimal(2, dadosSistema.empresa);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setBigDecimal(4, dadosSistema.nrolote);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setBigDecimal(5, new BigDecimal(dadosSistema.curNumLanc));
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setString(6, dadosSistema.tipLanc);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setInt(7, dadosSistema.curNumSeq);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.executeUpdate();
    }
  }

  private Pair validaChequeCompleto(ResultSet rsTGFBAIXA) throws Exception {
    double curVlr = 0;
    double curVlrBaixaOriginal = rsTGFBAIXA.getDouble("VLRLANC");
    double curVlrBaixa = curVlrBaixaOriginal;
    double VLRMOEDALANC = rsTGFBAIXA.getDouble("VLRMOEDALANC");
    if (VLRMOEDALANC > 0) {
      curVlrBaixa = BigDecimalUtil.getRoundedDouble((curVlrBaixa * VLRMOEDALANC), 2);
    }

    BigDecimal nuBco = rsTGFBAIXA.getBigDecimal("NUBCO");
    boolean hasRegister = true;
    Pair p = null;
    // This runs in a finally block, so the check and the error report still happen if reading a
    // row throws.
    try {
      // soma as baixas consecutivas do mesmo lançamento bancário
      do {
        curVlr += rsTGFBAIXA.getDouble("VLRBAIXA");
        // When the loop ends, the cursor sits on the first row of the next NUBCO, or past the end.
        // Callers must not call next() again before handling that row.
        hasRegister = rsTGFBAIXA.next();
      } while (hasRegister && isNUBCOEquals(nuBco, rsTGFBAIXA.getBigDecimal("NUBCO")));
    } finally {
      // A group passes if the summed settlements match either the converted amount or the original
      // amount within 0.0001. For example, with VLRLANC 100 and VLRMOEDALANC 5.2, the converted
      // amount is 520.00, so totals of 520.00 or 100.00 both pass.
      if (Math.abs(curVlr - curVlrBaixa) < 0.0001 || Math.abs(curVlr - curVlrBaixaOriginal)<0.0001) {
        ((RecordableResultSet) rsTGFBAIXA).gotoStartRecording();
        p = new Pair(Boolean.TRUE, Boolean.TRUE);
      } else {
        String numDoc = String.valueOf(dadosLanc.NumDoc).length() < 6 ? StringUtils.stringZero(dadosLanc.NumDoc, 6)
            : String.valueOf(dadosLanc.NumDoc);
        msgErroHistorico = "Cheque com valor incompleto: " + numDoc + " MBC:" + curVlrBaixa + " Tot.Lanctos:" + curVlr;
        if (VLRMOEDALANC > 0) {
          msgErroHistorico += "\nO lançamento bancário está em valor de moeda e a conversão para a moeda padrão pode ter gerado a imprecisão:";
          msgErroHistorico += "\nValor da moeda: " + VLRMOEDALANC;
          msgErroHistorico += "\nValor do Lançamento em moeda: " + curVlrBaixaOriginal;
          msgErroHistorico += "\nValor convertido: " + curVlrBaixa;
          msgErroHistorico += "\nValor da baixa: " + curVlr;
        }
        relatar(msgErroHistorico);
        // On failure, the second element tells the caller whether a row is still available after
        // the skipped group. On success it is always TRUE.
        p = new Pair(Boolean.FALSE, hasRegister);
      }
    }

    return p;
  }

  private void variaveis(String queryName, ResultSet rs) throws Exception {
    // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
    DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");
    // Every field is cleared first, so a query that does not set a field never keeps the value
    // from the previous row.
    dadosSistema.strHH = "";
    dadosSistema.strNF = "";
    dadosSistema.strDN = "";
    dadosSistema.strDV = "";
    dadosSistema.strDE = "";
    dadosSistema.strDM = "";
    dadosSistema.strDB = "";
    dadosSistema.strNS = "";
    dadosSistema.strNC = "";
    dadosSistema.strNP = "";
    dadosSistema.strRP = "";
    dadosSistema.strNO = "";
    dadosSistema.strRS = "";
    dadosSistema.strND = "";
    dadosSistema.strNT = "";
    dadosSistema.strCC = "";
    dadosSistema.strCD = "";
    dadosSistema.strCR = "";
    dadosSistema.strOB = "";
    dadosSistema.strDI = "";
    dadosSistema.strCP = "";
    dadosSistema.strNA = "";
    dadosSistema.strPR = "";
    dadosSistema.strCT = "";
    dadosSistema.strCE = "";
    dadosSistema.strNE = "";
    dadosSistema.strDD = "";
    dadosSistema.strED = "";
      
    if (queryName.equals("queREDZ.sql")) {
      BigDecimal NUMNOTA = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA"));
      Timestamp DTDOC = rs.getTimestamp("DTDOC");
      Timestamp DHMOV = rs.getTimestamp("DHMOV");

      // Numbers shorter than six characters go through stringZero with width 6; longer ones are
      // kept as they are.
      dadosSistema.strNF = String.valueOf(NUMNOTA).length() < 6 ? StringUtils.stringZero(NUMNOTA, 6) : String.valueOf(NUMNOTA);
      dadosSistema.strDN = (DTDOC == null) ? "" : ddmmyyyyyFormat.format(DTDOC);
      dadosSistema.strDM = (DHMOV == null) ? "" : ddmmyyyyyFormat.format(DHMOV);
      dadosSistema.strDE = (DHMOV == null) ? "" : ddmmyyyyyFormat.format(DHMOV);
      String OBSERVACAO = rs.getString("OBSERVACAO");
      // The observation is cut to its first 50 characters and trimmed.
      dadosSistema.strOB = (OBSERVACAO == null) ? "" : StringUtils.padl(OBSERVACAO, 50).substring(0, 50).trim();
    } else if (queryName.equals("queTGFCAB.sql") || queryName.equals("queTGFLIV.sql")) {
      BigDecimal NUMNOTA = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA"));

      // For queTGFCAB, a non-empty NUMNFSE replaces the note number.
      if (("queTGFCAB.sql".equals(queryName) && StringUtils.isNotEmpty(rs.getString("NUMNFSE")))) {
        dadosSistema.strNF = StringUtils.trim(rs.getString("NUMNFSE"));
      } else {
        dadosSistema.strNF = String.valueOf(NUMNOTA).length() < 6 ? StringUtils.stringZero(NUMNOTA, 6) : String.valueOf(NUMNOTA);
      }

      Timestamp DTNEG = rs.getTimestamp("DTNEG");
      Timestamp DTMOV = rs.getTimestamp("DTMOV");
      Timestamp DTENTSAI = rs.getTimestamp("DTENTSAI");

      dadosSistema.strDN = (DTNEG == null) ? "" : ddmmyyyyyFormat.format(DTNEG);
      dadosSistema.strDM = (DTMOV == null) ? "" : ddmmyyyyyFormat.format(DTMOV);
      dadosSistema.strDE = (DTENTSAI == null) ? "" : ddmmyyyyyFormat.format(DTENTSAI);
      dadosSistema.strNP = StringUtils.trim(rs.getString("PARCEIRO"));
      dadosSistema.strRP = StringUtils.trim(rs.getString("PARCEIRO"));
      dadosSistema.strNO = StringUtils.trim(rs.getString("NOMEPARC"));
      dadosSistema.strRS = StringUtils.trim(rs.getString("RAZAOSOCIAL"));
      String OBSERVACAO = StringUtils.trim(rs.getString("OBSERVACAO"));
      dadosSistema.strOB = (OBSERVACAO == null) ? "" : StringUtils.padl(OBSERVACAO, 50).substring(0, 50).trim();
      dadosSistema.strCE = StringUtils.trim(rs.getString("CABCodEmp"));
      dadosSistema.strNE = StringUtils.trim(rs.getString("NOMEFANTASIA"));
    } else {
        
      // queTGFMBC reads its own column set. Fields it does not read stay empty.
      if (!queryName.equals("queTGFMBC.sql")) {
        String HISTORICO = StringUtils.trim(rs.getString("HISTORICO"));
        BigDecimal NUMNOTA = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA"));

        dadosSistema.strHH = HISTORICO == null ? "" : StringUtils.padl(HISTORICO, 50).trim();

        if (("queTGFFIN.sql".equals(queryName) || "queTGFBAIXA.sql".equals(queryName)) && StringUtils.isNotEmpty(rs.getString("NUMNFSE"))) {
          dadosSistema.strNF = StringUtils.trim(rs.getString("NUMNFSE"));
        } else {
          dadosSistema.strNF = String.valueOf(NUMNOTA).length() < 6 ? StringUtils.stringZero(NUMNOTA, 6) : String.valueOf(NUMNOTA);
        }
        Timestamp DTNEG = rs.getTimestamp("DTNEG");
        Timestamp DTVENC = rs.getTimestamp("DTVENC");
        Timestamp DTMOV = rs.getTimestamp("DTMOV");
        Timestamp DTBAIXA = rs.getTimestamp("DTBAIXA");

        dadosSistema.strDN = (DTNEG == null) ? "" : ddmmyyyyyFormat.format(DTNEG);
        dadosSistema.strDV = (DTVENC == null) ? "" : ddmmyyyyyFormat.format(DTVENC);
        dadosSistema.strDM = (DTMOV == null) ? "" : ddmmyyyyyFormat.format(DTMOV);
        dadosSistema.strDB = (DTBAIXA == null) ? "" : ddmmyyyyyFormat.format(DTBAIXA);
        dadosSistema.strNS = StringUtils.trim(rs.getString("NOSSONUM"));
        // If NOSSONUM cannot be read as a number, the exception is discarded and strNC stays
        // empty.
        try {
          if (StringUtils.getEmptyAsNull(dadosSistema.strNS) == null) {
            dadosSistema.strNC = "";
          } else {
            dadosSistema.strNC = String.valueOf(rs.getLong("NOSSONUM"));
          }
        } catch (Exception ignored) {
        }
        dadosSistema.strNP = StringUtils.trim(rs.getString("PARCEIRO"));
        dadosSistema.strRP = StringUtils.trim(rs.getString("PARCEIRO"));
        dadosSistema.strNO = StringUtils.trim(rs.getString("NOMEPARC"));
        dadosSistema.strRS = StringUtils.trim(rs.getString("RAZAOSOCIAL"));
        dadosSistema.strCC = String.valueOf(rs.getBigDecimal("BCOCTA"));
        dadosSistema.strCD = StringUtils.trim(rs.getString("DESCRICAO"));
        dadosSistema.strCT = StringUtils.trim(rs.getString("NOMECONTATO"));

        // These columns are read one by one; a failed read leaves the field empty.
        try {
          dadosSistema.strCE = String.valueOf(rs.getLong("FINCODEMP"));
        } catch (Exception ignored) {
        }
        try {
          dadosSistema.strDD = StringUtils.trim(rs.getString("DESDOBRAMENTO"));
        } catch (Exception ignored) {
        }
        try {
          dadosSistema.strED = StringUtils.trim(rs.getString("ESPDOC"));
        } catch (Exception ignored) {
        }
      } else {
        String HISTORICO = StringUtils.trim(rs.getString("HISTORICO"));
        dadosSistema.strHH = (HISTORICO == null) ? "" : StringUtils.padl(HISTORICO, 50).trim();
        dadosSistema.strDV = StringUtils.trim(rs.getString("PREDATA"));
        dadosSistema.strND = StringUtils.trim(rs.getString("NUMDOC"));
        dadosSistema.strNT = StringUtils.trim(rs.getString("NUMTRANSF"));
        dadosSistema.strCC = StringUtils.trim(rs.getString("BCOCTA"));
        dadosSistema.strCD = StringUtils.trim(rs.getString("DESCRICAO"));
      }
    }
  }

  private void verificaCriterioAutomatico() throws Exception {
    ResultSet rsTemCriterioAutomatico = null;
    try {
      rsTemCriterioAutomatico = pstmQUERY_TGFCRI.executeQuery();
      if (rsTemCriterioAutomatico.next()) {
        // A non-zero first column sets the flag. If there is no row, the flag keeps its earlier
        // value.
        temCriterioRateio = (rsTemCriterioAutomatico.getInt(1) != 0);
      }
    } finally {
      if (rsTemCriterioAutomatico != null)
        rsTemCriterioAutomatico.close();
    }
  }

  private void verificaDiaADiaLancamentos() throws Exception {
    // The filters are checked in this fixed order, and only the first one found is reported. None
    // are checked when a day-by-day period is configured.
    if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("FINAN")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do financeiro utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("BAIXA")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do baixa utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("BANCARIO")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do mov. bancário utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("NOTA")) {
      throw new Exception("Favor informar Período dia a dia que que o filtro da nota utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("LIVRO")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do livro utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("REDZ")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do reduçãoZ utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("RENEG")) {
      throw new Exception("Favor informar Período dia a dia que o filtro da renegociação utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("JUROMULTA")) {
      throw new Exception("Favor informar Período dia a dia que o filtro da juro/multa utiliza!");
    }
  }

  private void atualizarDebCred(DynamicVO ctbVO) {
    // Any DC other than "D", including null, is added to the credit total.
    if ("D".equals(ctbVO.asString("DC"))) {
      dadosSistema.curDebito = BigDecimalUtil.getRoundedDouble(dadosSistema.curDebito + dadosSistema.vlrLanc, 2);
    } else {
      dadosSistema.curCredito = BigDecimalUtil.getRoundedDouble(dadosSistema.curCredito + dadosSistema.vlrLanc, 2);
    }
  }

  private void validarIncNumLanc() {
    // Any non-zero value clears booSoma. It is set back to true only when the lançamento closes in
    // verificaIntegridade.
    if (dadosSistema.vlrLanc != 0) {
      dadosLanc.booSoma = false;
    }
  }

  private void validarDebCred() throws Exception {
    // The balance check runs only for a numbered lançamento with at least two passes. Both totals
    // are rounded to two decimals on every addition, so they are compared as rounded values.
    if ((dadosSistema.curNumLanc != 0) && (dadosSistema.intVezes >= 2) && (dadosSistema.curDebito != dadosSistema.curCredito)) {
      DecimalFormat dfValor = new DecimalFormat("###,##0.00");
      StringBuffer strDescr = new StringBuffer("Os valores p/ os Lançamentos não conferem:");
      strDescr.append(" Tot. Débito: " + dfValor.format(dadosSistema.curDebito));
      strDescr.append(", Tot. Crédito: " + dfValor.format(dadosSistema.curCredito));
      // An unbalanced lançamento is reported, the batch is flagged as not fully accounted, and its
      // rows are deleted.
      insereLancamentos(strDescr.toString(), false);
      dadosLanc.todosContabilizados = false;
      queDelLan(dadosSistema.empresa, dadosSistema.nrolote, BigDecimal.valueOf(dadosSistema.curNumLanc), dadosSistema.dataReferencia);
    }
  }

  private void verificaIntegridade(ResultSet rsetLcto, DynamicVO curCTBVO, DynamicVO proxCTBVO, int empresaDoLancamento) throws Exception {
    // The current line must be added to the totals before the closing check, or its value would be
    // left out of the balance.
    atualizarDebCred(curCTBVO);
    validarIncNumLanc();

    // A lançamento closes when there is no next row, the next row has another LANCAMENTO, or the
    // next row will be ignored. The totals are checked only then, and then the state is reset for
    // the next one.
    if (proxCTBVO == null || curCTBVO.asInt("LANCAMENTO") != proxCTBVO.asInt("LANCAMENTO") || ignorarContabilizacao(proxCTBVO, empresaDoLancamento)) {
      validarDebCred();
      dadosLanc.booSoma = true;
      inicializaVariaveis();
    }
  }

  private void verificaJobCtbz() throws Exception {
    // Without job info there is nothing to cancel. A finished job means the user cancelled it.
    if (infoAgendamento == null) {
      return;
    }

    if (infoAgendamento.isFinished()) {
      throw new Exception("Operação Cancelada pelo Usuário! Agendamento: " + configCTBZ.getNuAgendamento());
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
		// The day is read first, then the calendar moves to day 1, so the
		// lot reference is always the first of the movement's month.
		int dia = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Lot range by numbering type: 0 = per day, 1 = sequential, 2 = fixed per day, 3 = per TOP
		if (this.configCTBZ.isNroLoteAutomatico()) {
			if (this.configCTBZ.getTipoNumeracaoLote() == EMPRESA_DIA) {
				// Per-day numbering puts the day in the thousands. A movement on the 17th searches
				// lots 17001 to 17999.
				loteIni = dia * 1000 + 1;
				loteFim = dia * 1000 + 999;
			} else if (this.configCTBZ.getTipoNumeracaoLote() == EMPRESA_DIA_FIXO) {
				// A fixed lot per day gives a single-lot range. On the 17th with lotefixo 5, both
				// bounds are 17005.
				loteIni = dia * 1000 + this.configCTBZ.getLotefixo().intValue();
				loteFim = dia * 1000 + this.configCTBZ.getLotefixo().intValue();
			} else if (this.configCTBZ.getTipoNumeracaoLote() == EMPRESA_MES) {
				loteIni = 1;
				loteFim = 99999;
			} else if (this.configCTBZ.getTipoNumeracaoLote() == EMPRESA_TOP) {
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
								|| this.configCTBZ.getTipoNumeracaoLote() != EMPRESA_TOP) {
							int numLoteFechado = rsTemLoteFechado.getInt("NUMLOTE");
							rsTemLoteFechado.close();
							rsTemLote.close();
							throw new MGEModelException("Não foi possível concluir a contabilização porque o lote de número "
									+ numLoteFechado + " está fechado.");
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
										|| this.configCTBZ.getTipoNumeracaoLote() != EMPRESA_TOP) {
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
			// then are iniNumLanc and ultNumLanc (where a rejected movement goes back to) set.
			// Later entries continue from the running counters in mapLoteAberto.
			if (loteAberto == null) {
				this.dadosSistema.iniNumLanc = queryLoteAbertoResult.ultLanc;
				this.dadosSistema.ultNumLanc = queryLoteAbertoResult.ultLanc;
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
		private Collection lancamentos = new ArrayList();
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
                } else if (conta.matches(ADICIONAL_PRODUTO)) { // AD_PROD01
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
        return buildColumnMetadata(nameField, typeColumn);
    }

    private ResultSetWrapper.ColumnMetadata buildColumnMetadata(String nameColumn, int typeColumn) {
        return new ResultSetWrapper.ColumnMetadata(nameColumn, typeColumn);
    }

    /**
     * One entry row of a lot. numLanc is shared by the debit and credit of a pair and is also written
     * as the second numbering column; sequencia orders them.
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
     * Header data and key of the lote that the entry lines are written under, used for every entry
     * and for the final total update.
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
                        temMetDepreciacaoLei116382007 = rsTCBDEP.next() && MET_DEPRECIACAO_LEI_11638_2007.equals(rsTCBDEP.getString("METODO"));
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
                        JdbcUtils.closeResultSet(rsTCBDEP);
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
                    lancPisDeb.tipLanc = TIPLANC_DEBITO;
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
                    lancPisCred.tipLanc = TIPLANC_CREDITO;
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
                    lanCofinsDeb.tipLanc = TIPLANC_DEBITO;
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
                    lancCofinsCred.tipLanc = TIPLANC_CREDITO;
                    lancCofinsCred.vlrLanc = vlrCOFINS;
                    salvarLancCredPisCofinsImob(lancCofinsCred, dadosLote);
                }

            }
        } while (rsMov.next());
        // The lote header gets its total and entry count only after every entry is written.
        // numLanc counts pairs, not rows.
        atualizaLoteCredPisCofinsImob(dadosLote.codEmp, dadosLote.numLote, dadosLote.referencia, vlrTotalLote, numLanc);
    }

	private BigDecimal getNumLoteCtbCredPisCofinsAtivImob(BigDecimal empresaMovimento, Timestamp dtMovimento) throws Exception {
		BigDecimal numLote = null;

		queryTCBPCI.setNamedParameter("CODEMP", empresaMovimento);
		queryTCBPCI.setNamedParameter("REFERENCIA", dtMovimento);
		ResultSet rsTCBPCI = queryTCBPCI.executeQuery();

		// Only the first row is read; the result is null when no lote is linked to this company
		// and reference yet.
		if (rsTCBPCI.next())
			numLote = rsTCBPCI.getBigDecimal("NUMLOTE");
		rsTCBPCI.close();

		return numLote;
	}

	private void salvarLancCredPisCofinsImob(LancCredPisConfinsImob lanc, DadosLoteCtbCredPisCofinsImob dadosLote) throws Exception {
		// Parameters 3 and 16 both receive numLanc; keep them in step if the INSERT column list
		// changes.
		pstmINSERT_TCBLAN.setBigDecimal(1, dadosLote.codEmp);
		pstmINSERT_TCBLAN.setBigDecimal(2, dadosLote.numLote);
		pstmINSERT_TCBLAN.setBigDecimal(3, lanc.numLanc);
		pstmINSERT_TCBLAN.setTimestamp(4, dadosLote.referencia);
		pstmINSERT_TCBLAN.setBigDecimal(5, dadosLote.codUsu);
		pstmINSERT_TCBLAN.setString(6, "S");
		pstmINSERT_TCBLAN.setBigDecimal(7, lanc.codContraPartida);
		pstmINSERT_TCBLAN.setBigDecimal(8, lanc.codCtaCtb);
		pstmINSERT_TCBLAN.setBigDecimal(9, lanc.codCenCus);
		pstmINSERT_TCBLAN.setBigDecimal(10, lanc.codHistCtb);
		pstmINSERT_TCBLAN.setString(11, null);
		pstmINSERT_TCBLAN.setBigDecimal(12, lanc.vlrLanc);
		// clearTime drops the time of day, so this date holds only the day of the movement.
		pstmINSERT_TCBLAN.setTimestamp(13, TimeUtils.clearTime(lanc.dtMovimento));
		pstmINSERT_TCBLAN.setTimestamp(14, null);
		pstmINSERT_TCBLAN.setString(15, lanc.tipLanc);
		pstmINSERT_TCBLAN.setBigDecimal(16, lanc.numLanc);
		pstmINSERT_TCBLAN.setBigDecimal(17, null);
		pstmINSERT_TCBLAN.setBigDecimal(18, lanc.sequencia);

		pstmINSERT_TCBLAN.executeUpdate();
	}

	private void criaLoteCredPisCofinsImob(DadosCtbzPisCofinsImob dadosCtbzPisCofinsImob, BigDecimal codUsu) throws Exception {
		// Criação do Lote
		String comentario = "Lote Importado em " + new SimpleDateFormat("EEEE',' dd',' MMMM', de 'yyyy', as ' HH:mm").format(System.currentTimeMillis());

		// The lot row must exist before atualizaLoteCredPisCofinsImob updates it by company, lote
		// and reference.
		pstmINSERT_TCBLOT.setBigDecimal(1, dadosCtbzPisCofinsImob.getCodEmpContabilidade());
		pstmINSERT_TCBLOT.setBigDecimal(2, dadosCtbzPisCofinsImob.getNumLote());
		pstmINSERT_TCBLOT.setTimestamp(3, dadosCtbzPisCofinsImob.getDtMovimento());
		pstmINSERT_TCBLOT.setBigDecimal(4, BigDecimal.ZERO);
		pstmINSERT_TCBLOT.setString(5, comentario);
		pstmINSERT_TCBLOT.setString(6, "A");
		pstmINSERT_TCBLOT.setBigDecimal(7, BigDecimal.ZERO);
		pstmINSERT_TCBLOT.setBigDecimal(8, codUsu);
		pstmINSERT_TCBLOT.setTimestamp(9, dadosCtbzPisCofinsImob.getDtMovimento());

		pstmINSERT_TCBLOT.executeUpdate();

		// Vincular o lote e a empresa do movimento a tabela
		criaTCBPCI(dadosCtbzPisCofinsImob, codUsu);
	}

	private void criaTCBPCI(DadosCtbzPisCofinsImob dadosCtbzPisCofinsImob, BigDecimal codUsu) throws Exception {
		pstmINSERT_TCBPCI.setBigDecimal(1, dadosCtbzPisCofinsImob.getCodEmpMovimento());
		pstmINSERT_TCBPCI.setTimestamp(2, dadosCtbzPisCofinsImob.getDtMovimento());
		pstmINSERT_TCBPCI.setString(3, "P");
		pstmINSERT_TCBPCI.setBigDecimal(4, dadosCtbzPisCofinsImob.getCodEmpContabilidade());
		pstmINSERT_TCBPCI.setBigDecimal(5, dadosCtbzPisCofinsImob.getNumLote());
		pstmINSERT_TCBPCI.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		pstmINSERT_TCBPCI.setBigDecimal(7, codUsu);

		pstmINSERT_TCBPCI.executeUpdate();
	}

	/**
	 * Parameters 1 and 2 are the new values; 3 to 5 are the key, in that order.
	 */
	private void atualizaLoteCredPisCofinsImob(BigDecimal codEmp, BigDecimal numLote, Timestamp referencia, BigDecimal vlrTotal, int ultLanc) throws Exception {
		pstmUPDATE_LOTE.setBigDecimal(1, vlrTotal);
		pstmUPDATE_LOTE.setInt(2, ultLanc);

		pstmUPDATE_LOTE.setBigDecimal(3, codEmp);
		pstmUPDATE_LOTE.setBigDecimal(4, numLote);
		pstmUPDATE_LOTE.setTimestamp(5, referencia);

		pstmUPDATE_LOTE.executeUpdate();
	}

	private void validaBensSemConta(boolean temMetDepreciacaoLei116382007, BigDecimal codEmp, Timestamp dtInicio, Timestamp dtFinal) throws Exception {
		String sqlQueryBensSemConta = queryBensSemConta.getSqlBuf().toString();
		queryBensSemConta.resetSqlBuf();
		// The SQL text is read back, the buffer cleared and refilled, so the query runs either as
		// written or with TCIMOV swapped for TCIMOVAJ; any returned row aborts with an exception,
		// and an empty result lets the caller continue.
		if (temMetDepreciacaoLei116382007) {
			queryBensSemConta.appendSql(StringUtils.replaceString(sqlQueryBensSemConta, "TCIMOV MOV", "TCIMOVAJ MOV"));
		} else {
			queryBensSemConta.appendSql(sqlQueryBensSemConta);
		}
		queryBensSemConta.setNamedParameter("CODEMP", codEmp);
		queryBensSemConta.setNamedParameter("DATINI", dtInicio);
		queryBensSemConta.setNamedParameter("DATFIM", dtFinal);

		ResultSet rsQueryBensSemConta = queryBensSemConta.executeQuery();
		try {
			if (rsQueryBensSemConta.next())
				throw new Exception("Existem produto(s)\\bem(ns) que não tem todas as contas configuradas para contabilização dos créditos de PIS\\COFINS do ativo imobilizado.");
		} finally {
			rsQueryBensSemConta.close();
		}
	}

	private void inicializarNatureza() throws Exception {
		NativeSql sqlNatureza = null;
		ResultSet rsetNatureza = null;
		try {
			sqlNatureza = new NativeSql(jdbcWrapper);
			sqlNatureza.appendSql(" SELECT CODNAT, ");
			sqlNatureza.appendSql(" \t   DESCRNAT, ");
			sqlNatureza.appendSql(" \t   CODCTACTB, ");
			sqlNatureza.appendSql(" \t   CODCTACTB2, ");
			sqlNatureza.appendSql(" \t   CODHISTCTB, ");
			sqlNatureza.appendSql(" \t   CODHISTCTB2 ");
			sqlNatureza.appendSql(" FROM TGFNAT ");
			rsetNatureza = sqlNatureza.executeQuery();
			while (rsetNatureza.next()) {
				// Slot order here must match the Natureza getters: 0 CODNAT through 5 CODHISTCTB2.
				Object natVet[] = new Object[6];
				natVet[0] = rsetNatureza.getBigDecimal("CODNAT");
				natVet[1] = rsetNatureza.getString("DESCRNAT");
				natVet[2] = rsetNatureza.getBigDecimal("CODCTACTB");
				natVet[3] = rsetNatureza.getBigDecimal("CODCTACTB2");
				natVet[4] = rsetNatureza.getBigDecimal("CODHISTCTB");
				natVet[5] = rsetNatureza.getBigDecimal("CODHISTCTB2");
				naturezas.put(rsetNatureza.getBigDecimal("CODNAT"), natVet);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNatureza);
			NativeSql.releaseResources(sqlNatureza);
		}
	}

	private void inicializarProjeto() throws Exception {
		NativeSql sqlProjeto = null;
		ResultSet rsetProjeto = null;
		try {
			sqlProjeto = new NativeSql(jdbcWrapper);
			sqlProjeto.appendSql(" SELECT CODPROJ, ");
			sqlProjeto.appendSql(" \t      IDENTIFICACAO, ");
			sqlProjeto.appendSql(" \t      ATIVO, ");
			sqlProjeto.appendSql(" \t      ANALITICO, ");
			sqlProjeto.appendSql(" \t      CODCTACTB, ");
			sqlProjeto.appendSql(" \t      CODCTACTB2 ");
			sqlProjeto.appendSql(" FROM TCSPRJ ");
			rsetProjeto = sqlProjeto.executeQuery();
			while (rsetProjeto.next()) {
				// Slot order must match the Projeto getters: 0 CODPROJ through 5 CODCTACTB2.
				Object projVet[] = new Object[6];
				projVet[0] = rsetProjeto.getBigDecimal("CODPROJ");
				projVet[1] = rsetProjeto.getString("IDENTIFICACAO");
				projVet[2] = rsetProjeto.getString("ATIVO");
				projVet[3] = rsetProjeto.getString("ANALITICO");
				projVet[4] = rsetProjeto.getBigDecimal("CODCTACTB");
				projVet[5] = rsetProjeto.getBigDecimal("CODCTACTB2");
				projetos.put(rsetProjeto.getBigDecimal("CODPROJ"), projVet);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetProjeto);
			NativeSql.releaseResources(sqlProjeto);
		}
	}

	private void inicializarCentroResultado() throws Exception {
		NativeSql sqlCentroResultado = null;
		ResultSet rsetCentroResultado = null;
		try {
			sqlCentroResultado = new NativeSql(jdbcWrapper);
			sqlCentroResultado.appendSql(" SELECT CODCENCUS, ");
			sqlCentroResultado.appendSql(" \t      DESCRCENCUS, ");
			sqlCentroResultado.appendSql(" \t      ATIVO, ");
			sqlCentroResultado.appendSql(" \t      ANALITICO ");
			sqlCentroResultado.appendSql(" FROM TSICUS ");
			rsetCentroResultado = sqlCentroResultado.executeQuery();
			while (rsetCentroResultado.next()) {
				// Only slots 0 to 3 are filled; CentroResultado reads no further.
				Object cencusVet[] = new Object[6];
				cencusVet[0] = rsetCentroResultado.getBigDecimal("CODCENCUS");
				cencusVet[1] = rsetCentroResultado.getString("DESCRCENCUS");
				cencusVet[2] = rsetCentroResultado.getString("ATIVO");
				cencusVet[3] = rsetCentroResultado.getString("ANALITICO");
				centroResultados.put(rsetCentroResultado.getBigDecimal("CODCENCUS"), cencusVet);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetCentroResultado);
			NativeSql.releaseResources(sqlCentroResultado);
		}
	}

	/**
	 * Returns null for a code absent from TGFNAT or when the map was not filled.
	 */
	private Natureza getNatureza(BigDecimal codNat) {
		Object natVet[] = (Object[]) naturezas.get(codNat);
		if (natVet == null) {
			return null;
		} else {
			return new Natureza(natVet);
		}
	}

	private Projeto getProjeto(BigDecimal codProj) {
		Object projVet[] = (Object[]) projetos.get(codProj);
		if (projVet == null) {
			return null;
		} else {
			return new Projeto(projVet);
		}
	}

	/**
	 * Returns null for a code absent from TSICUS or when the map was not filled.
	 */
	private CentroResultado getCentroResultado(BigDecimal codCenCus) {
		Object cencusVet[] = (Object[]) centroResultados.get(codCenCus);
		if (cencusVet == null) {
			return null;
		} else {
			return new CentroResultado(cencusVet);
		}
	}

	private void preparaVariaveisEmpresa(BigDecimal codEmp) throws Exception {
		// Each company is queried once per helper; a company with no TGFEMP row still enters the
		// list, so it gets empty variables and is not queried again.
		if (codEmp != null && !listEmpresa.contains(codEmp)) {
			pstmQUERY_TGFEMP.setNamedParameter("CODEMP", codEmp);
			ResultSet rsTGFEMP = pstmQUERY_TGFEMP.executeQuery();
			if (rsTGFEMP.next()) {
				FormulaHelper.addVars(bsh, rsTGFEMP, "queEmp", false);
			} else {
				FormulaHelper.addEmptyVars(bsh, rsTGFEMP, "queEmp", false);
			}
			listEmpresa.add(codEmp);
			rsTGFEMP.close();
		}
	}

	private void preparaVariaveisEmpresaDaBaixa(BigDecimal codEmp) throws Exception {
		// Kept apart from listEmpresa because these variables use the queEmpBaixa prefix, so the
		// same company may be loaded once under each prefix.
		if (codEmp != null && !listEmpresaDaBaixa.contains(codEmp)) {
			pstmQUERY_TGFEMP.setNamedParameter("CODEMP", codEmp);
			ResultSet rsTGFEMP = pstmQUERY_TGFEMP.executeQuery();
			if (rsTGFEMP.next()) {
				FormulaHelper.addVars(bsh, rsTGFEMP, "queEmpBaixa", false);
			} else {
				FormulaHelper.addEmptyVars(bsh, rsTGFEMP, "queEmpBaixa", false);
			}
			listEmpresaDaBaixa.add(codEmp);
			rsTGFEMP.close();
		}
	}

	private boolean ignorarContabilizacao(DynamicVO ctbVO, int empresaDoLancamento) throws Exception {
		// A CODEMP of zero or below applies the rule to every company; otherwise the rule is
		// skipped for any other company.
		return ctbVO.asInt("CODEMP") > 0 && ctbVO.asInt("CODEMP") != empresaDoLancamento;
	}

	private void inicializarMapTopConsultaAuxiliar() throws Exception {
		NativeSql sqlTops = null;
		ResultSet rsetTops = null;
		try {
			sqlTops = new NativeSql(jdbcWrapper);
			sqlTops.appendSql(" SELECT CODTIPOPER, CONSAUXILIAR ");
			sqlTops.appendSql(" FROM TGFTOP T1 ");
			sqlTops.appendSql(" WHERE T1.CONSAUXILIAR IS NOT NULL ");
			// Only the most recent DHALTER of each operation type is kept; if two rows tie, the
			// later one read overwrites the earlier in the map.
			sqlTops.appendSql(" \tAND DHALTER = (SELECT MAX(T2.DHALTER) ");
			sqlTops.appendSql(" \t\t\t\t   FROM TGFTOP T2 ");
			sqlTops.appendSql(" \t\t\t\t   WHERE T2.CODTIPOPER = T1.CODTIPOPER) ");
			sqlTops.appendSql(" ORDER BY CODTIPOPER ");

			rsetTops = sqlTops.executeQuery();
			while (rsetTops.next()) {
				mapTopsConsultasAuxiliares.put(rsetTops.getBigDecimal("CODTIPOPER"), rsetTops.getString("CONSAUXILIAR"));
			}
		} finally {
			NativeSql.releaseResources(sqlTops);
			JdbcUtils.closeResultSet(rsetTops);
		}
	}

	/**
	 * Grouping modes, stored as ints: none, per day, per lot.
	 */
	private interface TIPO_AGRUPAMENTO {
		int NAO_AGRUPA = 0;
		int POR_DIA = 1;
		int POR_LOTE = 2;
	}

}
