/*
 * Remote interface of the on-demand accounting service. processaContabilizacao replies by adding
 * to the ServiceContext body, not through a return value.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ContabilizacaoSP extends EJBObject
{
  public void processaContabilizacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
