/*
 * Tests that call BrowseManager directly. start launches the app and pauses it, use picks the
 * current server by its shown name, and open and back call openFolder and goBackInHistory with a
 * Loaded callback and wait until it is filled. The tests cover which folder a server opens on, the
 * per-server cache read on going back, and an album's order.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of BrowseManager, called directly once the app has started and left the foreground
 * (so that it polls and browses no more): the category folder, the cache and the way back.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseManagerTest {

	private Fixture home;

	@Test
	public void categoryFolderFoundByNameAudioBooksOnlyWhenAlone() throws Exception {
		// These folders sit at the server's root, since add takes paths relative to the root and
		// not to Music.
		Fixture books = new Fixture("Books");
		books.add("Livres audio/Book/01 Chapter.wav");
		books.add("Ma musique/Abba/01 Waterloo.wav");
		Fixture audioBooks = new Fixture("AudioBooks");
		audioBooks.add("Livres audio/Book/01 Chapter.wav");
		Fixture photos = new Fixture("Photos");
		photos.add("Photos/beach.jpg");
		start(books, audioBooks, photos);

		use("Books");
		// Opening null asks for the server's starting folder; Books has both folders and opens Ma
		// musique.
		Loaded music = open(null);
		assertEquals("Ma musique", music.folder.title());
		assertTrue(music.root);
		assertEquals(BrowseManager.TO_CHILD_FOLDER, music.direction);
		use("AudioBooks");
		assertEquals("Livres audio", open(null).folder.title());
		use("Photos");
		// Photos has neither folder, so nothing opens: no folder, the same-folder direction and an
		// empty list.
		Loaded none = open(null);
		assertNull(none.folder);
		assertEquals(BrowseManager.SAME_FOLDER, none.direction);
		assertEquals(0, none.files.size());
	}

	@Test
	public void backReadsThisServersCacheAndExtendsAShortPage() throws Exception {
		Fixture big = new Fixture("Big", "Abba/Gold/01 Waterloo.wav");
		List<String> names = new ArrayList<String>(Arrays.asList("Abba"));
		for (int i = 0; i < 200; i++)
			names.add(big.add(String.format("Music/%c%03d", 'B' + i % 25, i)).getName());
		Collections.sort(names);
		Fixture other = new Fixture("Other", "Beatles/Help/01 Help.wav");
		start(big, other);

		use("Big");
		Loaded music = open(null);
		assertEquals(names.subList(0, 20), music.titles());
		MediaFile abba = music.file("Abba");
		// The stack holds the music folder under Abba, so going back lands on the music folder and
		// returns 150 names from its cached first page.
		Loaded back = back(music.folder, abba);
		assertEquals("the cached first page and the next ones", names.subList(0, 150), back.titles());
		assertTrue(back.root);
		assertEquals(BrowseManager.TO_PARENT_FOLDER, back.direction);

		// A folder that sorts first is added after caching; its absence shows that the page came
		// from the cache.
		big.add("Music/AAA");
		assertEquals("the cached page, without the new folder", names.subList(0, 150), back(music.folder, abba).titles());

		// The same history on Other returns that server's own music folder, so the cache is kept
		// per server.
		use("Other");
		assertEquals("the other server's folder of the same id", Arrays.asList("Beatles"),
				back(music.folder, abba).titles());
	}

	@Test
	public void backIntoAnAlbumKeepsTrackOrder() throws Exception {
		Fixture big = new Fixture("Big", "Abba/Gold/01 Waterloo.wav", "Abba/Gold/02 Mamma Mia.wav",
				"Abba/Gold/Bonus/01 Live.wav");
		start(big);

		use("Big");
		Loaded music = open(null);
		Loaded abba = open(music.file("Abba"));
		Loaded gold = open(abba.file("Gold"));
		// Going back from Bonus lands on Gold, whose expected content lists the Bonus folder
		// before the two tracks in their numbered order.
		Loaded back = back(music.folder, abba.folder, gold.folder, gold.file("Bonus"));
		assertEquals("Gold", back.folder.title());
		assertFalse(back.root);
		assertEquals(Arrays.asList("Bonus", "Waterloo", "Mamma Mia"), back.titles());
	}

	/**
	 * Starts the app on a small server of its own, then the given ones, and leaves it in the
	 * background once it has browsed.
	 */
	private void start(Fixture... servers) throws Exception {
		home = new Fixture("Home", "Abba/Gold/01 Waterloo.wav");
		home.start(servers);
		// Waits until a folder is shown and the list holds more servers than the given ones, so at
		// least one server besides them.
		home.await("the app has browsed", () -> Model.getInstance().currentFolder != null
				&& Model.getInstance().servers.size() > servers.length);
		home.host.mainController().pause();
		home.host.idle();
	}

	private void use(String server) {
		for (UPnPDevice device : Model.getInstance().servers)
			if (server.equals(device.getFriendlyName()))
				Model.getInstance().currentServer = device;
	}

	private Loaded open(MediaFile folder) {
		Loaded loaded = new Loaded();
		BrowseManager.getInstance().openFolder(folder, true, loaded);
		home.await("the folder is loaded", () -> loaded.files != null);
		return loaded;
	}

	private Loaded back(MediaFile... history) {
		Stack<MediaFile> stack = new Stack<MediaFile>();
		// addAll pushes in argument order, so the last folder given ends up on top of the stack.
		stack.addAll(Arrays.asList(history));
		Loaded loaded = new Loaded();
		BrowseManager.getInstance().goBackInHistory(stack, loaded);
		home.await("the parent is loaded", () -> loaded.files != null);
		return loaded;
	}

	/**
	 * What BrowseManager reports of a folder load.
	 */
	private static class Loaded implements BrowseManagerCallbackInterface {
		boolean root;
		int direction;
		MediaFile folder;
		List<MediaFile> files;

		@Override
		public void folderLoaded(boolean isRootFolder, int folderAction, MediaFile folder, ArrayList<MediaFile> mediaList,
				int nbFilesTotal) {
			root = isRootFolder;
			direction = folderAction;
			this.folder = folder;
			// The copy keeps the list as reported, whatever the app later does to its own list.
			files = new ArrayList<MediaFile>(mediaList);
		}

		@Override
		public void folderRefreshed(ArrayList<MediaFile> mediaList, int nbFilesTotal, boolean isError) {
		}

		List<String> titles() {
			List<String> titles = new ArrayList<String>();
			for (MediaFile file : files)
				titles.add(file.title());
			return titles;
		}

		MediaFile file(String title) {
			// A title that is not in the list gives index -1, and get then throws.
			return files.get(titles().indexOf(title));
		}
	}
}
