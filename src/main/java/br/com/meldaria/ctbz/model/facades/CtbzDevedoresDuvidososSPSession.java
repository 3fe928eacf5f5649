/*
 * Session-bean class that passes the activate, passivate, set-context and remove lifecycle
 * callbacks straight to the parent bean's implementations.
 */
package br.com.meldaria.ctbz.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CtbzDevedoresDuvidososSPSession extends CtbzDevedoresDuvidososSPBean implements SessionBean  
{

 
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
	 * Unlike the other lifecycle methods here, this one does nothing and does not delegate to the
	 * parent bean.
	 */
	public void unsetSessionContext() 
	{
	}	

	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}
}
