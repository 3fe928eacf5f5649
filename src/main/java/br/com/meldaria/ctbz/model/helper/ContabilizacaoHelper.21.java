package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class ContabilizacaoHelper {
	private DadosLanc dadosLanc;

	private DadosSistema dadosSistema;

	private EntityFacade dwfEntityFacade;

	private JdbcWrapper jdbcWrapper;

	/**
	 * Company finance records keyed by BigDecimal company code, filled on first lookup.
	 */
	private Map cencusemp;
	/**
	 * Account records keyed as "nature:resultCenter".
	 */
	private Map naturezasPorCentroResultado;

    private PreparedStatement pstmINSERT_TCBINT;
    private PreparedStatement pstmQUERY_LANC_CONTAB;
    private PreparedStatement pstmUPDATE_TCBINT;
    private PreparedStatement pstmUPDATE_TCBINT_SOMA;
    private PreparedStatement pstmUPDATE_TCBINT_VLRLANC;
    private PreparedStatement pstmUPDATE_VLRLAN_COMP;

	/**
	 * Getters read fixed positions, so the row array must hold CODNAT, DESCRNAT, CODCTACTB,
	 * CODCTACTB2, CODHISTCTB and CODHISTCTB2 in that order.
	 */
	private static class Natureza {
		Object[] vet;

		Natureza(Object[] vet) {
			this.vet = vet;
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

	/**
	 * Positional row: CODPROJ, IDENTIFICACAO, ATIVO, ANALITICO, CODCTACTB, CODCTACTB2. A wrong
	 * order causes ClassCastException or wrong values.
	 */
	private static class Projeto {

		Object[] vet;

		Projeto(Object[] vet) {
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
	 * Positional row: CODCENCUS, DESCRCENCUS, ATIVO, ANALITICO.
	 */
	private static class CentroResultado {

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
	 * One collected entry, filled from the current dadosLanc by insereLancamentos.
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
		Lancamento lancamentos = new Lancamento();
		lancamentos.nunico = dadosLanc.intNumeroUnico;
		lancamentos.dtNeg = dadosLanc.datNegocia;
		lancamentos.codParc = dadosLanc.intCodParc;
		lancamentos.descricao = descricao;
		lancamentos.origem = dadosLanc.origemMovto;
		lancamentos.codtipoper = dadosLanc.codTipoPer;
		lancamentos.seqCtb = dadosLanc.seqCtb;
		lancamentos.tipoLanc = dadosLanc.tipLanc;
		lancamentos.numlanc = numlanc;
		lancamentos.contabilizado = contabilizado;
		lancamentos.vlrlanc = vlrLanc;

		String chave = dadosLanc.intNumeroUnico + ":" + dadosLanc.origemMovto + ":" + dadosLanc.codTipoPer + ":" + dadosLanc.seqCtb + ":" + dadosLanc.tipLanc;
        dadosLanc.mapLancamentos.add(lancamentos);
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

    
}
