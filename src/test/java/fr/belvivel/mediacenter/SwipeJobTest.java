package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With swipe views, a tap on the playing area slides the playlist in, a tap on the
 * browsing area slides it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeJobTest {

	@Test
	public void tapsSlideBetweenFilesAndPlaylist() throws Exception {
		MainActivity activity = new Fixture("Home", "Gold/01 Waterloo.wav").start();
		View playing = activity.findViewById(R.id.playingArea);
		View files = activity.findViewById(R.id.filesList);
		View playlist = activity.findViewById(R.id.playlistList);
		float third = activity.getResources().getDisplayMetrics().widthPixels / 3;
		assertFalse(playlist.isEnabled());

		playing.performClick();
		slide();
		assertEquals(-third, playing.getTranslationX(), 0.5f);
		assertTrue(playlist.isEnabled());
		assertFalse(files.isEnabled());

		activity.findViewById(R.id.browsingArea).performClick();
		slide();
		assertEquals(0, playing.getTranslationX(), 0.5f);
		assertTrue(files.isEnabled());
		assertFalse(playlist.isEnabled());
	}

	/**
	 * Runs the slide's animation to its end.
	 */
	static void slide() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Consts.SWIPE_VIEWS_ANIMATION_DURATION + 50));
	}
}
