package fr.belvivel.mediacenter;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fr.belvivel.mediacenter.host.AndroidHost;

/**
 * Test data and start-up shared by the job tests: folders of WAV files that the UPnP stand-in
 * serves as the network's media servers, and the app started on them as a user starts it.
 * The stand-in listens on the app's fixed port 26100: two test runs at once on one machine need a
 * network namespace each (unshare -n sh -c 'ip link set lo up && mvn -o ...').
 */
public class Fixture {

	public final File root;
	public AndroidHost host;
	public MainActivity activity;

	/**
	 * A media server folder "<name>" holding "Music" with the given files and folders (paths
	 * relative to Music; a name ending in .wav is a track of the given seconds).
	 */
	public Fixture(String name, String... paths) throws IOException {
		root = new File(Files.createTempDirectory("mdc").toFile(), name);
		for (String path : paths)
			add("Music/" + path);
	}

	public File add(String path) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		if (path.endsWith(".wav"))
			wav(file, 2);
		else if (path.contains("."))
			Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		else
			file.mkdirs();
		return file;
	}

	/**
	 * Starts the app with these folders (and the others given) as the network's servers.
	 */
	public MainActivity start(Fixture... others) {
		StringBuilder folders = new StringBuilder(root.getPath());
		for (Fixture other : others)
			folders.append(File.pathSeparator).append(other.root.getPath());
		System.setProperty("mediacenter.folders", folders.toString());
		host = new AndroidHost();
		activity = host.launch();
		return activity;
	}

	public void await(String what, Callable<Boolean> condition) {
		assertTrue(what, host.runUntil(condition, 10000));
	}

	/**
	 * Waits for the row of the list whose media has this title, brings it on screen and returns
	 * its view (a child of the list, as a user's tap finds it).
	 */
	public View row(final ListView list, final String title) {
		final int[] position = { -1 };
		await("a row " + title, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof MediaFile
						&& title.equals(((MediaFile) list.getAdapter().getItem(i)).title()))
					position[0] = i;
			return position[0] >= 0;
		});
		list.setSelection(position[0]);
		host.idle();
		return list.getChildAt(position[0] - list.getFirstVisiblePosition());
	}

	/**
	 * Taps the row of the list whose media has this title.
	 */
	public void tap(ListView list, String title) {
		View row = row(list, title);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.idle();
	}

	/**
	 * Picks a renderer by its name in the renderer popup, once the popup lists it.
	 */
	public void pickRenderer(final String name) throws ReflectiveOperationException {
		final ListView list = (ListView) field(activity, "dmrList");
		await("the renderer " + name + " is picked", () -> {
			activity.findViewById(R.id.dmrButton).performClick();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (name.equals(((UPnPDevice) list.getAdapter().getItem(i)).getFriendlyName()))
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			UPnPRenderer current = Model.getInstance().getCurrentRenderer();
			return current != null && name.equals(current.getFriendlyName());
		});
	}

	public static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * The text that a list shows on each of its rows (a section header's letter, or the row's name).
	 */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/**
	 * The name that a row or a selector shows.
	 */
	public static String text(View row) {
		if (row instanceof TextView)
			return ((TextView) row).getText().toString();
		TextView small = (TextView) row.findViewById(R.id.itemNameSmall);
		if (small != null && small.getVisibility() == View.VISIBLE)
			return small.getText().toString();
		return ((TextView) row.findViewById(R.id.itemName)).getText().toString();
	}

	/**
	 * A mono 8 kHz 16-bit WAV of silence.
	 */
	public static void wav(File file, int seconds) throws IOException {
		int data = seconds * 8000 * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(data);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
	}
}
