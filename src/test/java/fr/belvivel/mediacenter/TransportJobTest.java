/*
 * Robolectric tests drive MainActivity's transport controls and the player panel. The first test
 * plays two 60-second wavs on Living Room and presses previous, next, pause, repeat, shuffle,
 * seek, volume, mute and the mini play button. After each press, awaitPoll waits for a fresh
 * renderer from the Model that shows the expected value before the views are checked. Other tests
 * show the controls disabled while the app's AsyncTask requests are held, seek on the phone, and
 * show and hide the panel, including with the back key. The fixture and activity fields are set by
 * each test and read by the helpers.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The transport controls reach the renderer and show what it then reports; the player
 * panel shows and hides.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportJobTest {

	private Fixture fixture;
	private MainActivity activity;

	@Test
	public void transportReachesTheRendererAndShowsItsState() throws Exception {
		fixture = new Fixture("Home");
		// The 60 gives the 1:00 total asserted below, and the Abba/Gold folders give the artist
		// text Abba - Gold.
		Fixture.wav(fixture.add("Music/Abba/Gold/01 One.wav"), 60);
		Fixture.wav(fixture.add("Music/Abba/Gold/02 Two.wav"), 60);
		activity = fixture.start();
		final ListView files = (ListView) activity.findViewById(R.id.filesList);
		// The test waits for two renderers before picking Living Room by name.
		fixture.await("the remote renderer", () -> Model.getInstance().renderers != null
				&& Model.getInstance().renderers.size() == 2);
		fixture.pickRenderer("Living Room");
		// The taps open Abba, then Gold, then play One and Two, so Two is the one playing.
		for (String title : new String[] { "Abba", "Gold", "One", "Two" })
			fixture.tap(files, title);
		awaitPoll("Two plays", () -> text(R.id.titleText).equals("Two") && text(R.id.miniTitleText).equals("Two"));
		assertEquals("Abba - Gold", text(R.id.artistText));
		assertEquals("1:00", text(R.id.totalTime));
		// While a track plays, the play button shows the pause image.
		assertEquals(R.drawable.pausebutton, image(R.id.play));

		// The full player opens first, so its controls can be clicked.
		click(R.id.button_show_player);
		click(R.id.previous);
		awaitPoll("previous", () -> text(R.id.titleText).equals("One"));
		click(R.id.next);
		awaitPoll("next", () -> text(R.id.titleText).equals("Two"));
		click(R.id.play);
		// Play while playing pauses, and the button turns back to the play image.
		awaitPoll("pause", () -> renderer().getState() == TransportState.Paused);
		assertEquals(R.drawable.playbutton, image(R.id.play));
		click(R.id.loop);
		click(R.id.random);
		awaitPoll("repeat and shuffle", () -> renderer().getRepeat() && renderer().getShuffle());
		// The loop and random buttons get a colour filter once repeat and shuffle are on.
		assertNotNull(button(R.id.loop).getColorFilter());
		assertNotNull(button(R.id.random).getColorFilter());
		// Half of a 60-second track is 30 seconds, so the renderer reports position 30 and the
		// view shows 0:30.
		drag(R.id.timeLine, 50);
		awaitPoll("seek", () -> renderer().getPosition() == 30);
		assertEquals("0:30", text(R.id.currentTime));
		drag(R.id.volumeBar, 80);
		awaitPoll("volume", () -> renderer().getVolume() == 80);
		assertEquals(80, ((SeekBar) activity.findViewById(R.id.volumeBar)).getProgress());
		click(R.id.mute);
		awaitPoll("mute", () -> renderer().getMute());
		assertEquals(R.drawable.mute, image(R.id.mute));
		// Muted, the volume bar shows 0 although the volume was 80.
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.volumeBar)).getProgress());

		click(R.id.button_hide_player);
		click(R.id.play_mini);
		awaitPoll("play", () -> renderer().getState() == TransportState.Playing);
		assertEquals(R.drawable.pausebutton, image(R.id.play_mini));
	}

	@Test
	public void controlsOffUntilARendererIsCurrent() throws Exception {
		fixture = new Fixture("Home", "Abba/01 One.wav");
		// The app's requests wait, as on a slow network, so no renderer is current yet.
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is collected into the list instead of run, so no renderer becomes current
		// during start.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity = fixture.start();
		assertFalse(activity.findViewById(R.id.mute).isEnabled());
		assertFalse(activity.findViewById(R.id.play).isEnabled());
		// The normal executor is restored before the held requests run on the thread pool, so the
		// phone can become current.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable request : held)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
		fixture.await("the phone is current", () -> activity.findViewById(R.id.mute).isEnabled());
	}

	@Test
	public void seekBarSeeksOnThePhone() throws Exception {
		fixture = new Fixture("Home");
		Fixture.wav(fixture.add("Music/01 One.wav"), 60);
		activity = fixture.start();
		fixture.await("the phone", () -> renderer() != null);
		fixture.tap((ListView) activity.findViewById(R.id.filesList), "One");
		fixture.await("One plays on the phone", () -> text(R.id.totalTime).equals("1:00"));
		click(R.id.button_show_player);
		drag(R.id.timeLine, 50);
		// The phone keeps playing after the seek, so any time from 0:30 to 0:39 counts.
		fixture.await("the phone's player at 0:3x", () -> text(R.id.currentTime).startsWith("0:3"));
	}

	@Test
	public void playerPanelShowsAndHides() throws Exception {
		fixture = new Fixture("Home", "01 One.wav");
		activity = fixture.start();
		View full = activity.findViewById(R.id.player_max_area);
		View mini = activity.findViewById(R.id.player_min_area);
		assertEquals(View.GONE, full.getVisibility());

		click(R.id.button_show_player);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(View.GONE, mini.getVisibility());
		// While the full player shows, the main area is invisible but keeps its place.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_area).getVisibility());
		click(R.id.button_hide_player);
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_area).getVisibility());

		click(R.id.button_show_player);
		// The back key hides the full player as the hide button does, after the same animation.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		animate();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, mini.getVisibility());
	}

	/**
	 * Clicks a view of the screen and runs the app, with the panel's animation.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		// Every click is followed by the animation time, so visibility checks see the end state.
		animate();
	}

	private void animate() {
		// 400 ms of main looper time covers the panel's animation, then the host's queued work
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		fixture.host.idle();
	}

	/**
	 * A user's touch on a seek bar at the given percent of its track.
	 */
	private void drag(int id, int percent) {
		SeekBar bar = (SeekBar) activity.findViewById(id);
		// x is the left padding plus the track's width times the percent: for example, a width of
		// 1000 with no padding at 50 percent gives x = 500.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap at x, not a drag along the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		fixture.host.idle();
	}

	/**
	 * Waits for a poll of the renderers after this moment that makes the condition hold, so what
	 * is checked comes from the renderer, not from the app's own guess.
	 */
	private void awaitPoll(String what, final Callable<Boolean> condition) {
		final UPnPRenderer before = renderer();
		// The condition counts only once getCurrentRenderer returns a different object from the
		// one at the call, so a value set on the old object alone cannot satisfy it.
		fixture.await(what, () -> renderer() != before && condition.call());
	}

	private static UPnPRenderer renderer() {
		return Model.getInstance().getCurrentRenderer();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ImageButton button(int id) {
		return (ImageButton) activity.findViewById(id);
	}

	private int image(int id) {
		// Tells the images apart by the resource id Robolectric records for the drawable.
		return shadowOf(button(id).getDrawable()).getCreatedFromResId();
	}
}
