/*
 * Remote home that creates ContabilizacaoSP. JNDI_NAME is the global binding name and COMP_NAME is
 * the java:comp/env reference name for the same bean.
 */
package br.com.meldaria.ctbz.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ContabilizacaoSPHome extends EJBHome {
	public final static String JNDI_NAME = "mge/ctbz/ejb/session/ContabilizacaoSP";
	public final static String COMP_NAME = "java:comp/env/ejb/ContabilizacaoSP";

	public ContabilizacaoSP create() throws CreateException, RemoteException;
}
