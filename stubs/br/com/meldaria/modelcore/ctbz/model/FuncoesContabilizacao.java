/*
 * Stand-in for the platform's FuncoesContabilizacao: the functions that accounting formulas call
 * (through the BeanShell wrappers of FormulaHelper.injectFunctions) and a per-session data store.
 *
 * Session: the accounting run of the current thread. getSessionData/cleanSessionData work on a
 * map of that thread; cleanSessionData (end of every run) also forgets the JDBC session bound by
 * FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz. Tax lookups are cached per run in the
 * session data ("IMN" for notes, "IMF" for titles) and the cache hits are counted in "cache.hit".
 *
 * Database: the functions use the JDBC session bound for the thread by the run.
 * Tables and columns read (names chosen for this stand-in):
 *   TGFDIN  taxes of note items: NUNOTA, SEQUENCIA, CODIMP, BASE, ALIQUOTA, VALOR (amounts)
 *   TGFIMF  taxes of financial titles: NUFIN, CODIMP, BASE, ALIQUOTA, VALOR
 *   Tax codes (CODIMP) of the named functions: PIS = 6, COFINS = 7, CSLL = 8.
 *   A tax "campo" is a column of those tables; it is summed over the rows (items), except
 *   ALIQUOTA, whose highest value is returned. No rows give 0.
 *   pdes reads whatever table and columns the formula names.
 */
package br.com.meldaria.modelcore.ctbz.model;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FuncoesContabilizacao {

	static final int CODIMP_PIS = 6;
	static final int CODIMP_COFINS = 7;
	static final int CODIMP_CSLL = 8;

	private static final String CACHE_NOTA = "IMN";
	private static final String CACHE_FIN = "IMF";
	private static final String CACHE_HIT = "cache.hit";

	private static final ThreadLocal<Map<String, Object>> sessionData = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	/** JDBC session of the current accounting run (bound by FuncoesContabilizacaoHelper). */
	private static final ThreadLocal<JdbcWrapper> jdbcDaSessao = new ThreadLocal<JdbcWrapper>();

	private FuncoesContabilizacao() {
	}

	static void bindJdbcWrapper(JdbcWrapper jdbc) {
		if (jdbc == null) {
			jdbcDaSessao.remove();
		} else {
			jdbcDaSessao.set(jdbc);
		}
	}

	// ------------------------------------------------------------------ session data

	/**
	 * Value stored under key in this session; with create, an absent key gets a new empty map
	 * (the container used by the caches), otherwise null is returned for it.
	 */
	public static Object getSessionData(String key, boolean create) {
		Map<String, Object> data = sessionData.get();
		Object value = data.get(key);
		if (value == null && create) {
			value = new HashMap<Object, Object>();
			data.put(key, value);
		}
		return value;
	}

	/** Forgets everything stored in this session, including the bound JDBC session. */
	public static void cleanSessionData() {
		sessionData.remove();
		jdbcDaSessao.remove();
	}

	// ------------------------------------------------------------------ taxes

	/** Column campo of tax codImp of note nunota (all its items). */
	public static double valorImpostoCab(Object codImp, Object nunota, Object campo) throws Exception {
		return impostoCacheado(CACHE_NOTA, "TGFDIN", "NUNOTA", nunota, null, codImp, campo);
	}

	/** Column campo of tax codImp of financial title nufin. */
	public static double valorImpostoFin(Object codImp, Object nufin, Object campo) throws Exception {
		return impostoCacheado(CACHE_FIN, "TGFIMF", "NUFIN", nufin, null, codImp, campo);
	}

	/** Amount (VALOR) of tax codImp of note nunota. */
	public static double impostoNota(Object codImp, Object nunota) throws Exception {
		return valorImpostoCab(codImp, nunota, "VALOR");
	}

	public static double getVlrPisItem(Object nunota, Object sequencia) throws Exception {
		return impostoItem(CODIMP_PIS, nunota, sequencia);
	}

	public static double getVlrCofinsItem(Object nunota, Object sequencia) throws Exception {
		return impostoItem(CODIMP_COFINS, nunota, sequencia);
	}

	public static double getVlrCSLLItem(Object nunota, Object sequencia) throws Exception {
		return impostoItem(CODIMP_CSLL, nunota, sequencia);
	}

	public static double getVlrPisNota(Object nunota) throws Exception {
		return impostoNota(Integer.valueOf(CODIMP_PIS), nunota);
	}

	public static double getVlrCofinsNota(Object nunota) throws Exception {
		return impostoNota(Integer.valueOf(CODIMP_COFINS), nunota);
	}

	public static double getVlrCSLLNota(Object nunota) throws Exception {
		return impostoNota(Integer.valueOf(CODIMP_CSLL), nunota);
	}

	private static double impostoItem(int codImp, Object nunota, Object sequencia) throws Exception {
		if (numero(sequencia) == null) {
			return 0;
		}
		return impostoCacheado(CACHE_NOTA, "TGFDIN", "NUNOTA", nunota, sequencia, Integer.valueOf(codImp), "VALOR");
	}

	/**
	 * Tax value of one document (and item, when sequencia is given), looked up once per run: the
	 * result is kept in the session map named cache and repeated lookups count as cache hits.
	 */
	private static double impostoCacheado(String cache, String tabela, String colunaChave, Object chave, Object sequencia,
			Object codImp, Object campo) throws Exception {
		BigDecimal numChave = numero(chave);
		BigDecimal numImposto = numero(codImp);
		if (numChave == null || numImposto == null) {
			return 0;
		}
		String coluna = campo == null ? "VALOR" : str(campo).trim().toUpperCase();
		if (!coluna.matches("[A-Z_][A-Z0-9_]*")) {
			throw new IllegalArgumentException("Campo de imposto inv\u00e1lido: " + campo);
		}
		BigDecimal numSequencia = numero(sequencia);

		Map valores = (Map) getSessionData(cache, true);
		String key = numImposto.toPlainString() + "|" + numChave.toPlainString() + "|"
				+ (numSequencia == null ? "" : numSequencia.toPlainString()) + "|" + coluna;
		Double valor = (Double) valores.get(key);
		if (valor != null) {
			Map<String, Object> data = sessionData.get();
			Integer hits = (Integer) data.get(CACHE_HIT);
			data.put(CACHE_HIT, Integer.valueOf(hits == null ? 1 : hits.intValue() + 1));
			return valor.doubleValue();
		}

		String agregado = "ALIQUOTA".equals(coluna) ? "MAX" : "SUM";
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(agregado).append('(').append(coluna).append(") FROM ").append(tabela);
		sql.append(" WHERE ").append(colunaChave).append(" = ? AND CODIMP = ?");
		Object[] params;
		if (numSequencia == null) {
			params = new Object[] { numChave, numImposto };
		} else {
			sql.append(" AND SEQUENCIA = ?");
			params = new Object[] { numChave, numImposto, numSequencia };
		}
		Object resultado = primeiroValor(sql.toString(), params);
		double d = resultado instanceof Number ? ((Number) resultado).doubleValue() : 0;
		valores.put(key, Double.valueOf(d));
		return d;
	}

	// ------------------------------------------------------------------ conversions

	/** Number of any formula value: numbers as they are, text parsed ("1.234,56" or "1234.56"), anything else 0. */
	public static double val(Object objeto) {
		if (objeto instanceof Number) {
			return ((Number) objeto).doubleValue();
		}
		if (objeto instanceof char[]) {
			objeto = new String((char[]) objeto);
		}
		if (!(objeto instanceof String) && !(objeto instanceof Character)) {
			return 0;
		}
		String texto = objeto.toString().trim();
		if (texto.length() == 0) {
			return 0;
		}
		if (texto.indexOf(',') >= 0) {
			texto = texto.replace(".", "").replace(',', '.');
		}
		try {
			return Double.parseDouble(texto);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** rawValue rounded half up to intScale decimals. */
	public static double round(Object rawValue, Object intScale) {
		double valor = val(rawValue);
		if (Double.isNaN(valor) || Double.isInfinite(valor)) {
			return valor;
		}
		int escala = (int) val(intScale);
		return BigDecimal.valueOf(valor).setScale(escala, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Text of any formula value: null as "", numbers without trailing zeros ("10", "10.5"), dates
	 * as dd/MM/yyyy (with HH:mm:ss when they carry a time), text as it is.
	 */
	public static String str(Object objeto) throws Exception {
		if (objeto == null) {
			return "";
		}
		if (objeto instanceof String) {
			return (String) objeto;
		}
		if (objeto instanceof BigDecimal) {
			return semZerosFinais((BigDecimal) objeto);
		}
		if (objeto instanceof Double || objeto instanceof Float) {
			double d = ((Number) objeto).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			return semZerosFinais(BigDecimal.valueOf(d));
		}
		if (objeto instanceof java.util.Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((java.util.Date) objeto);
			boolean semHora = cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
					&& cal.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(semHora ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss").format((java.util.Date) objeto);
		}
		if (objeto instanceof char[]) {
			return new String((char[]) objeto);
		}
		if (objeto instanceof Clob) {
			StringBuilder texto = new StringBuilder();
			Reader reader = ((Clob) objeto).getCharacterStream();
			try {
				char[] buf = new char[4096];
				int n;
				while ((n = reader.read(buf)) > 0) {
					texto.append(buf, 0, n);
				}
			} finally {
				reader.close();
			}
			return texto.toString();
		}
		return objeto.toString();
	}

	private static String semZerosFinais(BigDecimal valor) {
		if (valor.signum() == 0) {
			return "0";
		}
		return valor.stripTrailingZeros().toPlainString();
	}

	/** BigDecimal of a numeric formula value (number or numeric text); null when there is none. */
	private static BigDecimal numero(Object objeto) {
		if (objeto == null) {
			return null;
		}
		if (objeto instanceof BigDecimal) {
			return (BigDecimal) objeto;
		}
		if (objeto instanceof Number) {
			return new BigDecimal(objeto.toString());
		}
		String texto = objeto.toString().trim();
		if (texto.length() == 0) {
			return null;
		}
		return BigDecimal.valueOf(val(texto));
	}

	// ------------------------------------------------------------------ queries

	/** First column of the first row of SELECT sCol FROM sTable WHERE sWhere, as text; "" when none. */
	public static String pdes(Object sCol, Object sTable, Object sWhere) throws Exception {
		String coluna = str(sCol).trim();
		String tabela = str(sTable).trim();
		if (coluna.length() == 0 || tabela.length() == 0) {
			return "";
		}
		String condicao = str(sWhere).trim();
		String sql = "SELECT " + coluna + " FROM " + tabela + (condicao.length() == 0 ? "" : " WHERE " + condicao);
		return str(primeiroValor(sql, new Object[0]));
	}

	/** Column nomeCol of the single-row result of an auxiliary query, as text; "" when absent. */
	public static String getColunaConsulta(Map valores, String nomeCol) throws Exception {
		if (valores == null || nomeCol == null) {
			return "";
		}
		return str(valores.get(nomeCol.trim().toUpperCase()));
	}

	/**
	 * Column nomeCol of the row of an auxiliary query whose key column equals chaveAux, as text;
	 * "" when there is no such row. Keys are compared as text, and numerically when both are numbers.
	 */
	public static String getColunaConsultaComChaveAux(Map valoresPorChave, String nomeCol, Object chaveAux) throws Exception {
		if (valoresPorChave == null || chaveAux == null) {
			return "";
		}
		Object linha = valoresPorChave.get(chaveAux.toString());
		if (linha == null) {
			linha = valoresPorChave.get(str(chaveAux));
		}
		if (linha == null) {
			BigDecimal chaveNumerica = numeroOuNulo(chaveAux);
			if (chaveNumerica != null) {
				for (Iterator ite = valoresPorChave.entrySet().iterator(); ite.hasNext() && linha == null;) {
					Map.Entry entry = (Map.Entry) ite.next();
					BigDecimal chave = numeroOuNulo(entry.getKey());
					if (chave != null && chave.compareTo(chaveNumerica) == 0) {
						linha = entry.getValue();
					}
				}
			}
		}
		return linha instanceof Map ? getColunaConsulta((Map) linha, nomeCol) : "";
	}

	private static BigDecimal numeroOuNulo(Object objeto) {
		if (objeto instanceof Number) {
			return numero(objeto);
		}
		try {
			return new BigDecimal(objeto.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Runs a query on the run's JDBC session (bound by preparaFuncoesFormulaCtbz) and returns its first value. */
	private static Object primeiroValor(String sql, Object[] params) throws Exception {
		JdbcWrapper jdbc = jdbcDaSessao.get();
		if (jdbc == null) {
			throw new IllegalStateException("Fun\u00e7\u00f5es de f\u00f3rmula sem sess\u00e3o JDBC (preparaFuncoesFormulaCtbz).");
		}
		return primeiroValor(jdbc.getConnection(), sql, params);
	}

	private static Object primeiroValor(Connection conn, String sql, Object[] params) throws Exception {
		PreparedStatement pstm = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				pstm.setObject(i + 1, params[i]);
			}
			ResultSet rs = pstm.executeQuery();
			try {
				return rs.next() ? rs.getObject(1) : null;
			} finally {
				rs.close();
			}
		} finally {
			pstm.close();
		}
	}
}
