package fr.belvivel.mediacenter.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import fr.belvivel.mediacenter.Consts;
import fr.belvivel.mediacenter.R;

/**
 * Asks once, after enough launches and days, whether the user wants to rate the app.
 */
public class AppRater {
	private final static String PREFS_NAME = "apprater";
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts this launch; shows the prompt when there have been LAUNCHES_UNTIL_PROMPT launches
	 * and DAYS_UNTIL_PROMPT days since the first one. Does nothing once the user has rated or
	 * declined.
	 */
	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(Consts.DONT_SHOW_AGAIN, false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong(Consts.LAUNCH_COUNT, 0) + 1;
		editor.putLong(Consts.LAUNCH_COUNT, launchCount);
		long firstLaunch = prefs.getLong(Consts.DATE_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(Consts.DATE_FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.rate_title)
			.setMessage(R.string.rate_message)
			.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(Consts.DONT_SHOW_AGAIN, true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Asks again after LAUNCHES_UNTIL_PROMPT more launches.
					prefs.edit().putLong(Consts.LAUNCH_COUNT, 0).commit();
				}
			})
			.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(Consts.DONT_SHOW_AGAIN, true).commit();
				}
			})
			.show();
	}
}
