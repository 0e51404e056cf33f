// Stand-in for org.videolan.libvlc.LibVlcUtil of the old LibVLC Android API (not served here).
package org.videolan.libvlc;

import android.os.Build;

/**
 * Android version checks.
 */
public class LibVlcUtil {
	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isICSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
