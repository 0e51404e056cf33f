package fr.belvivel.mediacenter;

import java.util.Locale;

/**
 * Small formatting helpers.
 */
public class Utils {

	/**
	 * Formats a duration as minutes:seconds, with the hours in front when there are any: 185
	 * gives "3:05" and 3725 gives "1:02:05".
	 */
	public static String getFormattedTime(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
