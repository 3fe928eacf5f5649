/*
 * Runs PDD accounting on request. It builds ConfiguracaoCtbzPDD from the request's parametros
 * element, calls ContabilizacaoHelper.processaCtbzPdd and appends the returned element to the
 * response body.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.ctbz.model.helper.ConfiguracaoCtbzPDD;
import br.com.meldaria.ctbz.model.helper.ContabilizacaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CtbzDevedoresDuvidososSPBean implements SessionBean {
	private SessionContext ctx;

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

	public void processaContabilizacaoPDD(ServiceContext ctx) throws MGEModelException {
		try {
			ContabilizacaoHelper contabilizacaoHelper = new ContabilizacaoHelper();
			// Unlike ContabilizacaoSPBean, no execautomatica flag is added to parametros before
			// the configuration is built.
			ConfiguracaoCtbzPDD config = new ConfiguracaoCtbzPDD(ctx.getRequestBody().getChild("parametros"));
			Element resElement = contabilizacaoHelper.processaCtbzPdd(config);

			// A null result is raised as an exception, so nothing is added to the body. That
			// failure, like any other, is rethrown through MGEModelException.throwMe.
			if (resElement != null) {
				ctx.getBodyElement().addContent(resElement);
			} else {
				throw new Exception("Erro interno: resultado de contabilizacaoHelper.contabilizaPDD nulo!");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
