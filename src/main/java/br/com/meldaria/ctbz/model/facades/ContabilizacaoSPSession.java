/*
 * Concrete session bean class over ContabilizacaoSPBean. Each lifecycle callback forwards to the
 * parent, which holds processaContabilizacao.
 */
package br.com.meldaria.ctbz.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ContabilizacaoSPSession extends ContabilizacaoSPBean implements SessionBean {
	public ContabilizacaoSPSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * Empty. The context stored by setSessionContext stays set.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
