package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist of a remote renderer: a tap plays an entry, a drag moves it, the row's
 * button removes it, the clear button empties the playlist; the renderer follows at each poll.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {

	@Test
	public void playlistPlaysMovesRemovesAndClears() throws Exception {
		Fixture fixture = new Fixture("Home", "Gold/01 Waterloo.wav", "Gold/02 Mamma Mia.wav", "Gold/03 SOS.wav");
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		ListView playlist = (ListView) activity.findViewById(R.id.playlistList);
		TextView count = (TextView) activity.findViewById(R.id.nb_tracks);
		fixture.pickRenderer("Living Room");
		fixture.tap(files, "Gold");
		fixture.tap(files, "Waterloo");
		fixture.tap(files, "Mamma Mia");
		fixture.tap(files, "SOS");
		activity.findViewById(R.id.playingArea).performClick();
		SwipeJobTest.slide();
		awaitRenderer(fixture, "[Waterloo, Mamma Mia, SOS] playing 2");
		assertEquals(activity.getString(R.string.nb_files_in_playlist) + " 3", count.getText().toString());

		// A quick move past the checked row: the check stays on its entry.
		fixture.tap(playlist, "Mamma Mia");
		awaitRenderer(fixture, "[Waterloo, Mamma Mia, SOS] playing 1");
		assertEquals(0, drag(fixture, playlist, 0, 2));
		awaitRenderer(fixture, "[Mamma Mia, SOS, Waterloo] playing 0");
		drag(fixture, playlist, 2, 0);

		fixture.tap(playlist, "Waterloo");
		awaitRenderer(fixture, "[Waterloo, Mamma Mia, SOS] playing 0");

		drag(fixture, playlist, 0, 1, 2);
		awaitRenderer(fixture, "[Mamma Mia, SOS, Waterloo] playing 2");
		assertEquals("Waterloo", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());

		fixture.row(playlist, "Mamma Mia").findViewById(R.id.listactionbutton).performClick();
		awaitRenderer(fixture, "[SOS, Waterloo] playing 1");
		assertEquals(activity.getString(R.string.nb_files_in_playlist) + " 2", count.getText().toString());

		activity.findViewById(R.id.clearButton).performClick();
		awaitRenderer(fixture, "[] playing 0");
		assertEquals(View.GONE, count.getVisibility());
		assertEquals(TransportState.Stopped, Model.getInstance().getCurrentRenderer().getState());
	}

	/**
	 * Waits for the poll that brings the renderer's playlist and index, then checks that the
	 * playlist view shows the same, with the playing entry checked.
	 */
	private static void awaitRenderer(Fixture fixture, String expected) {
		ListView playlist = (ListView) fixture.activity.findViewById(R.id.playlistList);
		fixture.await("the renderer holds " + expected, () -> {
			UPnPRenderer renderer = Model.getInstance().getCurrentRenderer();
			List<String> titles = new ArrayList<String>();
			for (MediaFile file : renderer.getPlaylist(MediaType.Audio))
				titles.add(file.title());
			return expected.equals(titles + " playing " + renderer.getPlaylistIndex(MediaType.Audio));
		});
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < playlist.getAdapter().getCount(); i++)
			shown.add(((MediaFile) playlist.getAdapter().getItem(i)).title());
		String checked = shown.isEmpty() ? "0" : String.valueOf(playlist.getCheckedItemPosition());
		assertEquals(expected, shown + " playing " + checked);
	}

	/**
	 * A long press on row from, then the finger moves over the given rows, one move each, and
	 * lifts on the last; returns the row checked before it lifts.
	 */
	private static int drag(Fixture fixture, ListView list, int from, int... rows) {
		float x = list.getWidth() / 2;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, middle(list, from), 0));
		long press = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(press));
		for (int i = 0; i < rows.length; i++) {
			list.dispatchTouchEvent(
					MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, middle(list, rows[i]), 0));
			if (i < rows.length - 1)
				fixture.host.idle();
		}
		int checked = list.getCheckedItemPosition();
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
				middle(list, rows[rows.length - 1]), 0));
		fixture.host.idle();
		return checked;
	}

	private static float middle(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return (row.getTop() + row.getBottom()) / 2f;
	}
}
