package com.melmelio.core.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MathUtils {

	/**
	 * Shared instance. DecimalFormat keeps mutable state, so use it from one thread at a time.
	 * "#.##" keeps at most two decimals and drops trailing zeros: 2.50 prints "2.5" and 2.0 prints
	 * "2".
	 */
	public static NumberFormat twoDecimalsFormat = new DecimalFormat("#.##");

	/**
	 * Round a floating point value
	 * 
	 * @param value  The value to round
	 * @param places The number of places to round the value to
	 * @return A rounded value
	 */
	public static double round(double value, int places) {
		// Scales, rounds to the nearest long, then scales back, e.g. round(3.14159, 2): 314.159 ->
		// 314 -> 3.14.
		double p = Math.pow(10, places);
		return (double) (Math.round(value * p)) / p;
	}

	/**
	 * Convert a progress percentage to the corresponding value
	 * 
	 * @param progress Progress percentage, from 0 to 100
	 * @param minValue The integer corresponding to 0% progress
	 * @param maxValue The integer corresponding to 100% progress
	 * @return The corresponding value
	 */
	public static int progressToValue(int progress, int minValue, int maxValue) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		// Float division keeps the fraction until the final rounding, e.g. progress 50 over 0..255
		// gives 127.5, which rounds to 128.
		return Math.round(minValue + progress * (maxValue - minValue) / 100.0F);
	}

	/**
	 * Get the progress for a value between two values.
	 * 
	 * @param value    The value to query, between min and max
	 * @param minValue The bottom value
	 * @param maxValue The top value
	 * @throws IllegalArgumentException minValue equals maxValue
	 * @return The progress percent towards the max value
	 */
	public static int valueToProgress(int value, int minValue, int maxValue) {
		// Guards the division below against a zero range.
		if (minValue == maxValue) {
			throw new IllegalArgumentException("min equals max");
		}
		if (value < minValue) {
			value = minValue;
		} else if (value > maxValue) {
			value = maxValue;
		}
		// Integer division truncates, e.g. value 128 over 0..255 gives 12800 / 255 = 50.19 -> 50.
		return (value - minValue) * 100 / (maxValue - minValue);
	}

	/**
	 * Get a floating-point value as its String representation
	 * 
	 * @param value  The floating-point value
	 * @param format The decimal format for rounding (example: new
	 *               DecimalFormat("#.##"))
	 * @return The String representation of the provided floating-point value
	 */
	public static String getFloatAsString(double value, NumberFormat format) {
		return format.format(value);
	}

	/**
	 * Map an integer value to a new range
	 * 
	 * @param value       The value to map, clamped to the old range
	 * @param oldRangeMin The bottom of the old range
	 * @param oldRangeMax The top of the old range
	 * @param newRangeMin The bottom of the new range
	 * @param newRangeMax The top of the new range
	 * @return The value mapped to the new range
	 */
	public static int mapToNewRange(int value, int oldRangeMin, int oldRangeMax, int newRangeMin, int newRangeMax) {
		if (value < oldRangeMin) {
			value = oldRangeMin;
		} else if (value > oldRangeMax) {
			value = oldRangeMax;
		}
		float oldRange = oldRangeMax - oldRangeMin;
		float newRange = newRangeMax - newRangeMin;
		// The cast truncates toward zero, e.g. 128 from 0..255 into 0..100 gives 50.19 -> 50. If
		// oldRangeMin equals oldRangeMax the division gives NaN, and the cast turns that into 0.
		return (int) (newRangeMin + newRange * (((float) value - oldRangeMin) / oldRange));
	}

}
