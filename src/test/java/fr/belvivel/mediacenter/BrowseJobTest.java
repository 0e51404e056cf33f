/*
 * Robolectric tests that build WAV folders with Fixture, start the app on them and drive the file
 * list as a user would, waiting with await until each step shows on screen. The first test checks
 * the full listing, the section headers, and going into an album and back. The second touches the
 * index column and checks which section comes up.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 4 and 5: browsing a server's music folder, and the fast search index of the file list.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest {

	@Test
	public void musicFolderPagedWithSectionsThenFolderAlbumAndBack() throws Exception {
		// "Abba" and 200 folders from B to Z: more than a first page and a further page of 150.
		Fixture home = new Fixture("Home", "Abba/Gold/01 Waterloo.wav", "Abba/Gold/02 Mamma Mia.wav",
				"Abba/Gold/03 Dancing Queen.wav");
		List<String> names = new ArrayList<String>(Arrays.asList("Abba"));
		// 'B' + i % 25 cycles through the 25 letters B to Z, so i = 0 gives B000 and i = 26 gives
		// C026. getName keeps only the folder's name for the expected list.
		for (int i = 0; i < 200; i++)
			names.add(home.add(String.format("Music/%c%03d", 'B' + i % 25, i)).getName());
		Collections.sort(names);
		MainActivity activity = home.start();
		final ListView files = (ListView) activity.findViewById(R.id.filesList);
		// 201 folders plus one header for each letter A to Z make 227 rows, a count reached only
		// once every page has loaded.
		home.await("the music folder is listed whole, with a header per letter", () -> files.getCount() == 201 + 26);
		List<String> titles = new ArrayList<String>();
		// currentFolderContent holds the folders without headers, so it compares directly with the
		// sorted names.
		for (MediaFile file : Model.getInstance().currentFolderContent)
			titles.add(file.title());
		assertEquals(names, titles);
		// Row 0 is A's header and row 1 is Abba, so row 2 is B's header.
		assertEquals("A", Fixture.text(files.getAdapter().getView(0, null, files)));
		assertEquals("B", Fixture.text(files.getAdapter().getView(2, null, files)));
		assertEquals(View.GONE, activity.findViewById(R.id.filesHeader).getVisibility());

		home.tap(files, "Abba");
		home.await("Abba is opened", () -> files.getCount() == 1);
		assertEquals(Arrays.asList("Gold"), Fixture.rows(files));
		home.tap(files, "Gold");
		home.await("the album is opened", () -> files.getCount() == 3);
		assertEquals(Arrays.asList("1. Waterloo", "2. Mamma Mia", "3. Dancing Queen"), Fixture.rows(files));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filesHeader).getVisibility());
		assertEquals("Gold", label(activity, R.id.folderLabel));
		assertEquals("Abba", label(activity, R.id.back));

		activity.findViewById(R.id.back).performClick();
		home.await("back shows Abba", () -> files.getCount() == 1);
		assertEquals(Arrays.asList("Gold"), Fixture.rows(files));
		assertEquals("Abba", label(activity, R.id.folderLabel));
		activity.findViewById(R.id.back).performClick();
		home.await("back shows the music folder", () -> files.getCount() == 201 + 26);
		assertEquals(View.GONE, activity.findViewById(R.id.filesHeader).getVisibility());
	}

	@Test
	public void touchOnIndexLetterShowsItsSection() throws Exception {
		Fixture home = new Fixture("Home");
		// 'A' + i / 30 gives A for 0 to 29, B for 30 to 59 and C for 60 to 89, while i % 30
		// numbers the folders 00 to 29 within each letter.
		for (int i = 0; i < 90; i++)
			home.add(String.format("Music/%c%02d", 'A' + i / 30, i % 30));
		MainActivity activity = home.start();
		final ListView files = (ListView) activity.findViewById(R.id.filesList);
		home.await("the music folder is listed with 3 sections", () -> files.getCount() == 90 + 3);

		// The index column is at the list's right edge; B is the middle one of A, B and C.
		int[] at = new int[2];
		files.getLocationInWindow(at);
		// Two pixels in from the list's right edge, at its mid-height, in window coordinates as
		// the activity dispatches them.
		float x = at[0] + files.getWidth() - 2, y = at[1] + files.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// With three sections, half the index height maps to (int) 1.5 = 1, which is section B.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the selection and the layout it causes run before the first child is read.
		home.host.idle();

		// Outside touch mode (as here) the selection skips the header: B's first item heads the list.
		assertEquals("B00", Fixture.text(files.getChildAt(0)));
	}

	private static String label(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
