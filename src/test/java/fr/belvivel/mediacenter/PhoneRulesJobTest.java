/*
 * Runs the phone's player from the main screen's lists and buttons. It covers tracks playing to
 * their end, the playlist and its position shown again by a newly started activity, next and
 * previous with shuffle and repeat, and the volume bar and mute writing AudioManager's music
 * stream.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's own playback rules (LocalPlayerManager) as the main screen drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesJobTest {

	@Test
	public void trackEndPlaysNextAndPlaylistSurvivesRestart() throws Exception {
		Fixture fixture = new Fixture("Home");
		Fixture.wav(fixture.add("Music/Abba/01 A.wav"), 1);
		Fixture.wav(fixture.add("Music/Abba/02 B.wav"), 1);
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		fixture.tap(files, "Abba");
		fixture.tap(files, "A");
		fixture.tap(files, "B");
		// Tapping A in the playlist after B makes A the shown track, so the wait below can see the
		// end of A move on to B.
		fixture.tap((ListView) activity.findViewById(R.id.playlistList), "A");
		final TextView title = (TextView) activity.findViewById(R.id.titleText);
		assertEquals("A", title.getText().toString());

		final Model model = Model.getInstance();
		fixture.await("the end of A plays B", () -> "B".equals(title.getText().toString())
				&& model.getCurrentRenderer().getState() == TransportState.Playing);
		// B is the last entry, so its end stops the player instead of moving on.
		fixture.await("the end of the last track stops", () -> model.getCurrentRenderer().getState() == TransportState.Stopped);

		// A second start must read the saved playlist back: B shown, 2 entries counted, row 1
		// checked.
		activity = fixture.start();
		final TextView again = (TextView) activity.findViewById(R.id.titleText);
		fixture.await("the new instance shows the saved track", () -> "B".equals(again.getText().toString()));
		assertEquals(activity.getString(R.string.nb_files_in_playlist) + " 2",
				((TextView) activity.findViewById(R.id.nb_tracks)).getText().toString());
		assertEquals(1, ((ListView) activity.findViewById(R.id.playlistList)).getCheckedItemPosition());
	}

	@Test
	public void nextAndPreviousFollowShuffleAndRepeatAndVolumeGoesToAudioManager() throws Exception {
		Fixture fixture = new Fixture("Home");
		for (String name : new String[] { "01 A", "02 B", "03 C" })
			Fixture.wav(fixture.add("Music/Abba/" + name + ".wav"), 30);
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		fixture.tap(files, "Abba");
		fixture.tap(files, "A");
		fixture.tap(files, "B");
		fixture.tap(files, "C");
		TextView title = (TextView) activity.findViewById(R.id.titleText);

		click(fixture, R.id.next);
		// C, the last of three, stays shown, since without repeat next does not wrap.
		assertEquals("no wrap without repeat", "C", title.getText().toString());
		click(fixture, R.id.random);
		click(fixture, R.id.next);
		String first = title.getText().toString();
		click(fixture, R.id.next);
		String second = title.getText().toString();
		// With shuffle on, the order starts at the playing C, so the next two steps show A and B
		// in either order.
		assertEquals("the shuffle order goes on from C to the others", new HashSet<String>(Arrays.asList("A", "B")),
				new HashSet<String>(Arrays.asList(first, second)));
		click(fixture, R.id.next);
		assertEquals("the end of the shuffle order", second, title.getText().toString());
		click(fixture, R.id.loop);
		click(fixture, R.id.next);
		assertEquals("repeat wraps to the start of the order", "C", title.getText().toString());
		// With repeat on, next wrapped from the order's end to C, and previous wraps back to the
		// end.
		click(fixture, R.id.previous);
		assertEquals("and back", second, title.getText().toString());

		AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar volume = (SeekBar) activity.findViewById(R.id.volumeBar);
		activity.onProgressChanged(volume, 60, true);
		// The bar's 0 to 100 maps onto the stream's range with integer division: with a maximum of
		// 15, 60 × 15 / 100 = 9.
		assertEquals(60 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(fixture, R.id.mute);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Mute sets the stream to 0 and the bar shows 0; the second click restores the level set
		// before.
		assertEquals(0, volume.getProgress());
		click(fixture, R.id.mute);
		assertEquals(60 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private static void click(Fixture fixture, int id) {
		fixture.activity.findViewById(id).performClick();
		fixture.host.idle();
	}
}
