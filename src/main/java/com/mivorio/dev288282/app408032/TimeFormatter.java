/*
 * Turns a millisecond position into clock text, dropping any partial second.
 */
package com.mivorio.dev288282.app408032;

import java.util.Locale;

/**
 * Formats a player position for the time display.
 */
public final class TimeFormatter {

	/** A position in ms as m:ss, or h:mm:ss from one hour on; a negative position shows as 0:00. */
	public static String format(int positionMs) {
		if (positionMs < 0) {
			positionMs = 0;
		}

		// 3,725,400 ms becomes 3725 s, which is 1 h, 2 min and 5 s, so the text is "1:02:05";
		// 61,999 ms gives "1:01".
		int totalSeconds = positionMs / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
