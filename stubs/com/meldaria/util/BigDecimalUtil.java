/* Stand-in for the platform's BigDecimalUtil: null-safe BigDecimal helpers and rounding. */
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

	public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100);

	/** The value itself, or zero when it is null. */
	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? ZERO_VALUE : value;
	}

	/** The value rounded half-up to the given number of decimal places. */
	public static double getRoundedDouble(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/** The value as a BigDecimal rounded half-up to the given scale. */
	public static BigDecimal getRounded(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
	}

	/** The value rounded half-up to the given scale; null stays null. */
	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	/** True when there is no value: null or zero. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/**
	 * Parses a numeric text (such as an account code) into a BigDecimal, keeping the scale written
	 * in the text. Null, blank or non-numeric text gives null.
	 */
	public static BigDecimal valueOf(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
