/*
 * These tests build a SectionAdapter over a ListAdapter and feed it lists of container MediaFiles
 * made from titles. They check when sections appear, the order of headers and items, how positions
 * map once headers are counted, and how a further page merges into the sections already there. The
 * rows helper tells headers from items by isEnabled: a header is read from its view, an item by
 * its title.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the file list's sections: when they show, where items and headers go, and how a
 * further page joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionAdapterTest {

	private SectionAdapter adapter;

	@Before
	public void setUp() {
		// Model is a singleton shared across tests, so its current folder is cleared before each
		// adapter is built.
		Model.getInstance().currentFolder = null;
		Context context = RuntimeEnvironment.getApplication();
		adapter = new SectionAdapter(context, new ListAdapter(context, true, R.layout.files_list_item,
				R.layout.devices_dms_list_selector), R.layout.files_list_section, R.id.fileHeaderName);
	}

	@Test
	public void sectionsFrom15ItemsIn3LettersWithOthersUnderHash() throws Exception {
		// Fourteen items spread over three letters give no sections, so fifteen is the smallest
		// count tried that can.
		adapter.setArray(files("Ant", "Bee", "Cat", "Ape", "Bat", "Cow", "Asp", "Boa", "Cod", "Auk", "Bug", "Cub",
				"Ass", "Bud"), true, false);
		assertEquals("14 items give no sections", "", adapter.getSections());
		// Fifteen items, but only A and B occur, so there are still no sections.
		adapter.setArray(files("A1", "B1", "A2", "B2", "A3", "B3", "A4", "B4", "A5", "B5", "A6", "B6", "A7", "B7", "A8"),
				true, false);
		assertEquals("two letters give no sections", "", adapter.getSections());

		// Titles that start with no plain letter, such as 9 lives and Élan, go under the # header,
		// which comes first. Case is ignored, so alpha goes under A. Within a section the input
		// order stays: Apple, Avocado, Apricot, Acorn are not sorted.
		ArrayList<MediaFile> list = files("Bravo", "alpha", "Charlie", "9 lives", "Apple", "Banana", "Élan", "Cherry",
				"Avocado", "Berry", "Cocoa", "Apricot", "Blue", "Coral", "Acorn");
		List<?> shown = adapter.setArray(list, true, false);
		assertEquals(Arrays.asList("#", "9 lives", "Élan", "A", "alpha", "Apple", "Avocado", "Apricot", "Acorn", "B",
				"Bravo", "Banana", "Berry", "Blue", "C", "Charlie", "Cherry", "Cocoa", "Coral"), rows());
		assertEquals("the list returned is the one shown", adapter.getArray(true), shown);

		// With sections off, the same fifteen items show with no headers, so the count is 15.
		adapter.setArray(list, false, false);
		assertEquals("sections not asked for", 15, adapter.getCount());
	}

	@Test
	public void positionsSkipHeaders() throws Exception {
		adapter.setArray(files("Bravo", "alpha", "Charlie", "9 lives", "Apple", "Banana", "Élan", "Cherry", "Avocado",
				"Berry", "Cocoa", "Apricot", "Blue", "Coral", "Acorn"), true, false);
		// Rows: # 9 lives Élan | A alpha Apple Avocado Apricot Acorn | B ... | C Charlie ...
		assertEquals(Arrays.asList(0, 3, 9, 14), Arrays.asList(adapter.getPositionForSection(0),
				adapter.getPositionForSection(1), adapter.getPositionForSection(2), adapter.getPositionForSection(3)));
		// Row 13 is Blue, in section B, which has index 2 after # and A.
		assertEquals(2, adapter.getSectionForPosition(13));
		// Row 15 is Charlie. Four headers come before it, so its item index is 15 - 4 = 11.
		assertEquals(11, adapter.getIndexForPosition(15));
	}

	@Test
	public void furtherPageJoinsItsSections() throws Exception {
		ArrayList<MediaFile> list = files("Bravo", "alpha", "Charlie", "9 lives", "Apple", "Banana", "Élan", "Cherry",
				"Avocado", "Berry", "Cocoa", "Apricot", "Blue", "Coral", "Acorn");
		// The first page's returned list, already grouped, is extended with the new page, and the
		// last flag marks it as a further page.
		ArrayList<MediaFile> content = new ArrayList<MediaFile>(adapter.setArray(list, true, false));
		content.addAll(files("Dune", "Acacia", "Bingo", "7 seas", "Delta"));
		adapter.setArray(content, true, true);
		// Each new item joins its existing section at the end: 7 seas under #, Acacia under A,
		// Bingo under B. Dune and Delta open a new D section after C.
		assertEquals(Arrays.asList("#", "9 lives", "Élan", "7 seas", "A", "alpha", "Apple", "Avocado", "Apricot",
				"Acorn", "Acacia", "B", "Bravo", "Banana", "Berry", "Blue", "Bingo", "C", "Charlie", "Cherry", "Cocoa",
				"Coral", "D", "Dune", "Delta"), rows());
	}

	/**
	 * What the list shows: a header's letter, or an item's title.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int position = 0; position < adapter.getCount(); position++)
			rows.add(adapter.isEnabled(position) ? ((MediaFile) adapter.getItem(position)).title()
					: Fixture.text(adapter.getView(position, null, null)));
		return rows;
	}

	private static ArrayList<MediaFile> files(String... titles) throws Exception {
		ArrayList<MediaFile> files = new ArrayList<MediaFile>();
		for (String title : titles)
			files.add(new MediaFile(new JSONObject().put("id", title).put("title", title).put("class", "object.container")));
		return files;
	}
}
