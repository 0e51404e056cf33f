package fr.belvivel.mediacenter;

import android.os.Build;

import java.util.Locale;

/**
 * Information about the phone itself.
 */
public class AndroidDevices {

	/**
	 * The phone's name: its capitalised manufacturer followed by its model, or the model alone
	 * when it already starts with the manufacturer ("Samsung GT-I9300", "Nexus 5").
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
	}
}
