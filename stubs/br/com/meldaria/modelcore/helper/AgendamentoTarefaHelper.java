/*
 * Stand-in for the platform's AgendamentoTarefaHelper: access to the scheduled tasks (entity
 * AgendamentoTarefa, key NUAGENDAMENTO + TIPOAGE + sequence 1).
 *
 * getConfigAgendamento parses the task's CONFIG (XML text) and returns an element whose child
 * 'parametros' is the task configuration: the root element itself when CONFIG has the form
 * <anything><parametros>..</parametros></anything>, or a new <config> wrapping it when CONFIG is
 * just <parametros>..</parametros>. A fresh element is built on every call.
 *
 * agendaProximoDisparo records a firing of the task: columns read and written (of the entity
 * AgendamentoTarefa):
 *   INTERVALO   (read)  minutes between firings; null or not positive = the task fires once
 *   DHPROXEXEC  (r/w)   next firing; the scheduler runs tasks whose DHPROXEXEC <= now. It is
 *                       moved forward by whole intervals until it is after now (a task already
 *                       scheduled in the future is kept as is); null when there is no interval.
 *   DHULTDISP   (write) moment of the last firing
 * DHULTEXEC is not written: the scheduler's finder only runs tasks whose DHULTEXEC is null or
 * later than now, i.e. it acts as the task's end.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AgendamentoTarefaHelper {

	private static final String ENTIDADE = "AgendamentoTarefa";

	private AgendamentoTarefaHelper() {
	}

	public static Element getConfigAgendamento(DynamicVO agendamentoTarefaVO) throws Exception {
		char[] clob = agendamentoTarefaVO.asClob("CONFIG");
		String config = clob == null ? null : new String(clob).trim();
		if (config == null || config.length() == 0) {
			throw new Exception("O agendamento " + agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO")
					+ " n\u00e3o possui configura\u00e7\u00e3o.");
		}
		Document doc = new SAXBuilder().build(new StringReader(config));
		Element raiz = doc.detachRootElement();
		if (raiz.getChild("parametros") == null) {
			throw new Exception("A configura\u00e7\u00e3o do agendamento " + agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO")
					+ " n\u00e3o possui o elemento 'parametros'.");
		}
		return raiz;
	}

	public static void agendaProximoDisparo(BigDecimal nuAgendamento, String tipoAgendamento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity agendamento = dwfFacade.findEntityByPrimaryKey(ENTIDADE,
				new Object[] { nuAgendamento, tipoAgendamento, BigDecimal.ONE });
		DynamicVO vo = (DynamicVO) agendamento.getValueObject();

		long agora = System.currentTimeMillis();
		BigDecimal intervalo = vo.asBigDecimal("INTERVALO");
		Timestamp proximo = null;
		if (intervalo != null && intervalo.signum() > 0) {
			long passo = Math.max(1L, intervalo.multiply(BigDecimal.valueOf(60000L)).longValue());
			Timestamp anterior = vo.asTimestamp("DHPROXEXEC");
			long t = anterior == null ? agora : anterior.getTime();
			if (t <= agora) {
				t += ((agora - t) / passo + 1) * passo;
			}
			proximo = new Timestamp(t);
		}

		vo.setProperty("DHULTDISP", new Timestamp(agora));
		vo.setProperty("DHPROXEXEC", proximo);
		agendamento.setValueObject((EntityVO) vo);
	}
}
