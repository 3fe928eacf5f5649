package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.dao.CachedResultPreparedStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

public class ContabilizacaoHelper {
	private JdbcWrapper jdbcWrapper;

	// Fixos
	private PreparedStatement pstmQUERY_LOTE                    ;
	private PreparedStatement pstmQUERY_TCBLAN                ;
	private PreparedStatement pstmQUERY_LOTEABERTO                ;
	private PreparedStatement pstmQUERY_LOTEFECHADO                ;
	private PreparedStatement pstmQUERY_LOTEESTAABERTO                ;
	private PreparedStatement pstmQUERY_TCBHLT                ;
	private PreparedStatement pstmQUERY_TCBLOT                ;
	private PreparedStatement pstmDELETE_TCBLOT            ;
	private PreparedStatement pstmDELETE_TCBHLT            ;
	private PreparedStatement pstmINSERT_TCBLAN                ;
	private PreparedStatement pstmQUERY_CABFINCENCUS            ;
	private PreparedStatement pstmQUERY_PROXLOTE                    ;
	private PreparedStatement pstmINSERT_TCBLOT                ;
	private PreparedStatement pstmQUERY_TGFNATFIN                ;
	private NativeSql 		queUpdateTCBLANSequencia;
	private NativeSql 		queUpdateTCBLANSequenciaVlrLanc;
	
	// Rateio
	private CachedResultPreparedStatement pstmQUERY_TGFRAT;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_AUTO;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_FIN;
	
	// RateioItem
	private CachedResultPreparedStatement pstmQUERY_TGFITE;
	private CachedResultPreparedStatement pstmQUERY_TGFITEFIRSTITEM;

	// RateioItemProjeto
	private CachedResultPreparedStatement pstmQUERY_TGFITEPRO;

	// SINTETIZA
	private PreparedStatement pstmDELETE_SINTETIZA;
	private PreparedStatement pstmDELETE_SINT_TCBINT;
	private PreparedStatement pstmDELETE_TCBINT;
	private PreparedStatement pstmDELETE_TCBLAN;
	private PreparedStatement pstmINSERT_TCBINT;
	private PreparedStatement pstmQUERY_SINTETIZA;
	private PreparedStatement pstmQUERY_DEBCRE;
	private PreparedStatement pstmQUERY_LANC_CONTAB;
	private PreparedStatement pstmQUERY_LIBERA;

	private PreparedStatement pstmDELETE_INT;
	private PreparedStatement pstmUPDATE_TCBINT;
	private PreparedStatement pstmUPDATE_TCBINT_VLRLANC;
	private PreparedStatement pstmUPDATE_VLRLAN_COMP;
	private PreparedStatement pstmUPDATE_TCBINT_SOMA;
	private PreparedStatement pstmUPDATE_TCBLAN;
	private PreparedStatement pstmUPDATE_TCBLAN_VLRLAN;
	private PreparedStatement pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA;
	private PreparedStatement pstmUPDATE_LOTE;
	private PreparedStatement pstmUPDATE_SITUACAO_TCBLOT;
	private PreparedStatement pstmQUERY_LOADCACHE_TCBINT;
	private PreparedStatement pstmQUERY_LOADTCBINT;
	private NativeSql pstmQUERY_TCBLANQTDE;

	private NativeSql pstmQUERY_TGFEMP;	
	
	// TCBERR
	private PreparedStatement pstmINSERT_TCBERR;

	private PreparedStatement pstmQUERY_TOTSERVICO;

	// TGFCRI
	private PreparedStatement pstmQUERY_TGFCRI;
	
	private PreparedStatement pstmRAT_AD_VALOR_INFORMADO;
	
	private PreparedStatement pstmQUERY_CAMPOS_DATA;

	private String sqlInsertTcbhlt;
	
	private String sqlDeleteTcbhlt;

	/**
	 * Prepares every statement this helper uses, so each is parsed once and then rebound per call.
	 * If any resource load or prepare throws, the exception propagates and the fields not yet
	 * assigned stay null. Run it only after jdbcWrapper is set.
	 */
	private void preparedStatements() throws Exception{
		// The table name is the only parameter. Only fields whose TIPCAMPO is H or D are returned.
		String slqData =  "SELECT * FROM TDDCAM WHERE NOMETAB=? AND (TIPCAMPO='H' OR TIPCAMPO='D')";
		
		// These two are kept as raw SQL text rather than prepared statements.
		sqlInsertTcbhlt = getResource("br/com/meldaria/ctbz/model/resources/queInsTCBHLT.sql", false, false);		
		sqlDeleteTcbhlt = getResource("br/com/meldaria/ctbz/model/resources/delTCBHLT.sql", false, false);
		
		
		
		pstmQUERY_CAMPOS_DATA= jdbcWrapper.getPreparedStatementForSearch(slqData);	
		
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

}
