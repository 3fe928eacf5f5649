/*
 * Contract for a block whose evl call returns its computed value as an Object.
 */
package br.com.meldaria.ctbz.model.helper;

public interface IFBlock {
	public Object evl();
}
