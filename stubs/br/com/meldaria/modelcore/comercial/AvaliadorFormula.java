/*
 * Stand-in for the platform's AvaliadorFormula: a formula evaluator on BeanShell. The public
 * static methods of a registered class become formula functions (under their own name and in
 * upper case, since formulas are often written in upper case); avalia evaluates one formula
 * expression, e.g. "ROUND(2.345, 2)", and returns its value.
 */
package br.com.meldaria.modelcore.comercial;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class AvaliadorFormula {

	private final Interpreter bsh = new Interpreter();

	/** name/arity pairs already defined, so overloads of the same arity share one wrapper. */
	private final Set<String> definidas = new HashSet<String>();

	public AvaliadorFormula() {
	}

	public void registryStaticFunctions(Class<?> funcoes) throws Exception {
		String classe = funcoes.getCanonicalName();
		StringBuilder script = new StringBuilder();
		for (Method m : funcoes.getMethods()) {
			if (!Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			int aridade = m.getParameterTypes().length;
			boolean semRetorno = m.getReturnType() == Void.TYPE;
			addWrapper(script, m.getName(), classe, m.getName(), aridade, semRetorno);
			addWrapper(script, m.getName().toUpperCase(), classe, m.getName(), aridade, semRetorno);
		}
		try {
			bsh.eval(script.toString());
		} catch (EvalError e) {
			throw new Exception("N\u00e3o foi poss\u00edvel registrar as fun\u00e7\u00f5es de " + classe + ": " + e.getMessage(), e);
		}
	}

	private void addWrapper(StringBuilder script, String nome, String classe, String metodo, int aridade, boolean semRetorno) {
		if (!definidas.add(nome + "/" + aridade)) {
			return;
		}
		StringBuilder args = new StringBuilder();
		for (int i = 0; i < aridade; i++) {
			args.append(i > 0 ? ", " : "").append("__a").append(i);
		}
		script.append(nome).append('(').append(args).append("){ ");
		script.append(semRetorno ? "" : "return ").append(classe).append('.').append(metodo);
		script.append('(').append(args).append("); }\n");
	}

	public Object avalia(String formula) throws Exception {
		if (formula == null || formula.trim().length() == 0) {
			throw new Exception("F\u00f3rmula vazia.");
		}
		String texto = formula.trim();
		try {
			return bsh.eval(texto.endsWith(";") ? texto : texto + ";");
		} catch (TargetError e) {
			Throwable causa = e.getTarget();
			if (causa instanceof Exception) {
				throw (Exception) causa;
			}
			throw new Exception(causa.getMessage(), causa);
		} catch (EvalError e) {
			throw new Exception("A f\u00f3rmula -> " + formula + " <- n\u00e3o pode ser avaliada: " + e.getMessage(), e);
		}
	}
}
