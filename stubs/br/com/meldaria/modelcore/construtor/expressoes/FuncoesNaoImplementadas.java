/*
 * Stand-in for the platform's FuncoesNaoImplementadas: formula functions the expression builder
 * offers but the formula evaluator does not implement. Registered in an AvaliadorFormula, each of
 * them makes the evaluation fail with a message naming the function.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

public class FuncoesNaoImplementadas {

	private FuncoesNaoImplementadas() {
	}

	/** Accumulated balance of an accounting account: not available in formulas. */
	public static Object acumuladoCTA(Object codCta) {
		throw naoImplementada("ACUMULADOCTA");
	}

	private static UnsupportedOperationException naoImplementada(String funcao) {
		return new UnsupportedOperationException("A fun\u00e7\u00e3o " + funcao + " n\u00e3o est\u00e1 implementada no avaliador de f\u00f3rmulas.");
	}
}
