/*
 * Concrete session bean class over AgendadorCtbzJobBean. Each lifecycle callback forwards
 * unchanged to the parent, so onSchedule and all of its behaviour come from there.
 */
package br.com.meldaria.ctbz.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorCtbzJobSession extends AgendadorCtbzJobBean implements SessionBean {

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    /**
     * Empty. The context stored by setSessionContext is not cleared here.
     */
    public void unsetSessionContext() {

    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * No setup, so a new instance holds only the field initialisers of AgendadorCtbzJobBean.
     */
    public void ejbCreate() throws CreateException {

    }

}
