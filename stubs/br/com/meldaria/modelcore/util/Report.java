/*
 * Stand-in for the platform's Report: wrapper of the report engine. load() keeps the template
 * bytes (first one is the main report, the others its sub-reports); setUseVirtualization and
 * VirtualData configure a file-backed output whose result is a SessionFile. The report engine
 * (JasperReports) is not available to this stand-in yet, so fill() always raises ReportException.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.SessionFile;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Report {

	private final List<byte[]> templates;
	private boolean useVirtualization;
	private final VirtualData virtualData = new VirtualData();

	private Report(List<byte[]> templates) {
		this.templates = templates;
	}

	public static Report load(Collection<byte[]> templates) throws ReportException {
		if (templates == null || templates.isEmpty()) {
			throw new ReportException("Nenhum modelo de relat\u00f3rio informado.");
		}
		List<byte[]> copy = new ArrayList<byte[]>();
		for (byte[] template : templates) {
			if (template == null || template.length == 0) {
				throw new ReportException("Modelo de relat\u00f3rio vazio.");
			}
			copy.add(template.clone());
		}
		return new Report(Collections.unmodifiableList(copy));
	}

	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
	}

	public VirtualData getVirtualData() {
		return virtualData;
	}

	/**
	 * Fills the report with the given parameters over the connection. Without the report engine
	 * nothing can be filled, which callers see as a ReportException.
	 */
	public void fill(Map<String, Object> parameters, Connection connection) throws ReportException {
		throw new ReportException("JasperReports n\u00e3o dispon\u00edvel");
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
