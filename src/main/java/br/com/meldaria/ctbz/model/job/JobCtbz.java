/*
 * Runs one accounting job for a schedule number, either on the caller's thread through run or on a
 * new named thread through executeParalell. The constructor writes the schedule number into both
 * the passed config and a new JobInfo. run registers that JobInfo with MonitorCTBZ before
 * processing and removes it afterwards, so the monitor lists the job only while it runs.
 */
package br.com.meldaria.ctbz.model.job;

import br.com.meldaria.ctbz.model.helper.ConfiguracaoCtbz;
import br.com.meldaria.ctbz.model.helper.ContabilizacaoHelper;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;

/**
 *
 * Classe concreta que concretiza um job a ser executado.
 *
 */
public class JobCtbz implements Runnable {
    /**
     * Configuracoes da contabilização.
     */
    private ConfiguracaoCtbz config;
    private MonitorCTBZ.JobInfo jobInfo;

    public JobCtbz(BigDecimal nuAgendCtbz, ConfiguracaoCtbz config) {
        this.config = config;
        this.config.setNuAgendamento(nuAgendCtbz);
        this.jobInfo = new MonitorCTBZ.JobInfo();
        this.jobInfo.setNuAgendamento(nuAgendCtbz);
    }

    public void executeParalell () {
        // The thread name carries the schedule number, e.g. schedule 123 gives "CTBZ Job #123".
        Thread t = new Thread(this, "CTBZ Job #" + jobInfo.getNuAgendamento());

        t.start();
    }

    /**
     * 1. Executa a contabilizacao.
     * 2. Se ocorrer exception, relanca-a encapsulada em uma RuntimeException.
     */
    @Override
    public void run () {
        MonitorCTBZ.jobStarted(this.jobInfo);
        try {
            // Registers this thread under a fresh ID, paired with unregistryThread in the finally
            // block.
            SnkFlightRecorder.getSingleton().registryThread(UIDGenerator.getNextID());
            ContabilizacaoHelper contabilizacaoHelper = new ContabilizacaoHelper();
            contabilizacaoHelper.processa(this.config, this.jobInfo);
        } catch (Exception e) {
            // run cannot throw checked exceptions, so the failure is wrapped with the original
            // kept as cause; the wrapper itself has no message.
            RuntimeException r = new RuntimeException();
            r.initCause(e);
            throw r;
        } finally {
            // Done in finally so a failed job also leaves the monitor; otherwise getInfoJob would
            // keep returning its entry.
            MonitorCTBZ.jobFinished(this.jobInfo.getNuAgendamento());
            SnkFlightRecorder.getSingleton().unregistryThread();
        }
    }
}
