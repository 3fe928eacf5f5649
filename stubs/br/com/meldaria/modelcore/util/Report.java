/*
 * Stand-in for the platform's Report: wrapper of the report engine (JasperReports). load()
 * compiles the template; fill() fills it over a JDBC connection and exports it as PDF into
 * VirtualData's SessionFile. A filled report without pages raises ReportException; any other
 * failure is an error of its own. With virtualization on, the pages are kept gzip-compressed
 * while filling.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;

public class Report {

	private final List<JasperReport> reports;
	private boolean useVirtualization;
	private final VirtualData virtualData = new VirtualData();

	private Report(List<JasperReport> reports) {
		this.reports = reports;
	}

	public static Report load(Collection<byte[]> templates) throws ReportException {
		if (templates == null || templates.isEmpty()) {
			throw new ReportException("Nenhum modelo de relat\u00f3rio informado.");
		}
		List<JasperReport> compiled = new ArrayList<JasperReport>();
		for (byte[] template : templates) {
			if (template == null || template.length == 0) {
				throw new ReportException("Modelo de relat\u00f3rio vazio.");
			}
			try {
				compiled.add(JasperCompileManager.compileReport(new ByteArrayInputStream(template)));
			} catch (JRException e) {
				throw new ReportException("Modelo de relat\u00f3rio inv\u00e1lido: " + e.getMessage());
			}
		}
		return new Report(compiled);
	}

	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
	}

	public VirtualData getVirtualData() {
		return virtualData;
	}

	/**
	 * Fills the main report with the given parameters over the connection and keeps it, exported
	 * as PDF, as VirtualData's file. No page (e.g. no data) raises ReportException.
	 */
	public void fill(Map<String, Object> parameters, Connection connection) throws ReportException {
		Map<String, Object> params = new HashMap<String, Object>(parameters);
		JRGzipVirtualizer virtualizer = useVirtualization ? new JRGzipVirtualizer(50) : null;
		if (virtualizer != null) {
			params.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
		}
		try {
			JasperPrint print = JasperFillManager.fillReport(reports.get(0), params, connection);
			if (print.getPages().isEmpty()) {
				throw new ReportException("O relat\u00f3rio n\u00e3o tem p\u00e1ginas.");
			}
			String name = virtualData.nomeVisualizacao != null ? virtualData.nomeVisualizacao : print.getName();
			virtualData.fileReport = new SessionFile(name + ".pdf", JasperExportManager.exportReportToPdf(print));
		} catch (JRException e) {
			throw new IllegalStateException("Erro ao gerar o relat\u00f3rio: " + e.getMessage(), e);
		} finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
			}
		}
	}

	/** Output settings of a virtualized (file-backed) report and the file it produced. */
	public static class VirtualData {

		private String nomeVisualizacao;
		private SessionFile fileReport;

		public void setNomeVisualizacao(String nomeVisualizacao) {
			this.nomeVisualizacao = nomeVisualizacao;
		}

		/** The file produced by the last fill; null while nothing was produced. */
		public SessionFile getFileReport() {
			return fileReport;
		}
	}
}
