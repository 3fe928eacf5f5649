/*
 * Remote home that creates CtbzCredPisCofinsAtivoImobSP. COMP_NAME is the java:comp/env reference
 * name and JNDI_NAME is the global binding name.
 */
package br.com.meldaria.ctbz.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CtbzCredPisCofinsAtivoImobSPHome extends EJBHome {

    String COMP_NAME = "java:comp/env/ejb/CtbzCredPisCofinsAtivoImobSP";
    String JNDI_NAME = "mge/ctbz/ejb/session/CtbzCredPisCofinsAtivoImobSP";

    CtbzCredPisCofinsAtivoImobSP create() throws CreateException, RemoteException;
}
