package br.com.meldaria.ctbz.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.host.Host;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.Test;

public class AgendamentoCtbzSPTest {

	private String emExecucao(String nuAgendamento) throws Exception {
		Element body = new Element("requestBody");
		body.addContent(new Element("criterio").setAttribute("NUAGENDAMENTO", nuAgendamento));
		ServiceContext ctx = new ServiceContext(body);
		AgendamentoCtbzSPBean bean = (AgendamentoCtbzSPBean) Host.createBean("AgendamentoCtbzSP");
		bean.agendamentoEmExecucao(ctx);
		return ctx.getBodyElement().getChild("infoAgendamento").getChildText("status");
	}

	@Test
	public void agendamentoEmExecucaoAnswersWhetherTheMonitorHoldsTheJob() throws Exception {
		assertEquals("A", emExecucao("7001"));
		MonitorCTBZ.JobInfo info = new MonitorCTBZ.JobInfo();
		info.setNuAgendamento(new BigDecimal(7002));
		MonitorCTBZ.jobStarted(info);
		try {
			assertEquals("E", emExecucao("7002"));
		} finally {
			MonitorCTBZ.jobFinished(new BigDecimal(7002));
		}
	}
}
