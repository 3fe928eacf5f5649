/* Stand-in for the platform's TimeUtils: date/time helpers in the JVM's default time zone. */
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/** Period granularity for getInicioPeriodo/getFinalPeriodo. */
	public enum TipoPeriodo {
		MES
	}

	/** Text forms accepted by buildTimestamp, tried in this order (the whole text must match). */
	private static final String[] PATTERNS = { "dd/MM/yyyy HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm",
			"dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };

	/** The instant at 00:00:00.000 of the same day. */
	public static long clearTime(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		clearTime(cal);
		return cal.getTimeInMillis();
	}

	/** The same day at 00:00:00.000; null stays null. */
	public static Timestamp clearTime(Timestamp ts) {
		return ts == null ? null : new Timestamp(clearTime(ts.getTime()));
	}

	/**
	 * Parses "dd/MM/yyyy", optionally followed by " HH:mm", " HH:mm:ss" or " HH:mm:ss.SSS" (the
	 * ISO forms "yyyy-MM-dd[ HH:mm:ss]" are accepted too). Null or blank text gives null; any
	 * other text that is not a valid date raises IllegalArgumentException.
	 */
	public static Timestamp buildTimestamp(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String s = text.trim();
		for (int i = 0; i < PATTERNS.length; i++) {
			SimpleDateFormat fmt = new SimpleDateFormat(PATTERNS[i]);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = fmt.parse(s, pos);
			if (date != null && pos.getIndex() == s.length()) {
				return new Timestamp(date.getTime());
			}
		}
		throw new IllegalArgumentException("Data inválida: '" + text + "'. Formato esperado: dd/MM/yyyy ou dd/MM/yyyy HH:mm:ss.");
	}

	/** First instant (00:00:00.000 of the first day) of the period containing ts. */
	public static Timestamp getInicioPeriodo(Timestamp ts, TipoPeriodo tipo) {
		if (ts == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		startOfPeriod(cal, tipo);
		return new Timestamp(cal.getTimeInMillis());
	}

	/** Last instant (23:59:59.999 of the last day) of the period containing ts. */
	public static Timestamp getFinalPeriodo(Timestamp ts, TipoPeriodo tipo) {
		if (ts == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		startOfPeriod(cal, tipo);
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return new Timestamp(cal.getTimeInMillis());
	}

	/** A duration in milliseconds as "HH:mm:ss" (hours are not limited to 24, e.g. "27:03:09"). */
	public static String milisegundos2HHmmss(long millis) {
		String sign = millis < 0 ? "-" : "";
		long total = Math.abs(millis) / 1000;
		long hours = total / 3600;
		long minutes = (total % 3600) / 60;
		long seconds = total % 60;
		return String.format("%s%02d:%02d:%02d", sign, hours, minutes, seconds);
	}

	/** The date as "dd/MM/yyyy"; null gives "". */
	public static String formataDDMMYYYY(Timestamp ts) {
		return ts == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(ts);
	}

	/** The same time of day on the last day of the month of the given instant. */
	public static long getMonthEnd(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTimeInMillis();
	}

	/** The instant moved by amount units of the Calendar field (e.g. Calendar.DATE). */
	public static long add(long millis, int amount, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.add(field, amount);
		return cal.getTimeInMillis();
	}

	private static void clearTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static void startOfPeriod(Calendar cal, TipoPeriodo tipo) {
		if (tipo != TipoPeriodo.MES) {
			throw new IllegalArgumentException("Tipo de período não suportado: " + tipo);
		}
		cal.set(Calendar.DAY_OF_MONTH, 1);
		clearTime(cal);
	}
}
