/*
 * Session bean class for the schedule service. Each lifecycle callback forwards to its parent
 * AgendamentoCtbzSPBean.
 */
package br.com.meldaria.ctbz.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendamentoCtbzSPSession extends AgendamentoCtbzSPBean implements SessionBean
{
	public AgendamentoCtbzSPSession()
	{
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext( ctx );
	}

	/**
	 * Empty. The context passed to setSessionContext is left as it was.
	 */
	public void unsetSessionContext()
	{
		
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

}
