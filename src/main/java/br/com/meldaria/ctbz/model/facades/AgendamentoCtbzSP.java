package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the schedule service. Every operation returns void, so any reply can only
 * travel through the ServiceContext given as ctx.
 */
public interface AgendamentoCtbzSP extends EJBObject {

	public void agendamentoEmExecucao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void finalizaCtbz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAgendamentosExecucao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getErros(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInfoAgendamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getLotes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void processaContabilizacaoManual(ServiceContext ctx) throws MGEModelException, RemoteException;
}
