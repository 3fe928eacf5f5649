package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the schedule service. Every operation returns void, so any reply can only
 * travel through the ServiceContext given as arg0.
 */
public interface AgendamentoCtbzSP extends EJBObject {

	public void agendamentoEmExecucao(ServiceContext arg0) throws MGEModelException, RemoteException;

	public void finalizaCtbz(ServiceContext arg0) throws MGEModelException, RemoteException;

	public void getAgendamentosExecucao(ServiceContext arg0) throws MGEModelException, RemoteException;

	public void getErros(ServiceContext arg0) throws MGEModelException, RemoteException;

	public void getInfoAgendamento(ServiceContext arg0) throws MGEModelException, RemoteException;

	public void getLotes(ServiceContext arg0) throws MGEModelException, RemoteException;

	public void processaContabilizacaoManual(ServiceContext arg0) throws MGEModelException, RemoteException;
}
