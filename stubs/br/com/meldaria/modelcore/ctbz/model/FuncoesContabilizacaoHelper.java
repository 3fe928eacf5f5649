/*
 * Stand-in for the platform's FuncoesContabilizacaoHelper: preparation of the accounting formula
 * functions and the cost queries whose columns formulas read (TGFCUS_*, TGFCUSITE_*, CUSTODEV_*,
 * CUSTOORIGEM_*).
 *
 * Tables and columns read (names chosen for this stand-in):
 *   TGFCUS  product cost history: CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL (date the cost
 *           took effect) and the unit costs CUSSEMICM (without ICMS), CUSREP (replacement),
 *           CUSGER (managerial), CUSMED (average). The cost of a product at a date is the row
 *           with the latest DTATUAL up to that date.
 *   TGFITE  note items: NUNOTA, SEQUENCIA, CODPROD, CODEMP, CODLOCALORIG, CONTROLE, QTDNEG, USOPROD.
 *   TGFVAR  item origin link: NUNOTA, SEQUENCIA (the item) -> NUNOTAORIG, SEQUENCIAORIG (the
 *           item it came from, e.g. the sale a return refers to).
 *   TGFCAB  notes: NUNOTA, DTNEG, DTENTSAI.
 *   CONTROLE is compared with '=', so it should not be null (' ' when the product has no control).
 * Each query keeps its join conditions on company, location and control as separate
 * "AND X = Y" lines with exactly the text the accounting helper blanks when the cost is not kept
 * per company, location or control.
 */
package br.com.meldaria.modelcore.ctbz.model;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class FuncoesContabilizacaoHelper {

	/**
	 * Total cost (unit cost x QTDNEG, summed) of a note's items, one row per note. Positional parameters: 1 NUNOTA, 2 item
	 * usage (USOPROD value, or '*' for any), 3 and 4 the reference date.
	 */
	private static final String SQL_TGFCUS = "SELECT ITE.NUNOTA,\n"
			+ "       SUM(ITE.QTDNEG * CUS.CUSSEMICM) AS CUSSEMICM,\n"
			+ "       SUM(ITE.QTDNEG * CUS.CUSREP) AS CUSREP,\n"
			+ "       SUM(ITE.QTDNEG * CUS.CUSGER) AS CUSGER,\n"
			+ "       SUM(ITE.QTDNEG * CUS.CUSMED) AS CUSMED\n"
			+ "  FROM TGFITE ITE, TGFCUS CUS\n"
			+ " WHERE ITE.NUNOTA = ?\n"
			+ "   AND NVL(ITE.USOPROD, ' ') LIKE REPLACE(?, '*', '%')\n"
			+ "   AND CUS.CODPROD = ITE.CODPROD\n"
			+ "   AND ITE.CODEMP = CUS.CODEMP\n"
			+ "   AND ITE.CODLOCALORIG = CUS.CODLOCAL\n"
			+ "   AND ITE.CONTROLE = CUS.CONTROLE\n"
			+ "   AND CUS.DTATUAL <= ?\n"
			+ "   AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL) FROM TGFCUS CN\n"
			+ "                       WHERE CN.CODPROD = CUS.CODPROD\n"
			+ "                         AND CN.CODEMP = CUS.CODEMP\n"
			+ "                         AND CN.CODLOCAL = CUS.CODLOCAL\n"
			+ "                         AND CN.CONTROLE = CUS.CONTROLE\n"
			+ "                         AND CN.DTATUAL <= ?)\n"
			+ " GROUP BY ITE.NUNOTA\n";

	/** Unit cost of one item's product at a date. Named parameters NUNOTA, SEQUENCIA, CODPROD, DTNEG. */
	private static final String SQL_TGFCUSITE = "SELECT CUS.CODPROD, CUS.DTATUAL, CUS.CUSSEMICM, CUS.CUSREP, CUS.CUSGER, CUS.CUSMED\n"
			+ "  FROM TGFITE ITE, TGFCUS CUS\n"
			+ " WHERE ITE.NUNOTA = :NUNOTA\n"
			+ "   AND ITE.SEQUENCIA = :SEQUENCIA\n"
			+ "   AND CUS.CODPROD = :CODPROD\n"
			+ "   AND ITE.CODEMP = CUS.CODEMP\n"
			+ "   AND ITE.CODLOCALORIG = CUS.CODLOCAL\n"
			+ "   AND ITE.CONTROLE = CUS.CONTROLE\n"
			+ "   AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL) FROM TGFCUS CN\n"
			+ "                       WHERE CN.CODPROD = CUS.CODPROD\n"
			+ "                         AND CN.CODEMP = CUS.CODEMP\n"
			+ "                         AND CN.CODLOCAL = CUS.CODLOCAL\n"
			+ "                         AND CN.CONTROLE = CUS.CONTROLE\n"
			+ "                         AND CN.DTATUAL <= :DTNEG)\n"
			+ " ORDER BY CUS.CODEMP, CUS.CODLOCAL, CUS.CONTROLE\n";

	/**
	 * Returned item: unit cost of the origin item (the item returned) at the date of the origin
	 * note. Named parameters NUNOTA, SEQUENCIA (the return's item).
	 */
	private static final String SQL_CUSTODEV = "SELECT ORI.NUNOTA AS NUNOTAORIG, ORI.SEQUENCIA AS SEQUENCIAORIG,\n"
			+ "       CUS.DTATUAL, CUS.CUSSEMICM, CUS.CUSREP, CUS.CUSGER, CUS.CUSMED\n"
			+ "  FROM TGFVAR VRO, TGFITE ORI, TGFCAB CABORI, TGFCUS CUS\n"
			+ " WHERE VRO.NUNOTA = :NUNOTA\n"
			+ "   AND VRO.SEQUENCIA = :SEQUENCIA\n"
			+ "   AND ORI.NUNOTA = VRO.NUNOTAORIG\n"
			+ "   AND ORI.SEQUENCIA = VRO.SEQUENCIAORIG\n"
			+ "   AND CABORI.NUNOTA = ORI.NUNOTA\n"
			+ "   AND CUS.CODPROD = ORI.CODPROD\n"
			+ "   AND CUS.CODEMP = ORI.CODEMP\n"
			+ "   AND CUS.CODLOCAL = ORI.CODLOCALORIG\n"
			+ "   AND CUS.CONTROLE = ORI.CONTROLE\n"
			+ "   AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL) FROM TGFCUS CN\n"
			+ "                       WHERE CN.CODPROD = CUS.CODPROD\n"
			+ "                         AND CN.CODEMP = CUS.CODEMP\n"
			+ "                         AND CN.CODLOCAL = CUS.CODLOCAL\n"
			+ "                         AND CN.CONTROLE = CUS.CONTROLE\n"
			+ "                         AND CN.DTATUAL <= NVL(CABORI.DTENTSAI, CABORI.DTNEG))\n"
			+ " ORDER BY ORI.NUNOTA, ORI.SEQUENCIA, CUS.CODEMP, CUS.CODLOCAL, CUS.CONTROLE\n";

	/**
	 * Item with an origin: unit cost of the origin item's stock position at the date of the item's
	 * own note. Named parameters NUNOTA, SEQUENCIA, in this order in the text (the caller turns
	 * them into positional ones).
	 */
	private static final String SQL_CUSTOORIGEM = "SELECT ORI.NUNOTA AS NUNOTAORIG, ORI.SEQUENCIA AS SEQUENCIAORIG,\n"
			+ "       CUS.DTATUAL, CUS.CUSSEMICM, CUS.CUSREP, CUS.CUSGER, CUS.CUSMED\n"
			+ "  FROM TGFVAR VRO, TGFCAB CAB, TGFITE ORI, TGFCUS CUS\n"
			+ " WHERE VRO.NUNOTA = :NUNOTA\n"
			+ "   AND VRO.SEQUENCIA = :SEQUENCIA\n"
			+ "   AND CAB.NUNOTA = VRO.NUNOTA\n"
			+ "   AND ORI.NUNOTA = VRO.NUNOTAORIG\n"
			+ "   AND ORI.SEQUENCIA = VRO.SEQUENCIAORIG\n"
			+ "   AND CUS.CODPROD = ORI.CODPROD\n"
			+ "   AND CUS.CODEMP = ORI.CODEMP\n"
			+ "   AND CUS.CODLOCAL = ORI.CODLOCALORIG\n"
			+ "   AND CUS.CONTROLE = ORI.CONTROLE\n"
			+ "   AND CUS.DTATUAL <= NVL(CAB.DTENTSAI, CAB.DTNEG)\n"
			+ " ORDER BY CUS.DTATUAL DESC\n";

	private FuncoesContabilizacaoHelper() {
	}

	/** Binds jdbc as the JDBC session the formula functions of this thread query through. */
	public static void preparaFuncoesFormulaCtbz(JdbcWrapper jdbc) throws Exception {
		FuncoesContabilizacao.bindJdbcWrapper(jdbc);
	}

	public static NativeSql loadTGFCUS(JdbcWrapper jdbc) throws Exception {
		return load(jdbc, SQL_TGFCUS);
	}

	public static NativeSql loadCUSTODEV(JdbcWrapper jdbc) throws Exception {
		return load(jdbc, SQL_CUSTODEV);
	}

	public static NativeSql loadCUSTOORIGEM(JdbcWrapper jdbc) throws Exception {
		return load(jdbc, SQL_CUSTOORIGEM);
	}

	public static NativeSql loadTGFCUSITE(JdbcWrapper jdbc) throws Exception {
		return load(jdbc, SQL_TGFCUSITE);
	}

	private static NativeSql load(JdbcWrapper jdbc, String text) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(text);
		return sql;
	}
}
