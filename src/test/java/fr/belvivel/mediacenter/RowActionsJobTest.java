/*
 * Four tests tap the action button of a row in the files list, take the PopupMenu that Robolectric
 * last recorded, and fire its items by id. The results are read back as the playlist view's titles
 * followed by the Model's playing index. Track menus add, play, play all or add all, and each
 * changes the phone's playlist. Album menus add, play or open an album. One test runs on a remote
 * renderer and checks the current index. Another feeds 501 tracks to reach the playlist's limit.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The action button of a track row and of an album row opens its menu, whose actions
 * fill the phone's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class RowActionsJobTest {

	@Test
	public void trackMenuPlaysAndAdds() throws Exception {
		// The album's cover is a row too, before the tracks.
		Fixture fixture = new Fixture("Home", "Gold/cover.jpg", "Gold/01 Waterloo.wav", "Gold/02 Mamma Mia.wav",
				"Gold/03 SOS.wav");
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		// The cover row comes before Waterloo, so every track row sits one place further down than
		// its track number.
		fixture.tap(files, "Gold");

		// The track menu has four items, and this test fires each of them in turn.
		Menu menu = menu(fixture, files, "Mamma Mia");
		assertEquals(4, menu.size());
		menu.performIdentifierAction(R.id.action_add, 0);
		// Mamma Mia was added to an empty playlist at index 0, and play appends SOS at index 1 and
		// plays it, giving playing 1.
		menu(fixture, files, "SOS").performIdentifierAction(R.id.action_play, 0);
		assertEquals("[Mamma Mia, SOS] playing 1", playlist(fixture));
		// Play all from Mamma Mia appends Mamma Mia and SOS, the tracks from the tapped row to the
		// folder's end, and plays the first of them, now at index 2.
		menu(fixture, files, "Mamma Mia").performIdentifierAction(R.id.action_play_all, 0);
		assertEquals("[Mamma Mia, SOS, Mamma Mia, SOS] playing 2", playlist(fixture));
		// Add all from Waterloo appends Waterloo, Mamma Mia and SOS, and the playing index stays
		// at 2.
		menu(fixture, files, "Waterloo").performIdentifierAction(R.id.action_add_all, 0);
		assertEquals("[Mamma Mia, SOS, Mamma Mia, SOS, Waterloo, Mamma Mia, SOS] playing 2", playlist(fixture));
		// The title follows the playing entry at index 2, not the last entry added.
		assertEquals("Mamma Mia", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void playAllFromATrackOnARemoteRendererMarksThatTrack() throws Exception {
		Fixture fixture = new Fixture("Home", "Gold/01 Waterloo.wav", "Gold/02 Mamma Mia.wav", "Gold/03 SOS.wav");
		fixture.start();
		fixture.pickRenderer("Living Room");
		ListView files = (ListView) fixture.activity.findViewById(R.id.filesList);
		fixture.tap(files, "Gold");
		// Waterloo takes index 0, so the entry for the tapped Mamma Mia lands at 1, and the
		// current index must point there.
		menu(fixture, files, "Waterloo").performIdentifierAction(R.id.action_add, 0);
		menu(fixture, files, "Mamma Mia").performIdentifierAction(R.id.action_play_all, 0);
		assertEquals(1, Model.getInstance().getCurrentIndex());
	}

	@Test
	public void albumMenuOpensPlaysAndAdds() throws Exception {
		Fixture fixture = new Fixture("Home", "Abba/Gold/01 Waterloo.wav", "Abba/Gold/02 SOS.wav",
				"Abba/Arrival/01 Dancing Queen.wav");
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		fixture.tap(files, "Abba");

		Menu menu = menu(fixture, files, "Gold");
		// The album menu has three items: add, play and open.
		assertEquals(3, menu.size());
		menu.performIdentifierAction(R.id.action_album_add, 0);
		// The album's tracks arrive after the action returns, hence the wait: Gold adds Waterloo
		// and SOS, giving two entries.
		fixture.await("the album is added", () -> Model.getInstance().getCurrentPlaylist().size() == 2);
		// Arrival brings one track, so the size reaches 3 and Dancing Queen, at index 2, plays.
		menu(fixture, files, "Arrival").performIdentifierAction(R.id.action_album_play, 0);
		fixture.await("the album plays", () -> Model.getInstance().getCurrentPlaylist().size() == 3);
		assertEquals("[Waterloo, SOS, Dancing Queen] playing 2", playlist(fixture));

		menu(fixture, files, "Gold").performIdentifierAction(R.id.action_album_open, 0);
		TextView label = (TextView) activity.findViewById(R.id.folderLabel);
		fixture.await("the album opens", () -> "Gold".equals(label.getText().toString()));
		// Looking up the SOS row checks that the list now shows Gold's tracks.
		fixture.row(files, "SOS");
	}

	@Test
	public void moreThan500TracksGiveTheLimitMessage() throws Exception {
		// The names t000 to t500 give 501 tracks, one more than the playlist takes.
		String[] names = new String[501];
		for (int i = 0; i < names.length; i++)
			names[i] = String.format("Big/t%03d.mp3", i);
		Fixture fixture = new Fixture("Home", names);
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		fixture.tap(files, "Big");
		// Add all must see the whole folder, so the test waits for all 501 rows to load.
		fixture.await("all the tracks load", () -> files.getAdapter().getCount() == 501);

		menu(fixture, files, "t000").performIdentifierAction(R.id.action_add_all, 0);
		// Add all from t000 would give 501 entries; the playlist stops at 500.
		assertEquals(500, Model.getInstance().getCurrentPlaylist().size());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The dialog's message is built from two strings on either side of the limit.
		assertEquals(activity.getString(R.string.max_files) + " 500 " + activity.getString(R.string.max_files_2), message);
	}

	/**
	 * Taps the action button of a row and returns the menu that opens.
	 */
	private static Menu menu(Fixture fixture, ListView list, String title) {
		// The row's own action button opens the menu, so the latest PopupMenu is the one for this
		// row.
		fixture.row(list, title).findViewById(R.id.listactionbutton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		return popup.getMenu();
	}

	/**
	 * The playlist as the playlist view shows it, with the playing index.
	 */
	private static String playlist(Fixture fixture) {
		// Runs pending work first, so the adapter reflects the last action.
		fixture.host.idle();
		ListView list = (ListView) fixture.activity.findViewById(R.id.playlistList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((MediaFile) list.getAdapter().getItem(i)).title());
		// The index comes from the Model, not from the list's checked row.
		return titles + " playing " + Model.getInstance().getPlayingIndex();
	}
}
