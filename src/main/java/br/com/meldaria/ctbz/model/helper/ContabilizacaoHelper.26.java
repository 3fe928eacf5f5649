package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContabilizacaoHelper {

	private Interpreter bsh;
	private JdbcWrapper jdbcWrapper;
	private Map centroResultados;
	private Map naturezas;
	private Map projetos;
	/**
	 * These statements are prepared once and reused on every call, so each call must set every
	 * parameter again or a value from the previous row is sent.
	 */
	private PreparedStatement pstmINSERT_TCBLAN;
	private PreparedStatement pstmINSERT_TCBLOT;
	private PreparedStatement pstmUPDATE_LOTE;
	private PreparedStatement pstmINSERT_TCBPCI;
	private NativeSql queryBensSemConta;
	private NativeSql queryTCBPCI;
	private NativeSql pstmQUERY_TGFEMP;
	private List<BigDecimal> listEmpresa = new ArrayList<>();
	private List<BigDecimal> listEmpresaDaBaixa = new ArrayList<>();
	private Map<BigDecimal, String> mapTopsConsultasAuxiliares = new HashMap<>();

	private BigDecimal getNumLoteCtbCredPisCofinsAtivImob(BigDecimal empresaMovimento, Timestamp dtMovimento) throws Exception {
		BigDecimal numLote = null;

		queryTCBPCI.setNamedParameter("CODEMP", empresaMovimento);
		queryTCBPCI.setNamedParameter("REFERENCIA", dtMovimento);
		ResultSet rsQueryCountCredPisCofinsImob = queryTCBPCI.executeQuery();

		// Only the first row is read; the result is null when no lote is linked to this company
		// and reference yet.
		if (rsQueryCountCredPisCofinsImob.next())
			numLote = rsQueryCountCredPisCofinsImob.getBigDecimal("NUMLOTE");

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
		if (rsQueryBensSemConta.next())
			throw new Exception("Existem produto(s)\\bem(ns) que não tem todas as contas configuradas para contabilização dos créditos de PIS\\COFINS do ativo imobilizado.");
	}

	/**
	 * One entry line of a lot; numLanc is also written as the second numbering column.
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
	 * Key of the lot that the entry lines are written under.
	 */
	class DadosLoteCtbCredPisCofinsImob {
		BigDecimal codEmp;
		BigDecimal numLote;
		Timestamp referencia;
		BigDecimal codUsu;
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
	 * Typed view over the array stored by inicializarNatureza; a cast fails if the slot order
	 * there changes.
	 */
	private static class Natureza {
		Object vet[];

		Natureza(Object vet[]) {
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

	private static class Projeto {
		Object vet[];

		Projeto(Object vet[]) {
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

	private Projeto getProjeto(BigDecimal codProj) {
		Object projVet[] = (Object[]) projetos.get(codProj);
		if (projVet == null) {
			return null;
		} else {
			return new Projeto(projVet);
		}
	}

	private static class CentroResultado {
		Object vet[];

		CentroResultado(Object vet[]) {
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

	private static class ConsultaAuxiliar {
		String chaveAuxiliar;
		NativeSql sql;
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
