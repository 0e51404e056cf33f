package fr.belvivel.mediacenter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import fr.belvivel.mediacenter.host.AndroidHost;

/**
 * Test data and start-up shared by the job tests: folders of WAV files that the UPnP stand-in
 * serves as the network's media servers, and the app started on them as a user starts it.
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
