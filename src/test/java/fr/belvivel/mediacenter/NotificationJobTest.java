/*
 * Plays two tracks on the phone through the main screen, then fires the posted notification's
 * actions and delete intent. After each one it waits for the phone's renderer and the notification
 * to follow. The actions are used by position: 0 goes back, 1 toggles pause and play and is titled
 * by what it will do, and 2 goes forward.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playing on the phone posts the media notification (RemoteControlService_21), whose
 * buttons drive the phone's player.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

	@Test
	public void notificationButtonsDriveThePhonesPlayer() throws Exception {
		Fixture fixture = new Fixture("Home");
		Fixture.wav(fixture.add("Music/Abba/01 A.wav"), 30);
		Fixture.wav(fixture.add("Music/Abba/02 B.wav"), 30);
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		fixture.tap(files, "Abba");
		fixture.tap(files, "A");
		// The last tapped track, B, is the one playing when the notification is first checked.
		fixture.tap(files, "B");
		final NotificationManager manager = (NotificationManager) activity.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Read once; the later waits poll this same renderer's state.
		final UPnPRenderer phone = Model.getInstance().getCurrentRenderer();
		awaitNotification(fixture, manager, "B", "Pause");

		send(fixture, notification(manager).actions[0].actionIntent);
		final TextView title = (TextView) activity.findViewById(R.id.titleText);
		fixture.await("previous plays A", () -> "A".equals(title.getText().toString()));
		awaitNotification(fixture, manager, "A", "Pause");

		// While playing, the middle action is titled Pause; after it fires, it must be titled
		// Play.
		send(fixture, notification(manager).actions[1].actionIntent);
		fixture.await("pause pauses", () -> phone.getState() == TransportState.Paused);
		awaitNotification(fixture, manager, "A", "Play");
		send(fixture, notification(manager).actions[1].actionIntent);
		fixture.await("play plays", () -> phone.getState() == TransportState.Playing);

		send(fixture, notification(manager).actions[2].actionIntent);
		fixture.await("next plays B", () -> "B".equals(title.getText().toString()) && phone.getState() == TransportState.Playing);

		// Swiped away: the player stops, and "session_stop" takes the notification off.
		send(fixture, notification(manager).deleteIntent);
		fixture.await("the notification is removed", () -> shadowOf(manager).getAllNotifications().isEmpty());
		// Checked right after the removal wait, so the stop must already be done by then.
		assertEquals(TransportState.Stopped, phone.getState());
	}

	private static Notification notification(NotificationManager manager) {
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Fails unless exactly one notification is posted, so the actions always come from the
		// only one.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static void awaitNotification(Fixture fixture, final NotificationManager manager, final String title,
			final String middle) {
		// Polls until there is one notification whose title extra, three actions and middle action
		// title all match.
		fixture.await("the notification shows " + title + " and " + middle, () -> {
			List<Notification> all = shadowOf(manager).getAllNotifications();
			return all.size() == 1 && title.equals(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
					&& all.get(0).actions.length == 3 && middle.equals(all.get(0).actions[1].title.toString());
		});
	}

	/**
	 * Fires a notification's intent as the system does when the user touches it.
	 */
	private static void send(Fixture fixture, PendingIntent intent) throws PendingIntent.CanceledException {
		intent.send();
		// The idle call after the send lets the app handle the intent before the caller checks
		// anything.
		fixture.host.idle();
	}
}
