/*
 * Local view of the scheduler bean, exposing onSchedule as its single business method.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface AgendadorCtbzJobLocal extends EJBLocalObject {
	public void onSchedule() throws Exception, MGEModelException;
}
