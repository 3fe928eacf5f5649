/*
 * Remote interface of the PDD accounting service. processaContabilizacaoPDD answers by adding to
 * the ServiceContext body.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CtbzDevedoresDuvidososSP extends EJBObject
{
  public void processaContabilizacaoPDD(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
