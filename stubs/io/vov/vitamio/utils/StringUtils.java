// Stand-in for Vitamio's time formatting helper.
package io.vov.vitamio.utils;

import java.util.Locale;

public class StringUtils {
	/** Milliseconds as mm:ss, or hh:mm:ss from one hour on; negative values count as 0. */
	public static String generateTime(long time) {
		// Vitamio's own generateTime does not clamp, so a negative time there prints minus signs
		// instead of 00:00.
		long totalSeconds = Math.max(0, time) / 1000;
		long seconds = totalSeconds % 60;
		long minutes = totalSeconds / 60 % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
