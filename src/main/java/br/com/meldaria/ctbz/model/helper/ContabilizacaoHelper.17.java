package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import com.meldaria.util.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the prepared search statements for each accounting source. Each prepara method also
 * records, under the SQL file name, the key column that identifies a row of that query in
 * chavePorQuery.
 */
public class ContabilizacaoHelper {

    private ConfiguracaoCtbz configCTBZ;

    private JdbcWrapper jdbcWrapper;

    private Map chavePorQuery;

    private ParametrosSistema paramSistema;

    private PreparedStatement pstmQUERY_TGFJUM;
    private PreparedStatement pstmQUERY_TGFAVP;
    private PreparedStatement pstmQUERY_TGFLIV;
    private PreparedStatement pstmQUERY_TGFMBC;
    private PreparedStatement pstmQUERY_TGFREDZ;
    private PreparedStatement pstmQUERY_TGFREN;
    private boolean paramCtbzVarCambMge47;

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
        StringBuffer sqlJAVP = new StringBuffer(getResource("br/com/meldaria/ctbz/model/resources/queTGFAVP.sql", true, true));
        Map tabelas = new HashMap();
        tabelas.put("TGFFIN", "FIN");
        tabelas.put("TGFPAR", "PAR");
        tabelas.put("TGFNAT", "NAT");
        tabelas.put("TSICTA", "CTA");
        addCamposAdicionais(sqlJAVP, tabelas);
        sqlJAVP = new StringBuffer(injectFilterCriteria(sqlJAVP.toString(), configCTBZ.getFiltroJurosAVP(), "TGFAVP", "JUROSAVP", "Juro AVP"));
        pstmQUERY_TGFAVP = jdbcWrapper.getPreparedStatementForSearch(sqlJAVP.toString());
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
        boolean hasRegister = rsTemMBS.next();
        if (hasRegister && rsTemMBS.getInt(1) == 0) {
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
            if (configCTBZ != null && configCTBZ.isNroLoteAutomatico() && configCTBZ.getTipoNumeracaoLote() == 3) {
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

}
