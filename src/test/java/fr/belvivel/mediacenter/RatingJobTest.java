package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launches of MainActivity bring the rating prompt once there have been enough of
 * them over enough days; after "no" it never comes again.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingJobTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void promptComesAfterLaunchesAndDaysAndNeverAfterNo() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater",
				Context.MODE_PRIVATE);
		// Five launches, the first of them four days ago.
		prefs.edit().putLong(Consts.LAUNCH_COUNT, 5).putLong(Consts.DATE_FIRST_LAUNCH, System.currentTimeMillis() - 4 * DAY)
				.commit();
		Fixture fixture = new Fixture("Home", "Abba/Gold/01 Waterloo.wav");
		fixture.start();
		assertNull("six launches are not enough", ShadowAlertDialog.getLatestAlertDialog());

		prefs.edit().putLong(Consts.DATE_FIRST_LAUNCH, System.currentTimeMillis() - DAY).commit();
		restart(fixture);
		assertNull("one day is not enough", ShadowAlertDialog.getLatestAlertDialog());

		prefs.edit().putLong(Consts.DATE_FIRST_LAUNCH, System.currentTimeMillis() - 4 * DAY).commit();
		restart(fixture);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fixture.activity.getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		restart(fixture);
		restart(fixture);
		assertSame("no prompt after no", prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Closes the app and launches it again; the preferences stay.
	 */
	private static void restart(Fixture fixture) {
		fixture.host.mainController().pause().stop().destroy();
		fixture.host.idle();
		fixture.start();
	}
}
