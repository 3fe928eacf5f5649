/*
 * Keeps a process-wide registry of running accounting jobs keyed by schedule number, together with
 * JobInfo, the per-job progress record that the job updates while other threads poll it.
 * jobStarted stamps the start time and inserts the record, and jobFinished removes it by the same
 * key. Starting a second job with the same number replaces the earlier entry. The map is a
 * synchronized wrapper and every JobInfo accessor locks the instance, so counters can change on
 * the job thread while readers query them or take a snapshot with clone.
 */
package br.com.meldaria.ctbz.model.job;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Classe responsável por monitorar os jobs em execucao.
 *
 * Thread-safe.
 *
 */
public class MonitorCTBZ {
    /**
     * Static, so all jobs and readers loaded by the same class loader share this single map.
     */
    private static Map<BigDecimal, JobInfo> jobs;

    static {
        // Each single get, put or remove is atomic, but iterating the map requires holding the
        // map's own lock, as Collections.synchronizedMap requires.
        jobs = Collections.synchronizedMap(new HashMap<BigDecimal, JobInfo>());
    }

    public static void jobFinished (BigDecimal nuAgendamento) {
        jobs.remove(nuAgendamento);
    }

    /**
     * Returns the live registry rather than a copy, so a caller that iterates must synchronize on
     * it, and any change the caller makes alters the registry itself.
     */
    public static Map getAllJobs() {
        return jobs;
    }

    /**
     * Returns null when no job with that number is registered, including after jobFinished has
     * removed it.
     */
    public static JobInfo getInfoJob (BigDecimal nuAgendamento) {
        return jobs.get(nuAgendamento);
    }

    public static void jobStarted(JobInfo info) {
        // The start time is stamped when the job begins running, not when JobCtbz is constructed.
        info.setDataInicio(new Timestamp(System.currentTimeMillis()));
        // The key comes from the record itself, so the record's number must be set before this
        // call; put overwrites any entry that already has the same number.
        jobs.put(info.getNuAgendamento(), info);
    }

    public static class JobInfo {
        /*Numero do agendamento de contabilização a ser executado.*/
        private BigDecimal nuAgendamento;
        /**
         * Initial values that hold until the job sets them; clone copies both.
         */
        private String status = "E";
        private String statusCtbz = "I";
        /*Quantidade real de movimentos contabilizados até o momento*/
        private int qtdeContabilizados;
        /*Quantidade real de movimentos nao contabilizados até o momento*/
        private int qtdeNaoContabilizados;
        /* Número real de movimentos (já contabilizados e não contabilizados) processados até o momento. */
        private int qtdeTotalMov;
        /*Quantidade de agrupamentos inseridos nas tabelas da contabilizacao*/
        private int qtdeAgrupamentos;
        /*Quantidade de lancamentos em tabela antes de serem agrupados*/
        private int qtdeLancAgrupados;
        /*Data e hora de inicio do job.*/
        private Timestamp dataInicio;
        /*A flag finshed indica se a contabilização foi finalizada ou não*/
        private boolean finished = false;
        /* o número do lote referente à contabilização em execução */
        private BigDecimal nrolote;
        /* o tipo de contabilização em execução */
        private String tipoCtbz;

        public synchronized BigDecimal getNrolote() {
            return nrolote;
        }

        public synchronized void setNrolote(BigDecimal nrolote) {
            this.nrolote = nrolote;
        }

        public synchronized String getTipoCtbz() {
            return tipoCtbz;
        }

        public synchronized void setTipoCtbz(String tipoCtbz) {
            this.tipoCtbz = tipoCtbz;
        }

        /**
         * The set methods overwrite a counter outright, unlike the add methods, which accumulate.
         */
        public synchronized void setQtdeContabilizados(int qtdeContabilizados) {
            this.qtdeContabilizados = qtdeContabilizados;
        }

        public synchronized void setQtdeNaoContabilizados(int qtdeNaoContabilizados) {
            this.qtdeNaoContabilizados = qtdeNaoContabilizados;
        }

        public synchronized void setQtdeTotalMov(int qtdeTotalMov) {
            this.qtdeTotalMov = qtdeTotalMov;
        }

        public synchronized BigDecimal getNuAgendamento() {
            return nuAgendamento;
        }


        public synchronized void setNuAgendamento(BigDecimal nuAgendamento) {
            this.nuAgendamento = nuAgendamento;
        }
        public synchronized int getQtdeContabilizados() {
            return qtdeContabilizados;
        }
        /**
         * Synchronized so increments from concurrent threads are not lost: two calls of add 5
         * starting from 10 always end at 20.
         */
        public synchronized void addQtdeContabilizados(int toAdd) {
            this.qtdeContabilizados += toAdd;
        }
        public synchronized int getQtdeNaoContabilizados() {
            return qtdeNaoContabilizados;
        }
        public synchronized void addQtdeNaoContabilizados(int toAdd) {
            this.qtdeNaoContabilizados += toAdd;
        }
        public synchronized int getQtdeTotalMov() {
            return qtdeTotalMov;
        }
        public synchronized void addQtdeTotalMov(int toAdd) {
            this.qtdeTotalMov += toAdd;
        }
        public synchronized void setQtdeAgrupamentos(int qtd) {
            this.qtdeAgrupamentos = qtd;
        }
        public synchronized void setQtdeLancAgrupados(int qtd) {
            this.qtdeLancAgrupados = qtd;
        }
        public synchronized void addQtdeAgrupamentos(int toAdd) {
            this.qtdeAgrupamentos += toAdd;
        }
        public synchronized int getQtdeAgrupamentos() {
            return qtdeAgrupamentos;
        }
        public synchronized int getQtdeLancAgrupados() {
            return qtdeLancAgrupados;
        }
        public synchronized Timestamp getDataInicio() {
            return dataInicio;
        }
        public synchronized void setDataInicio(Timestamp dataInicio) {
            this.dataInicio = dataInicio;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized void setFinished(boolean finished) {
            this.finished = finished;
        }

        public synchronized String getStatus() {
            return status;
        }

        public synchronized void setStatus(String status) {
            this.status = status;
        }

        public synchronized String getStatusCtbz() {
            return statusCtbz;
        }

        public synchronized void setStatusCtbz(String status) {
            this.statusCtbz = status;
        }

//SE ALTERAR OS ATRIBUTOS DA CLASSE, TEM Q ALTERAR O MÉTODO CLONE
        @Override
        public synchronized Object clone() throws CloneNotSupportedException {
        	// Copies all twelve fields by hand while holding the lock, which gives a consistent
        	// snapshot. super.clone is never called, so the declared CloneNotSupportedException is
        	// never thrown.
        	JobInfo clone = new JobInfo();
        	// Timestamp and BigDecimal references are shared, not duplicated, and Timestamp is
        	// mutable.
        	clone.dataInicio = this.dataInicio;
        	clone.finished = this.finished;
        	clone.nrolote = this.nrolote;
        	clone.nuAgendamento = this.nuAgendamento;
        	clone.qtdeContabilizados = this.qtdeContabilizados;
        	clone.qtdeNaoContabilizados = this.qtdeNaoContabilizados;
        	clone.qtdeTotalMov = this.qtdeTotalMov;
        	clone.tipoCtbz = this.tipoCtbz;
        	clone.qtdeLancAgrupados = this.qtdeLancAgrupados;
        	clone.qtdeAgrupamentos = this.qtdeAgrupamentos;
        	clone.status =this.status;
        	clone.statusCtbz = this.statusCtbz;

        	return clone;
        }
    }
}
