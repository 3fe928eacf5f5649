/*
 * Contract for a formula object whose evaluate call yields its result.
 */
package br.com.meldaria.ctbz.model.helper;

public interface CompiledFormula {
	public Object evaluate() ;
}
