/*
 * Local home that creates AgendadorCtbzJobLocal. COMP_NAME is the java:comp/env reference name and
 * JNDI_NAME is the bare binding name.
 */
package br.com.meldaria.ctbz.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgendadorCtbzJobLocalHome extends EJBLocalHome {
    public final static String COMP_NAME = "java:comp/env/ejb/AgendadorCtbzJobLocal";
    public final static String JNDI_NAME = "AgendadorCtbzJobLocal";

    AgendadorCtbzJobLocal create() throws CreateException;
}
