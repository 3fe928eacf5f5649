/*
 * Turns formula text written with AND, OR, NOT, <> or #, single = and IF(condition, then, else)
 * into BeanShell script, then either evaluates it at once or compiles it into a CompiledFormula
 * inside a caller-supplied Interpreter. It can also load the columns of the current ResultSet row
 * into that interpreter as variables, with real or placeholder values. Translation runs through
 * interpretarFormulaDelphi: it upper-cases the text, rewrites literals, operators and dotted
 * names, then hands IF calls to IFProcessor. Column loading under a namespace keeps per-thread
 * ResultSetValues keyed by namespace, ignore flag and empty mode. Those getters are reused for
 * every later ResultSet with that key until clearCache runs, so they assume the same column order
 * and types.
 */
package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.construtor.expressoes.FuncoesNaoImplementadas;

import bsh.EvalError;
import bsh.Interpreter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import org.apache.commons.io.IOUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utilitário para interpretação de fórmulas de cálculo. As fórmulas são
 * interpretadas pelo BeanShell.
 */

public class FormulaHelper {

	/**
	 * Matches dotted names such as CAB.VLRNOTA whose parts do not start with a digit, so a decimal
	 * like 1.5 is not matched.
	 */
	private static final Regex RGX_VAR_NAMESPACE = Regex.compile(
			"\\b[^0-9]\\w*\\.[^0-9]\\w*\\b", 34);

	/**
	 * Matches a number of two or more digits wrapped in single or double quotes, e.g. '123'; a
	 * single quoted digit such as '5' stays a string.
	 */
	private static final Regex RGX_NUM_ENTRE_ASPAS = Regex.compile(
			"'\\d{2,}'|\"\\d{2,}\"", 34);

	private static final Regex regexAspasSimples = Regex.compile("'", 34);

	/**
	 * Matches the keyword if, optional whitespace and an opening parenthesis. Because \b is
	 * required before it, the "_if" that IFProcessor writes is never matched again.
	 */
	private static final Regex regexIf = Regex.compile("\\bif\\b(\\s*)\\(",
			34);

	/**
	 * AND, .AND. or a whitespace-surrounded & all become &&. The surrounding spaces are part of
	 * the match, so "A & B" becomes "A&&B".
	 */
	private static final Regex regexOPAnd = Regex.compile(
			"\\bAND\\b|\\.AND\\.|\\s&\\s", 34);

	/**
	 * Both <> and # become !=.
	 */
	private static final Regex regexOPDiferente = Regex.compile("<>|#", 34);

	/**
	 * Matches a lone = that is not part of !=, >=, <= or ==. Only group 1 is replaced, so the
	 * neighbouring characters survive. An = at the very start or end of the text has no neighbour
	 * and is not matched.
	 */
	private static final Regex regexOPIgual = Regex.compile("[^!><=](=)[^=]",
			34);

	/**
	 * NOT or a whitespace-surrounded | becomes !, spaces included.
	 */
	private static final Regex regexOPNot = Regex.compile(
			"\\bNOT\\b|\\s\\|\\s", 34);

	private static final Regex regexOPOr = Regex.compile("\\bOR\\b|\\.OR\\.",
			34);

	/**
	 * Per-thread map from an addVars key string to its ResultSetValues. Each thread gets its own
	 * empty HashMap on first access, so threads never share getters.
	 */
	private static final ThreadLocal<Map> cache = new ThreadLocal<Map>() {
		protected Map initialValue() {
			return new HashMap();
		}
	};

	/**
	 * Drops this thread's map; the next cache.get() creates a fresh empty one, so later addVars
	 * calls rebuild their getters from metadata.
	 */
	public static void clearCache() {
		cache.remove();
	}

	/**
	 * Sets one interpreter variable per column of the row the ResultSet currently points at.
	 */
	public static void addVars(Interpreter bsh, ResultSet rset,
			String nameSpace, boolean ignoreNamespace) throws Exception {
		addVars(bsh, rset, nameSpace, ignoreNamespace, false);
	}

	/**
	 * Declares the same variables as addVars but with placeholder values (0, empty string, epoch
	 * dates, null for LOBs). This lets compile resolve every name before any real row is read.
	 */
	public static void addEmptyVars(Interpreter bsh, ResultSet rset,
			String nameSpace, boolean ignoreNamespace) throws Exception {
		addVars(bsh, rset, nameSpace, ignoreNamespace, true);
	}

	/**
	 * With a namespace, reuses cached per-column getters; without one, builds a value map and
	 * delegates to the map overload.
	 */
	private static void addVars(Interpreter bsh, ResultSet rset,
			String nameSpace, boolean ignoreNamespace, boolean emptyVars)
			throws Exception {

		if (nameSpace != null) {
			// Each combination gets its own entry, e.g. namespace "cab", not ignored, empty mode
			// gives "cab:false:empty".
			String key = nameSpace + ":" + ignoreNamespace;
			if (emptyVars) {
				key += ":empty";
			}
			ResultSetValues rv = (ResultSetValues) cache.get().get(key);
			// Metadata is read only on a cache miss. If initialize throws for an unsupported
			// column, nothing is stored for the key.
			if (rv == null) {
				rv = new ResultSetValues();
				// When the namespace is kept, labels become "CAB_" plus the column label as the
				// driver reports it. Unlike the map path, the label itself is not upper-cased.
				rv.initialize(rset, ignoreNamespace ? null : nameSpace
						.toUpperCase());
				cache.get().put(key, rv);
			}

			// Column positions start at 1 and advance in step with fields. This works because
			// initialize adds exactly one getter per column, in column order.
			int col = 0;
			for (Iterator ite = rv.fields.iterator(); ite.hasNext();) {
				ResultSetValues.VarGetter vg = (ResultSetValues.VarGetter) ite
						.next();
				String label = vg.getLabel();
				col++;
				bsh.set(label, vg.getValue(rset, col, emptyVars));
			}

		} else {
			// Here ignoreNamespace has no effect, since the map overload only prefixes when a
			// namespace is given. Columns of types the map builder does not handle are skipped
			// instead of rejected.
			addVars(bsh, buildMapFromResultSet(rset, emptyVars), nameSpace,
					ignoreNamespace);
		}
	}

	/**
	 * Names are upper-cased and, unless ignored, prefixed with NAMESPACE_. So key "vlr" with
	 * namespace "cab" becomes CAB_VLR, the same name a formula gets from CAB.VLR.
	 */
	public static void addVars(Interpreter bsh, Map vars, String nameSpace,
			boolean ignoreNamespace) throws Exception {
		boolean useNamespace = !ignoreNamespace && nameSpace != null;
		if (useNamespace) {
			nameSpace = nameSpace.toUpperCase();
		}
		for (Iterator ite = vars.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			String name = ((String) entry.getKey()).toUpperCase();
			Object value = entry.getValue();

			if (value != null) {
				// Every branch below stores the value under the same name. The casts only decide
				// which Interpreter.set overload Java binds to.
				Class type = Class.forName(value.getClass().getName());

				if (Integer.class.isAssignableFrom(type)) {
					if (useNamespace)
						bsh.set(nameSpace + "_" + name, (Integer) value);
					else
						bsh.set(name, (Integer) value);
				} else if (Double.class.isAssignableFrom(type)) {
					if (useNamespace)
						bsh.set(nameSpace + "_" + name, (Double) value);
					else
						bsh.set(name, (Double) value);
				} else if (String.class.isAssignableFrom(type)) {
					if (useNamespace)
						bsh.set(nameSpace + "_" + name, (String) value);
					else
						bsh.set(name, (String) value);
				} else if (Date.class.isAssignableFrom(type)
						|| java.util.Date.class.isAssignableFrom(type)) {
					if (useNamespace)
						bsh.set(nameSpace + "_" + name, (java.util.Date) value);
					else
						bsh.set(name, (java.util.Date) value);
				} else {

					if (useNamespace)
						bsh.set(nameSpace + "_" + name, value);
					else
						bsh.set(name, value);

				}
			} else {
				// A null value still declares the name, so formulas that reference it do not fail
				// as undefined.
				if (useNamespace)
					bsh.set(nameSpace + "_" + name, null);
				else
					bsh.set(name, null);
			}
		}
	}

	/**
	 * Reads the current row into a map keyed by column label, with values typed by the rules of
	 * the private overload.
	 */
	public static Map buildMapFromResultSet(ResultSet rs) throws Exception {
		return buildMapFromResultSet(rs, false);
	}

	private static Map buildMapFromResultSet(ResultSet rs, boolean emptyVars)
			throws Exception {
		Map linhas = new HashMap();

		ResultSetMetaData metaData = rs.getMetaData();
		int numColumns = metaData.getColumnCount();
		for (int j = 0; j < numColumns; j++) {
			// The Java class comes from the driver's metadata, not from the value, so the choice
			// holds even when the value is null.
			Class type = Class.forName(metaData.getColumnClassName(j + 1));

			// Double and Float columns stay Double. Other numbers pick Integer, Long or Double
			// from scale and precision, e.g. precision 5 scale 0 gives Integer, precision 12 scale
			// 0 gives Long, and scale 2 gives Double.
			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					linhas.put(metaData.getColumnLabel(j + 1),
							emptyVars ? new Double(0) : new Double(rs
									.getDouble(j + 1)));
				} else if (emptyVars) {
					linhas.put(metaData.getColumnLabel(j + 1), Integer.valueOf(0));
				} else {
					int scale = metaData.getScale(j + 1);

					// If metadata reports scale 0 for a BigDecimal column, the value's own scale
					// decides. A value 12.50 (scale 2) is therefore read as Double rather than
					// truncated by getInt.
					if (BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal b = rs.getBigDecimal(j + 1);
						if (b != null && scale == 0) {
							scale = b.scale();
						}
					}

					if (scale == 0) {
						if (metaData.getPrecision(j + 1) <= 9) {
							linhas.put(metaData.getColumnLabel(j + 1),
									new Integer(rs.getInt(j + 1)));
						} else {
							linhas.put(metaData.getColumnLabel(j + 1),
									new Long(rs.getLong(j + 1)));
						}

					} else {
						linhas.put(metaData.getColumnLabel(j + 1), new Double(
								rs.getDouble(j + 1)));
					}

				}
			} else if (Timestamp.class.isAssignableFrom(type)) {
				// Timestamp is tested before the Date branch because it is a subclass of
				// java.util.Date and would otherwise take that branch.
				linhas.put(metaData.getColumnLabel(j + 1),
						emptyVars ? new Timestamp(0) : rs.getTimestamp(j + 1));
			} else if (Date.class.isAssignableFrom(type)
					|| java.util.Date.class.isAssignableFrom(type)) {
				linhas.put(metaData.getColumnLabel(j + 1),
						emptyVars ? new java.util.Date(0) : rs
								.getDate(j + 1));
			} else if (String.class.isAssignableFrom(type)) {
				// SQL NULL strings become "" so string operations in formulas get a non-null
				// value.
				linhas.put(metaData.getColumnLabel(j + 1),
						emptyVars ? "" : (rs.getString(j + 1) == null ? ""
								: rs.getString(j + 1)));
			}
		}
		return linhas;
	}

	/**
	 * Constrói um objeto contendo embutida a expressão fornecida como
	 * argumento. Esta expressão só poderá ser compilada caso todas as
	 * variáveis contidas na fórmula já tenham sido declaradas no contexto do
	 * beanshell do parâmetro bsh.
	 * 
	 * @param bsh
	 *            Instância do beanshell que é utilizado como interpretador de
	 *            fórmulas.
	 * @param formula
	 *            Fórmula a ser avaliada pelo interpretador.
	 * @throws Exception
	 *             Se ocorrerem problemas de sintaxe ou o interpretador não
	 *             reconhecer as variáveis da fórmula.
	 * @return Um objeto que já contém a fórmula a ser avaliada
	 * @see CompiledFormula
	 */

	public static CompiledFormula compile(Interpreter bsh, StringBuffer formula)
			throws Exception {

		// The untranslated text is kept for the error message, because formula is replaced by its
		// translation on the next line.
		String formulaDelphi = formula.toString();

		formula = interpretarFormulaDelphi(formula);

		try {
			// Wraps the translated statements as the body of evaluate() in an anonymous
			// CompiledFormula subclass. The translation already supplies return, or an if/else
			// whose branches return.
			StringBuffer script = new StringBuffer();

			script.append("return new ");
			script.append(CompiledFormula.class.getName());
			script.append("(){\n");
			script.append("   public Object evaluate(){\n");
			script.append(formula).append(";\n}\n}");

			// Evaluating the script yields the CompiledFormula instance; the variable names in its
			// body are resolved against this interpreter.
			return (CompiledFormula) bsh.eval(script.toString());
		} catch (EvalError e) {
			StringBuffer msgBuf = new StringBuffer("");
			msgBuf.append("A f\u00f3rmula -> " + formulaDelphi
					+ " <- n\u00e3o pode ser avaliada.\n");
			msgBuf
					.append("Verifique se as vari\u00e1veis est\u00e3o nomeadas corretamente e as\n");
			msgBuf.append("fun\u00e7\u00f5es est\u00e3o sendo usadas de forma correta.\n");
			msgBuf.append("Mensagem do avaliador de f\u00f3rmulas:\n\n");
			msgBuf.append(e.fillInStackTrace());

			// Only the EvalError's text goes into the new exception; it is not chained as the
			// cause.
			throw new Exception(msgBuf.toString());
		}

	}

	/**
	 * Esta rotina injeta um conjunto de funções utilizadas pelo beanshell
	 * 
	 * @param bsh
	 *            Interpretador de fórmulas
	 * @throws Exception
	 */
	public static void injectFunctions(Interpreter bsh) throws Exception {
		// The import lets each wrapper below call FuncoesContabilizacao by its simple name.
		bsh.eval("import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;");

		// Each wrapper is a loosely typed BeanShell method with an upper-case name, since formulas
		// are upper-cased before they reach the interpreter.
		StringBuffer functions = new StringBuffer();

		functions.append("public double VALORIMPOSTOCAB(intCodImp, intNunota, campo){");
		functions.append(" return FuncoesContabilizacao.valorImpostoCab(intCodImp, intNunota, campo);");
		functions.append("}");

		functions.append("public double VALORIMPOSTOFIN(intCodImp, intNufin, campo){");
		functions.append(" return FuncoesContabilizacao.valorImpostoFin(intCodImp, intNufin, campo);");
		functions.append("}");

		functions.append("public String PDES(sCol, sTable, sWhere){");
		functions.append(" return FuncoesContabilizacao.pdes(sCol, sTable, sWhere);");
		functions.append("}");

		functions.append("public String STR(objeto){");
		functions.append(" return FuncoesContabilizacao.str(objeto);");
		functions.append("}");

		functions.append("public double VAL(objeto){");
		functions.append(" return FuncoesContabilizacao.val(objeto);");
		functions.append("}");

		functions.append("public double IMPOSTONOTA(intCodImp, intNunota){");
		functions.append(" return FuncoesContabilizacao.impostoNota(intCodImp, intNunota);");
		functions.append("}");

		functions.append("public double ROUND(rawValue, intScale){");
		functions.append(" return FuncoesContabilizacao.round(rawValue, intScale);");
		functions.append("}");

		functions.append("public double GETVLRCOFINSITEM(nunota, sequencia){");
		functions.append(" return FuncoesContabilizacao.getVlrCofinsItem(nunota, sequencia);");
		functions.append("}");

		functions.append("public double GETVLRCSLLITEM(nunota, sequencia){");
		functions.append(" return FuncoesContabilizacao.getVlrCSLLItem(nunota, sequencia);");
		functions.append("}");

		functions.append("public double GETVLRPISITEM(nunota, sequencia){");
		functions.append(" return FuncoesContabilizacao.getVlrPisItem(nunota, sequencia);");
		functions.append("}");

		functions.append("public double GETVLRCOFINSNOTA(nunota){");
		functions.append(" return FuncoesContabilizacao.getVlrCofinsNota(nunota);");
		functions.append("}");

		functions.append("public double GETVLRCSLLNOTA(nunota){");
		functions.append(" return FuncoesContabilizacao.getVlrCSLLNota(nunota);");
		functions.append("}");

		functions.append("public double GETVLRPISNOTA(nunota){");
		functions.append(" return FuncoesContabilizacao.getVlrPisNota(nunota);");
		functions.append("}");

		// __xqueries__ must already be set in the interpreter. The query name is upper-cased
		// before lookup; the two CONSULTA forms differ only in argument count.
		functions.append("public String CONSULTA(nomeConsulta, nomeCol){");
		functions.append(" return FuncoesContabilizacao.getColunaConsulta(__xqueries__.get(nomeConsulta.toUpperCase()), nomeCol);");
		functions.append("}");

		functions.append("public String CONSULTA(nomeConsulta, nomeCol,chaveAux){");
		functions.append(" return FuncoesContabilizacao.getColunaConsultaComChaveAux(__xqueries__.get(nomeConsulta.toUpperCase()), nomeCol,chaveAux);");
		functions.append("}");
		// All wrappers are defined in one evaluation, so a syntax error in any of them stops every
		// one from being defined.
		bsh.eval(functions.toString());
	}

	/**
	 * Builds an interpreter with the injected functions, then prints what a separate
	 * AvaliadorFormula returns for a sample call. That interpreter is never passed to the
	 * evaluator.
	 */
	public static void main(String[] args) throws Exception {
		try {
			Interpreter bsh = new Interpreter();
			bsh.set("__snkUseFormulaCompatibility", true);
			injectFunctions(bsh);

			AvaliadorFormula af = new AvaliadorFormula();
			af.registryStaticFunctions(FuncoesNaoImplementadas.class);

			System.out.println(af.avalia("acumuladoCTA(10)"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces every occurrence of search except one directly preceded by > or <. With search "="
	 * and replace "==", "A>=1 AND B=2" becomes "A>=1 AND B==2". A null replace deletes the
	 * matches.
	 */
	public static void replaceEquals(String search, String replace,
			StringBuffer buf) {

		int startIndex = 0;

		if (replace == null)
			replace = "";

		while ((startIndex = buf.indexOf(search, startIndex)) > -1) {

			String antesIgual = "";

			if (startIndex > 0) {
				antesIgual = buf.toString().substring(startIndex - 1, startIndex);
			}

			// The scan resumes after the inserted text, so a replacement that contains the search
			// string, like "==" for "=", is not scanned again.
			if (!antesIgual.equals(">") && !antesIgual.equals("<")) {
				buf.replace(startIndex, startIndex + search.length(), replace);
				startIndex = startIndex + replace.length();
			} else {
				startIndex = startIndex + search.length();
			}
		}

	}

	/**
	 * Defines the translated formula as the BeanShell method __frmScript, replacing any earlier
	 * definition in this interpreter, then calls it once.
	 */
	public static Object resultadoFormula(Interpreter bsh, StringBuffer formula)
			throws Exception {

		formula = interpretarFormulaDelphi(formula);

		Object result = null;

		try {
			StringBuffer script = new StringBuffer();

			script.append("Object __frmScript(){\n ").append(formula).append(
					";\n}");

			bsh.eval(script.toString());

			result = bsh.eval("return "
					+ "__frmScript();");

			// A null result is rejected, so callers always receive a value or an exception. The
			// message here shows the translated text, not the original.
			if (result == null) {
				throw new Exception("A f\u00f3rmula -> " + formula.toString()
						+ " <- trouxe resultado nulo.");
			} else {

				return result;
			}
		} catch (EvalError e) {
			StringBuffer msgBuf = new StringBuffer("");
			msgBuf.append("A f\u00f3rmula -> " + formula.toString()
					+ " <- n\u00e3o pode ser avaliada.\n");
			msgBuf
					.append("Verifique se as vari\u00e1veis est\u00e3o nomeadas corretamente e as\n");
			msgBuf.append("fun\u00e7\u00f5es est\u00e3o sendo usadas de forma correta.\n");
			msgBuf.append("Mensagem do avaliador de f\u00f3rmulas:\n\n");
			msgBuf.append(e.fillInStackTrace());

			throw new Exception(msgBuf.toString());
		}

	}

	/**
	 * Strips the quotes from quoted numbers, e.g. X = '100' becomes X = 100. The matcher is reset
	 * after each edit because the buffer shrank, and the loop ends once no quoted number remains.
	 */
	private static void converteNumerosEntreAspasEmLiteraisNumericos(
			StringBuffer input) throws Exception {
		RegexMatcher m = RGX_NUM_ENTRE_ASPAS.matcher(input);

		while (m.find()) {

			String valorEntreAspas = m.group();

			input.replace(m.start(), m.end(), valorEntreAspas.replaceAll("\\D",
					""));

			m.reset();
		}

	}

	/**
	 * Returns the index of the first comma at parenthesis depth 0 from start. In "A>1, B, C" from
	 * 0 that is 3. With no such comma it returns the last index, which drops the IF's closing
	 * parenthesis that ends the text.
	 */
	private static int getFimBlocoIF(String s, int start) {
		int contaParenteses = 0;

		char c;

		for (int i = start; i < s.length(); i++)
			if ((c = s.charAt(i)) == '(')
				++contaParenteses;
			else if (c == ')')
				--contaParenteses;
			else if (c == ',' && contaParenteses == 0)
				return i;

		return s.length() - 1;
	}

	private static StringBuffer interpretarFormulaDelphi(StringBuffer formula)
			throws Exception {

		// Upper-casing happens first so keywords and variable names match however they were typed.
		// Double-quoted string contents are upper-cased too.
		formula = new StringBuffer(formula.toString().toUpperCase());

		converteNumerosEntreAspasEmLiteraisNumericos(formula);

		// Double-quoted strings are swapped for tokens so the rewrites below cannot alter their
		// contents; rollbackTokens restores them at the end.
		Map stringLiterais = StringUtils.removeQuotes(formula, '"');

		trocaOperadores(formula);

		processaVariaveisComNamespace(formula);

		String formulaAsString = formula.toString();

		// IFProcessor depends on matching parentheses, so unbalanced text is rejected before it
		// runs.
		if (!StringUtils.isDelimitersBalanced(formulaAsString, '(', ')')) {
			throw new Exception(formulaAsString
					+ "\n F\u00f3rmula com parenteses desbalanceados.");
		}

		IFProcessor ifProc = new IFProcessor();
		formula = new StringBuffer(ifProc.run(formula.toString()));

		// Turns the [attrib] marker that IFProcessor.run writes for block assignments into a plain
		// =.
		StringUtils.replaceString("[attrib]", "=", formula, true);
		StringUtils.rollbackTokens(formula, stringLiterais, "S");

		return formula;

	}

	/**
	 * Turns each dotted name into its underscored form, e.g. CAB.VLRNOTA into CAB_VLRNOTA. The
	 * loop ends because the result no longer contains a dot.
	 */
	private static void processaVariaveisComNamespace(StringBuffer formula) {

		RegexMatcher m = RGX_VAR_NAMESPACE.matcher(formula);

		while (m.find()) {

			String text = m.group();
			text = text.replaceAll("\\.", "_");
			formula.replace(m.start(), m.end(), text);
			m.reset();
		}
	}

	/**
	 * Rescans from the start after each replacement because the buffer length changed. This ends
	 * only because none of the replacement strings matches its own pattern again.
	 */
	private static void replaceWithRegex(StringBuffer buf, RegexMatcher m,
			String replaceWith) {
		while (m.find()) {
			buf.replace(m.start(), m.end(), replaceWith);
			m.reset();
		}

	}

	/**
	 * Same loop, but only the given group is replaced, keeping the characters the pattern needed
	 * around it.
	 */
	private static void replaceWithRegex(StringBuffer buf, RegexMatcher m,
			String replaceWith, int group) {
		while (m.find()) {

			buf.replace(m.start(group), m.end(group), replaceWith);
			m.reset();
		}

	}

	/**
	 * <> is rewritten first, and the = in the resulting != follows !, so the final == rewrite
	 * leaves it alone, as it does >= and <=.
	 */
	private static void trocaOperadores(StringBuffer input) throws Exception {

		replaceWithRegex(input, regexOPDiferente.matcher(input), "!=");
		replaceWithRegex(input, regexOPAnd.matcher(input), "&&");
		replaceWithRegex(input, regexOPOr.matcher(input), "||");
		replaceWithRegex(input, regexOPNot.matcher(input), "!");
		replaceWithRegex(input, regexOPIgual.matcher(input), "==", 1);

	}

	/**
	 * Holds the blocks lifted out of one formula. blkCount gives each block a unique __blk_N name
	 * across all recursion levels, and blocos sorts them as strings, so __blk_10 comes before
	 * __blk_2.
	 */
	private static class IFProcessor {
		int blkCount;
		private Map blocos = new TreeMap();

		public IFProcessor() {
			this.blkCount = 0;
		}

		/**
		 * Each block is emitted as "__blk_N [attrib] new IFBlock(){ Object evl(){ body } };" ahead
		 * of the main text. "1 + IF(A>1, 2, 3)" becomes block __blk_0 plus "return 1 +
		 * __blk_0.evl()".
		 */
		public String run(String input) {
			input = processaIf(input);
			StringBuffer buf = new StringBuffer();

			for (Iterator ite = this.blocos.entrySet().iterator(); ite
					.hasNext();) {

				Map.Entry entry = (Map.Entry) ite.next();

				buf.append(entry.getKey() + " [attrib] new "
						+ IFBlock.class.getName() + "(){\n Object evl(){\n");

				buf.append(entry.getValue());

				buf.append("\n}\n" + "};\n");

			}

			// A top-level IF already returns in both branches, so only other expressions need a
			// leading return.
			if (this.isAComplexExpression(input)) {

				buf.append("\n return ");
			}
			buf.append(input);
			// Restores the "_if" placeholder to the real keyword only after all IF scanning is
			// finished.
			StringUtils.replaceString("_if", "if", buf, true);
			return buf.toString();
		}

		/**
		 * True for anything that is not an inlined if statement, i.e. text that must be prefixed
		 * with return to act as a statement.
		 */
		private boolean isAComplexExpression(String s) {
			return !s.startsWith("_if(");
		}

		/**
		 * For each IF it finds the matching parenthesis, splits the arguments at top-level commas
		 * into condition, then-part and else-part, and recurses into each part before filling the
		 * template.
		 */
		private String processaIf(String input) {
			StringBuffer buf = new StringBuffer();

			buf.append(input);

			RegexMatcher m = regexIf.matcher(buf);

			int localCount = 0;

			while (m.find()) {

				int start = m.start();
				String group = m.group();

				// The parenthesis may follow whitespace, so its offset inside the match is needed
				// to find where the argument list opens.
				int parentesesStart = group.indexOf('(');

				int endBlock = StringUtils.getDelimiterClosingPosition(buf, '(',
						')', start + parentesesStart);

				String expression = buf.substring(m.end(), endBlock + 1);

				// In "A>1, IF(B, 1, 2), 3)" the first cut is at 3. The commas inside the nested IF
				// are skipped because depth is 1 there.
				int fimBlocoLogico = getFimBlocoIF(expression, 0);
				int fimBlocoCondicaoA = getFimBlocoIF(expression,
						fimBlocoLogico + 1);
				int fimBlocoCondicaoB = getFimBlocoIF(expression,
						fimBlocoCondicaoA + 1);

				String expLogico = processaIf(expression.substring(0,
						fimBlocoLogico).trim());

				String expA = processaIf(expression.substring(
						fimBlocoLogico + 1, fimBlocoCondicaoA).trim());

				String expB = processaIf(expression.substring(
						fimBlocoCondicaoA + 1, fimBlocoCondicaoB).trim());

				// A part that is itself a whole IF comes back inlined as "_if(" and already
				// returns; any other part is made into a return statement.
				if (isAComplexExpression(expA)) {
					expA = "return " + expA + ";";
				}

				if (isAComplexExpression(expB)) {
					expB = "return " + expB + ";";
				}

				StringBuffer template = new StringBuffer(
						"_if( $exp_logica ){\n $expA \n}else{\n $expB \n}\n");

				StringUtils.replaceString("$exp_logica", expLogico, template,
						true);
				StringUtils.replaceString("$expA", expA, template, true);
				StringUtils.replaceString("$expB", expB, template, true);

				// An IF spanning the whole input stays inline; nested ones become named blocks
				if (localCount == 0 && start == 0
						&& endBlock + 1 == input.length()) {

					// Inlined text starts with "_if(", which is how run and the callers above tell
					// that it needs no return.
					buf.replace(start, endBlock + 1, template.toString());
				} else {

					// Any other IF, embedded in a larger expression or not the first in the text,
					// becomes a call to a named block whose body is the template.
					String blkKey = "__blk_" + this.blkCount;

					this.blocos.put(blkKey, template.toString());

					buf.replace(start, endBlock + 1, blkKey + ".evl()");
					this.blkCount++;
				}

				// After the edit the matcher rescans from the start; the inserted "_if" and
				// "__blk_N.evl()" do not match regexIf, so each IF is handled once.
				m.reset();
				localCount++;
			}

			return buf.toString();

		}

	}

	/**
	 * Holds one getter per column, built once from metadata and reused for later rows with the
	 * same cache key, reading by column position.
	 */
	private static class ResultSetValues {

		Collection fields = new ArrayList();

		ResultSetValues() {
		}

		/**
		 * Applies the same type rules as buildMapFromResultSet, but reads scale and precision
		 * once. It also handles CLOB and BLOB columns, and any other type throws, naming the
		 * column.
		 */
		void initialize(ResultSet rs, String nameSpace) throws Exception {

			ResultSetMetaData metaData = rs.getMetaData();
			int numColumns = metaData.getColumnCount();
			for (int j = 0; j < numColumns; j++) {
				Class type = Class
						.forName(metaData.getColumnClassName(j + 1));

				final String colLabel = ((nameSpace == null ? ""
						: nameSpace + "_") + metaData
						.getColumnLabel(j + 1));

				if (Number.class.isAssignableFrom(type)) {
					if (type.equals(Double.class) || type.equals(Float.class)) {

						fields.add(new VarGetter() {

							public String getLabel() {
								return colLabel;
							}

							public Object getValue(ResultSet rs, int col,
									boolean emptyValue) throws Exception {
								if (emptyValue) {
									return new Double(0);
								}
								return new Double(rs.getDouble(col));
							}
						});

					} else {

						final boolean isBigDecimal = BigDecimal.class
								.isAssignableFrom(type);

						final int scale = metaData.getScale(j + 1);

						final boolean intPrecision = metaData
								.getPrecision(j + 1) <= 9;

						fields.add(new VarGetter() {
							public String getLabel() {
								return colLabel;
							}

							public Object getValue(ResultSet rs, int col,
									boolean emptyValue) throws Exception {

								if (emptyValue) {
									return Integer.valueOf(0);
								}

								// A local copy is used so one row's BigDecimal scale does not
								// carry over to the next row.
								int thisScale = scale;

								if (isBigDecimal) {
									BigDecimal b = rs.getBigDecimal(col);
									if (b != null && thisScale == 0) {
										thisScale = b.scale();
									}
								}
								if (thisScale == 0) {
									if (intPrecision) {
										return new Integer(rs.getInt(col));
									} else {
										return new Long(rs.getLong(col));
									}

								} else {
									return new Double(rs.getDouble(col));
								}
							}

						});

					}
				} else if (Timestamp.class.isAssignableFrom(type)) {

					// As in the map builder, Timestamp is tested before Date because it is a
					// subclass of java.util.Date.
					fields.add(new VarGetter() {
						public String getLabel() {
							return colLabel;
						}

						public Object getValue(ResultSet rs, int col,
								boolean emptyValue) throws Exception {

							if (emptyValue) {
								return new Timestamp(0);
							}

							return rs.getTimestamp(col);
						}

					});

				} else if (Date.class.isAssignableFrom(type)
						|| java.util.Date.class.isAssignableFrom(type)) {

					fields.add(new VarGetter() {

						public String getLabel() {
							return colLabel;
						}

						public Object getValue(ResultSet rs, int col,
								boolean emptyValue) throws Exception {
							if (emptyValue) {
								return new java.util.Date(0);
							}

							return rs.getDate(col);
						}

					});

				} else if (String.class.isAssignableFrom(type)) {

					fields.add(new VarGetter() {

						public String getLabel() {
							return colLabel;
						}

						public Object getValue(ResultSet rs, int col,
								boolean emptyValue) throws Exception {
							if (emptyValue) {
								return "";
							}
							return rs.getString(col) == null ? "" : rs
									.getString(col);
						}

					});

				} else if (Clob.class.isAssignableFrom(type)) {

					// Reads the whole character stream into a String sized by the CLOB length. An
					// empty-mode call or a NULL CLOB gives null.
					fields.add(new VarGetter() {

						public String getLabel() {
							return colLabel;
						}

						public Object getValue(ResultSet rs, int col,
								boolean emptyValue) throws Exception {

							char[] result = null;

							if (emptyValue) {
								return result;
							}

							Clob clob = rs.getClob(col);
							if (clob != null) {
								Reader reader = clob
										.getCharacterStream();

								result = new char[(int) clob.length()];
								IOUtils.readFully(reader, result);
								reader.close();
							}

							return result == null ? null : new String(result);

						}

					});

				} else if (Blob.class.isAssignableFrom(type)) {
					// BLOB columns always yield null, so the variable exists but carries no
					// content.
					fields.add(new VarGetter() {

						public String getLabel() {
							return colLabel;
						}

						public Object getValue(ResultSet rs, int col,
								boolean emptyValue) throws Exception {

							return null;

						}

					});
				} else {

					throw new IllegalStateException(
							String
									.format(
											"Coluna \"%s\" com tipo n\u00e3o suportado pelo avaliador. Tipo:\"%s\". ",
											colLabel, type.getName()));

				}
			}
		}

		/**
		 * getLabel gives the interpreter variable name; getValue reads column col of the current
		 * row, or returns the placeholder when emptyValue is true.
		 */
		private static interface VarGetter {

			Object getValue(ResultSet rs, int col, boolean emptyValue)
					throws Exception;

			String getLabel();
		}
	}

}
