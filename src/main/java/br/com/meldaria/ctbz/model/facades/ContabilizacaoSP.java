package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for on-demand accounting. The result returns through the ServiceContext.
 */
public abstract interface ContabilizacaoSP extends EJBObject
{
  public abstract void processaContabilizacao(ServiceContext paramStandardRequest)
    throws MGEModelException, RemoteException;
}
