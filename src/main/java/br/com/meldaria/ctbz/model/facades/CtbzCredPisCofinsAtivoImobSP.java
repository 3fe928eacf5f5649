/*
 * Remote interface whose contabilizar reads a JSON request and writes its outcome as attributes of
 * the response body.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CtbzCredPisCofinsAtivoImobSP extends EJBObject{
    void contabilizar(ServiceContext serviceContext) throws Exception, RemoteException;
}
