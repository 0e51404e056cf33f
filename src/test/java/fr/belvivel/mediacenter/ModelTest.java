package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The model's copy of a remote renderer's playlist: the fake edits, made before the renderer
 * answers, keep the current index on its track, and mark the copy as out of step until the
 * next poll.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	private static final List<String> TRACKS = Arrays.asList("A", "B", "C", "D", "E");

	@Test
	public void moveKeepsTheCurrentIndexOnItsTrack() throws Exception {
		for (int from = 0; from < TRACKS.size(); from++) {
			for (int to = 0; to < TRACKS.size(); to++) {
				Model model = model(2);
				// The playlist view moves the rows of the model's copy; the model moves the index.
				List<MediaFile> playlist = model.getCurrentPlaylist();
				playlist.add(to, playlist.remove(from));
				model.fakeMoveInCurrentPlaylist(from, to);
				assertEquals("move " + from + " to " + to, "C", playlist.get(model.getCurrentIndex()).title());
			}
		}
	}

	@Test
	public void removeKeepsTheCurrentIndexOnItsTrackOrTheNextOne() throws Exception {
		Model model = model(2);
		model.fakeRemoveFromCurrentPlaylist(4);
		assertCurrent(model, "[A, B, C, D]", "C");
		model.fakeRemoveFromCurrentPlaylist(0);
		assertCurrent(model, "[B, C, D]", "C");
		model.fakeRemoveFromCurrentPlaylist(1);
		assertCurrent(model, "[B, D]", "D");
	}

	@Test
	public void clearThenAddStartsAgainAtTheTop() throws Exception {
		Model model = model(3);
		model.fakeClearCurrentPlaylist();
		assertEquals(0, model.getCurrentPlaylist().size());
		assertEquals(0, model.getCurrentIndex());
		assertEquals(0, model.fakeAddToCurrentPlaylist(track("F")));
		assertEquals(1, model.fakeAddToCurrentPlaylist(track("G")));
		assertCurrent(model, "[F, G]", "F");
	}

	@Test
	public void anEditLeavesTheCopyOutOfStepUntilTheNextPoll() throws Exception {
		Model model = model(2);
		UPnPRenderer polled = renderer(2, "A", "B", "C", "D", "E");
		assertTrue(model.hasSamePlaylistThan(polled));
		model.fakeMoveInCurrentPlaylist(0, 1);
		assertFalse(model.hasSamePlaylistThan(polled));
		model.setCurrentRenderer(polled);
		assertTrue(model.hasSamePlaylistThan(renderer(2, "A", "B", "C", "D", "E")));
	}

	/**
	 * A new model on the music category whose current renderer is remote and holds the tracks
	 * A to E, with current the index of the playing one.
	 */
	private static Model model(int current) throws Exception {
		Field instance = Model.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Model model = Model.getInstance();
		model.setCategory(MediaType.Audio);
		model.setCurrentRenderer(renderer(current, TRACKS.toArray(new String[0])));
		return model;
	}

	private static UPnPRenderer renderer(int index, String... titles) throws Exception {
		JSONArray playlist = new JSONArray();
		for (String title : titles)
			playlist.put(track(title).asJson().toString());
		return new UPnPRenderer(new JSONObject().put("uuid", "r").put("playingCategory", 0)
				.put("audioPlaylist", playlist).put("audioPlaylistIndex", index));
	}

	private static MediaFile track(String title) throws Exception {
		return new MediaFile(new JSONObject().put("title", title).put("class", "object.item.audioItem.musicTrack"));
	}

	private static void assertCurrent(Model model, String titles, String current) {
		List<String> shown = new ArrayList<String>();
		for (MediaFile file : model.getCurrentPlaylist())
			shown.add(file.title());
		assertEquals(titles, shown.toString());
		assertEquals(current, model.getCurrentPlaylist().get(model.getCurrentIndex()).title());
	}
}
