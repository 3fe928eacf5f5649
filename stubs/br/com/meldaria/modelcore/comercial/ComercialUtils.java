/*
 * Stand-in for the platform's ComercialUtils: SQL conditions on the status of electronic
 * documents, to be appended (they start with AND) to a note query that has TGFCAB as CAB,
 * TGFTOP as TPO and TGFEMP as GEMP.
 * A note counts as complete when its company does not issue the electronic document
 * (TGFEMP.USANFE / USACTE not 'S'), or its TOP does not issue it (TGFTOP.EMITENFE / EMITECTE not
 * 'S'), or the document is authorized (TGFCAB.STATUSNFE / STATUSCTE = 'A'). Null flags mean 'N'.
 */
package br.com.meldaria.modelcore.comercial;

public class ComercialUtils {

	private ComercialUtils() {
	}

	/** Condition: the note's NF-e is authorized or the note needs no NF-e. */
	public static String getSqlNfeCompleto() {
		return " AND (NVL(GEMP.USANFE, 'N') <> 'S' OR NVL(TPO.EMITENFE, 'N') <> 'S' OR CAB.STATUSNFE = 'A') ";
	}

	/** Condition: the note's CT-e is authorized or the note needs no CT-e. */
	public static String getSqlCteCompleto() {
		return " AND (NVL(GEMP.USACTE, 'N') <> 'S' OR NVL(TPO.EMITECTE, 'N') <> 'S' OR CAB.STATUSCTE = 'A') ";
	}
}
