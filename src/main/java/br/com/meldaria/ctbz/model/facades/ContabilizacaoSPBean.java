/*
 * Handles an on-demand accounting request. It reads the parametros element of the request, marks
 * it as a manual run, and passes it to ContabilizacaoHelper.processa. The result element is
 * appended to the response body.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.ctbz.model.helper.ConfiguracaoCtbz;
import br.com.meldaria.ctbz.model.helper.ContabilizacaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ContabilizacaoSPBean implements SessionBean {
	private SessionContext context;

	public void processaContabilizacao(ServiceContext ctx) throws MGEModelException {
		Element params = ctx.getRequestBody().getChild("parametros");
		try {
			ContabilizacaoHelper contabilizacaoHelper = new ContabilizacaoHelper();

			// false marks a user-triggered run; AgendadorCtbzJobBean sets true on the same key.
			XMLUtils.addContentElement(params, "execautomatica", false);

			Element resElement = contabilizacaoHelper.processa(new ConfiguracaoCtbz(params), null);

			// A null result is raised as an exception, so the body gets nothing. That failure,
			// like any other, leaves through MGEModelException.throwMe.
			if (resElement == null) {
				throw new Exception("Erro interno: resultado de contabilizacaoHelper.processa nulo!");
			} else {
				ctx.getBodyElement().addContent(resElement);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
