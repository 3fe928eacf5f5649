package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContabilizacaoHelper{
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
            int posDataUmDia = sqlBuf.toString().indexOf("${dia-a-dia}");
            int posDtInicioMes = sqlBuf.toString().indexOf("${DtInicioMes}");
            int posDtFimMes = sqlBuf.toString().indexOf("${DtFimMes}");
            int posDtExec = sqlBuf.toString().indexOf("${DtExec}");
            int posDtInicioMesAnterior = sqlBuf.toString().indexOf("${DtInicioMesAnterior}");
            int posDtFimMesAnterior = sqlBuf.toString().indexOf("${DtFimMesAnterior}");
            if (posDataUmDia>-1){
                // The bind index is one more than the number of '?' before the placeholder. For
                // example, in "A = ? AND D >= ${DtInicioMes}" one '?' comes first, so the index is
                // 2.
                String parteSQL = sqlBuf.toString().substring(0, posDataUmDia);
                posParamDataUmDia = StringUtils.countChars(parteSQL, '?');
                if (posParamDataUmDia>=0){
                    posParamDataUmDia++;
                    mapDataUmDia.put(nomeMovimento, new Integer(posParamDataUmDia));
                }
                StringUtils.replaceString("${dia-a-dia}", "?", sqlBuf, true);
            }
            if (posDtInicioMes>-1){
                String parteSQL = sqlBuf.toString().substring(0, posDtInicioMes);
                posParamDtInicioMes = StringUtils.countChars(parteSQL, '?');
                if (posParamDtInicioMes>=0){
                    posParamDtInicioMes++;
                    mapDtInicioMes.put(nomeMovimento, new Integer(posParamDtInicioMes));
                }
                StringUtils.replaceString("${DtInicioMes}", "?", sqlBuf, true);
            }
            if (posDtFimMes>-1){
                String parteSQL = sqlBuf.toString().substring(0, posDtFimMes);
                posParamDtFimMes = StringUtils.countChars(parteSQL, '?');
                if (posParamDtFimMes>=0){
                    posParamDtFimMes++;
                    mapDtFimMes.put(nomeMovimento, new Integer(posParamDtFimMes));
                }
                StringUtils.replaceString("${DtFimMes}", "?", sqlBuf, true);
            }
            if (posDtExec>-1){
                String parteSQL = sqlBuf.toString().substring(0, posDtExec);
                posParamDtExec = StringUtils.countChars(parteSQL, '?');
                if (posParamDtExec>=0){
                    posParamDtExec++;
                    mapDtExec.put(nomeMovimento, new Integer(posParamDtExec));
                }
                StringUtils.replaceString("${DtExec}", "?", sqlBuf, true);
            }
            if (posDtInicioMesAnterior>-1){
                String parteSQL = sqlBuf.toString().substring(0, posDtInicioMesAnterior);
                posParamDtInicioMesAnterior = StringUtils.countChars(parteSQL, '?');
                if (posParamDtInicioMesAnterior>=0){
                    posParamDtInicioMesAnterior++;
                    mapDtInicioMesAnterior.put(nomeMovimento, new Integer(posParamDtInicioMesAnterior));
                }
                StringUtils.replaceString("${DtInicioMesAnterior}", "?", sqlBuf, true);
            }
            if (posDtFimMesAnterior>-1){
                String parteSQL = sqlBuf.toString().substring(0, posDtFimMesAnterior);
                posParamDtFimMesAnterior = StringUtils.countChars(parteSQL, '?');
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
                // Each check runs once and in this fixed order. A skipped index is not checked
                // again against the reserved positions tested before it.
                if (nextParam == posData) nextParam++;
                if (nextParam == posDtInicioMes) nextParam++;
                if (nextParam == posDtFimMes) nextParam++;
                if (nextParam == posDtExec) nextParam++;
                if (nextParam == posDtInicioMesAnterior) nextParam++;
                if (nextParam == posDtFimMesAnterior) nextParam++;
                ps.setObject(nextParam, value);
                nextParam++;
            }
        }
        return nextParam;
    }

    /**
     * This is a read-only view over one project row. The array must hold, in order: CODPROJ,
     * IDENTIFICACAO, ATIVO, ANALITICO, CODCTACTB and CODCTACTB2.
     */
    private static class Projeto{
        Object[] vet;

        Projeto(Object[] vet){
            this.vet = vet;
        }

        BigDecimal getCODPROJ(){
            return (BigDecimal)vet[0];
        }

        String getIDENTIFICACAO(){
            return (String)vet[1];
        }

        String getATIVO(){
            return (String)vet[2];
        }

        String getANALITICO(){
            return (String)vet[3];
        }

        BigDecimal getCODCTACTB(){
            return (BigDecimal)vet[4];
        }

        BigDecimal getCODCTACTB2(){
            return (BigDecimal)vet[5];
        }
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

    private boolean temColunaTGFRAT_AD_VALOR;
    private boolean paramCtbzFiltraLivroPelaTgfliv;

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

    private PreparedStatement pstmINSERT_TCBLAN;
    /** Guarda, por movimento, a posição do parâmetro ${dia-a-dia} na query.*/
    private Map mapDataUmDia;
    private Map mapDtInicioMes;
    private Map mapDtFimMes;
    private Map mapDtExec;
    private Map mapDtInicioMesAnterior;
    private Map mapDtFimMesAnterior;
    /** Serve para guardar os projetos já validados*/
    private Map lisPRJs = null;

    private DadosLanc dadosLanc;
    private DadosSistema dadosSistema;
    private JdbcWrapper jdbcWrapper;
    private Map mapSubstituicaoCCPorEmpresa;

    /**
     * Informação de lançamento.
     */
    private class InclusaoLctoInfo{
        ResultSet rsetMov;
        int nroUnico;
        boolean booPost;
        String queryName;
        ResultSet rsTGFRAT;
        ResultSet rsTGFITE;
        boolean TGFRATactive;
        /**
         * Column names of the movement query, used to check whether an optional column such as the
         * project code exists before reading it.
         */
        Map colunas;
        DynamicVO ctbVO;
        CencusProjeto cenCusProjCabFin;
        long cabFinProj;
        boolean usa_AD_VALOR;
    }
}
