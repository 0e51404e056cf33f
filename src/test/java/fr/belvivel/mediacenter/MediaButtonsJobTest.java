package fr.belvivel.mediacenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The media buttons of a headset or a car, and phone calls, drive the phone's player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsJobTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Fixture fixture;
	private MainActivity activity;

	@Test
	public void mediaButtonsDriveThePhonesPlayer() throws Exception {
		playThreeTracksOnThePhone();

		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		await("previous", "Two", TransportState.Playing);
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		await("next", "Three", TransportState.Playing);
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		await("pause", "Three", TransportState.Paused);
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		await("play", "Three", TransportState.Playing);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		await("play/pause pauses", "Three", TransportState.Paused);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		await("play/pause plays", "Three", TransportState.Playing);
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		await("stop", "Three", TransportState.Stopped);
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		await("play after stop", "Three", TransportState.Playing);
	}

	@Test
	public void ringingCallPausesThePhoneAndItsEndResumes() throws Exception {
		playThreeTracksOnThePhone();

		call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		await("ringing pauses", "Three", TransportState.Paused);
		call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		await("the call's end resumes", "Three", TransportState.Playing);
	}

	/**
	 * The phone is the renderer at first start: a tap on each track plays it there, so the last
	 * one plays.
	 */
	private void playThreeTracksOnThePhone() throws Exception {
		fixture = new Fixture("Home");
		Fixture.wav(fixture.add("Music/Abba/01 One.wav"), 60);
		Fixture.wav(fixture.add("Music/Abba/02 Two.wav"), 60);
		Fixture.wav(fixture.add("Music/Abba/03 Three.wav"), 60);
		activity = fixture.start();
		final ListView files = (ListView) activity.findViewById(R.id.filesList);
		fixture.await("the phone", () -> Model.getInstance().getCurrentRenderer() != null);
		for (String title : new String[] { "Abba", "One", "Two", "Three" })
			fixture.tap(files, title);
		await("Three plays", "Three", TransportState.Playing);
	}

	/**
	 * A media button as the system delivers it: a broadcast of its key down, then of its key up.
	 */
	private void press(int keyCode) {
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(action, keyCode)));
	}

	private void call(int state, String extra) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
	}

	/**
	 * Waits until the phone's player is in that state and the player shows the track and state.
	 */
	private void await(String what, final String title, final TransportState state) {
		final TextView shown = (TextView) activity.findViewById(R.id.titleText);
		final ImageButton play = (ImageButton) activity.findViewById(R.id.play);
		final int image = state == TransportState.Playing ? R.drawable.pausebutton : R.drawable.playbutton;
		fixture.await(what, () -> LocalPlayerManager.getInstance().getState() == state
				&& title.equals(shown.getText().toString())
				&& shadowOf(play.getDrawable()).getCreatedFromResId() == image);
	}
}
