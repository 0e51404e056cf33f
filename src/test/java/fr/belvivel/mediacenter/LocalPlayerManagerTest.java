/*
 * Drives LocalPlayerManager through its public calls and checks three things. The playing index
 * stays on its entry after each move or removal. Removing the playing entry starts a STOP service.
 * restart() brings back the edited list. With shuffle on, next() and previous() must walk the
 * other entries from the playing one and stop at the ends, and they do nothing on a cleared list.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.belvivel.mediacenter.host.AndroidHost;

/**
 * The rules of the phone's playlist (LocalPlayerManager): the playing index follows its entry
 * through edits, the shuffle order starts at the playing entry, and the edits are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerManagerTest {

	private LocalPlayerManager manager;

	@Before
	public void newProcess() {
		manager = restart();
	}

	@Test
	public void playingIndexFollowsItsEntryThroughMovesAndRemovesAndIsSaved() throws Exception {
		manager.openAlbumFiles(tracks("A", "B", "C", "D", "E", "F"), 0, false);
		manager.openOnPlaylist(3, MediaType.Audio);

		// A move is a removal then an insert at the target: A B C D E F becomes A C D E B F, so D,
		// playing at 3, must shift down to 2.
		manager.moveInPlaylist(1, 4, MediaType.Audio);
		assertPlaying("D", 2);
		manager.moveInPlaylist(5, 0, MediaType.Audio);
		assertPlaying("D", 3);
		// Moves the playing entry itself: F A C D E B becomes F A C E B D, so the index goes with
		// D to 5.
		manager.moveInPlaylist(3, 5, MediaType.Audio);
		assertPlaying("D", 5);
		manager.removeFromPlaylist(0, MediaType.Audio);
		assertPlaying("D", 4);
		manager.moveInPlaylist(4, 1, MediaType.Audio);
		manager.removeFromPlaylist(3, MediaType.Audio);
		assertPlaying("D", 1);

		Application app = RuntimeEnvironment.getApplication();
		// Emptying the queue makes getNextStartedService return the first service that the removal
		// below starts.
		shadowOf(app).clearStartedServices();
		// The index stays at 1, so C, which slid into it in A C B, becomes the playing entry.
		manager.removeFromPlaylist(1, MediaType.Audio);
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals("removing the playing entry stops it", "fr.belvivel.mediacenter.STOP", stop.getAction());
		assertPlaying("C", 1);

		manager = restart();
		assertEquals(Arrays.asList("A", "C", "B"), titles(manager.getPlaylist(MediaType.Audio)));
		assertPlaying("C", 1);
	}

	@Test
	public void shuffleOrderStartsAtThePlayingEntryAfterEdits() throws Exception {
		manager.openAlbumFiles(tracks("A", "B", "C", "D", "E"), 0, false);
		manager.openOnPlaylist(2, MediaType.Audio);
		manager.setShuffle(true);
		manager.removeFromPlaylist(0, MediaType.Audio);

		// After removing A, the list is B C D E with C playing; the helper ends back on C, which
		// the move below relies on.
		assertOthersInShuffleOrder();
		manager.moveInPlaylist(manager.getPlaylistIndex(MediaType.Audio), 3, MediaType.Audio);
		assertOthersInShuffleOrder();
	}

	@Test
	public void removingThePlayingLastEntryOrClearingLeavesNextAndPreviousInRange() throws Exception {
		manager.openAlbumFiles(tracks("A", "B", "C"), 0, false);
		manager.openOnPlaylist(2, MediaType.Audio);
		manager.setShuffle(true);
		// Removing the playing last entry of A B C drops the index from 2 to 1, so B plays and the
		// order holds only A.
		manager.removeFromPlaylist(2, MediaType.Audio);
		assertPlaying("B", 1);
		assertTrue(manager.next());
		assertEquals("A", playing());
		assertFalse(manager.next());

		manager.setRepeat(true);
		manager.clearPlaylist(MediaType.Audio);
		assertFalse(manager.next());
		assertFalse(manager.previous());
	}

	/**
	 * Steps next() to the end of the order, which holds each other entry once, and previous()
	 * back to where it began.
	 */
	private void assertOthersInShuffleOrder() {
		String start = playing();
		List<String> order = new ArrayList<String>();
		while (manager.next())
			order.add(playing());
		// With three entries, i goes 1, 0, -1, so previous() must land on order[1], then order[0],
		// then the start.
		for (int i = order.size() - 2; i >= -1; i--) {
			assertTrue(manager.previous());
			assertEquals("previous walks the order back", i < 0 ? start : order.get(i), playing());
		}
		assertFalse(manager.previous());
		assertEquals(3, order.size());
		assertEquals(new HashSet<String>(Arrays.asList("B", "D", "E")), new HashSet<String>(order));
	}

	private void assertPlaying(String title, int index) {
		assertEquals(index, manager.getPlaylistIndex(MediaType.Audio));
		assertEquals(title, playing());
	}

	private String playing() {
		return manager.getPlaylist(MediaType.Audio).get(manager.getPlaylistIndex(MediaType.Audio)).title();
	}

	/**
	 * A new process on the same data.
	 */
	private static LocalPlayerManager restart() {
		new AndroidHost();
		Model.getInstance().context = RuntimeEnvironment.getApplication();
		return LocalPlayerManager.getInstance();
	}

	/**
	 * The musicTrack class makes each file an Audio item with one loopback URI named after its
	 * title.
	 */
	private static ArrayList<MediaFile> tracks(String... titles) throws Exception {
		ArrayList<MediaFile> files = new ArrayList<MediaFile>();
		for (String title : titles)
			files.add(new MediaFile(new JSONObject().put("title", title).put("class", "object.item.audioItem.musicTrack")
					.put("resources", new JSONArray().put(new JSONObject().put("uri", "http://127.0.0.1/" + title + ".wav")))));
		return files;
	}

	private static List<String> titles(List<MediaFile> files) {
		List<String> titles = new ArrayList<String>();
		for (MediaFile file : files)
			titles.add(file.title());
		return titles;
	}
}
