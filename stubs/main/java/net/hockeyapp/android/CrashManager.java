// Stand-in for net.hockeyapp.android.CrashManager (HockeyApp SDK, not served here).
// There is no crash-report service here: it sends nothing.
package net.hockeyapp.android;

import android.content.Context;

/**
 * Crash reporter registration.
 */
public class CrashManager {
	public static void register(Context context, String appIdentifier) {}
}
