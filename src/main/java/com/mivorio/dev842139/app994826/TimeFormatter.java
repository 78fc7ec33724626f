/*
 * Formats a millisecond count, dropping the fraction of a second and using Locale.US so the digits
 * stay ASCII.
 */
package com.mivorio.dev842139.app994826;

import java.util.Locale;

/**
 * Playing times as the music controls show them.
 */
public class TimeFormatter
{
	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values give "0:00". */
	public static String format(int millis)
	{
		int seconds = Math.max(0, millis) / 1000;
		if (seconds >= 3600)
		{
			// Example: 3725000 ms is 3725 s, which gives "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		// Example: 65000 ms gives "1:05"; the highest value in this form is "59:59".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
