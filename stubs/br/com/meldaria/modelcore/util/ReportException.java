/*
 * Stand-in for the platform's ReportException: failure to build or fill a report (checked).
 */
package br.com.meldaria.modelcore.util;

public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}
}
