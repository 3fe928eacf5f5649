package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContabilizacaoHelper {

    // controle para evitar que múltiplas threads acessem a mesma empresa/lote
    private static final Map lockEmpresaLote = new HashMap();
	private ConfiguracaoCtbz configCTBZ;
	private ConfiguracaoCtbzPDD configCtbzPDD;
    private PreparedStatement pstmQUERY_dTCBEMP;
    private PreparedStatement pstmDELETE_SINTETIZA;
    private PreparedStatement pstmDELETE_SINT_TCBINT;
    private PreparedStatement pstmDELETE_TCBLAN;
    private PreparedStatement pstmINSERT_TCBINT;
    private PreparedStatement pstmUPDATE_TCBLAN;
	private class CampoCalculado {
	    private int CODNAT=0;
	    private int CODHISTNAT=0;
	    private int CODHISTNAT2=0;
	    private String NATCTA="";
	    private String NATCTA2="";
	    private double DIFICMS=0.0;
	    private double TOTPRODUTO=0.0;  
	    private double TOTSERVICO=0.0;    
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

    private class LockInfo {
        BigDecimal codEmp;
        BigDecimal numLote;
    }

	private CampoCalculado campoCalculado;
	private DadosSistema dadosSistema;
    private DadosLanc dadosLanc;
    private ParametrosSistema paramSistema;
    private JdbcWrapper jdbcWrapper;
	private EntityFacade dwfEntityFacade;

    /**
     * Reads fields by position 0 to 5 from the given array, which is kept as-is. A different order
     * or type fails with ClassCastException.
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

    private static class ConsultaAuxiliar {
        String chaveAuxiliar;
        NativeSql sql;
    }
    
    private Map<String, ConsultaAuxiliar> consultasAuxiliares = new HashMap<String, ConsultaAuxiliar>();
	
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
        if( dadosSistema.tipLanc.equals("D") ) {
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
        String resource = "SELECT LOGICO, INTEIRO, TIPO FROM TSIPAR WHERE CHAVE  = ? AND CODUSU = 0";
        PreparedStatement ps = jdbcWrapper.getPreparedStatement( resource );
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

        // Any reported problem marks the whole run as not fully posted.
        dadosLanc.todosContabilizados = false;

        insereLancamentos( strDescricao.toString(), false );
    }
    
	/**
	 * Queues the entry with the current vlrLanc. numlanc and descricao are left unset.
	 */
	private void relatarFormulaZERO() throws Exception {
	    Lancamento lancamentos = new Lancamento();
	    lancamentos.nunico= dadosLanc.intNumeroUnico;
        lancamentos.dtNeg = dadosLanc.datNegocia;
        lancamentos.codParc = dadosLanc.intCodParc;
	    lancamentos.origem = dadosLanc.origemMovto;
	    lancamentos.codtipoper = dadosLanc.codTipoPer;
	    lancamentos.seqCtb = dadosLanc.seqCtb;
	    lancamentos.tipoLanc = dadosLanc.tipLanc;
	    lancamentos.vlrlanc= dadosSistema.vlrLanc;
	    dadosLanc.lctosFormulaZERO.add(lancamentos);	    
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

}
