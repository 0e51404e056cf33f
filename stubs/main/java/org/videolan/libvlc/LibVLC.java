// Stand-in for org.videolan.libvlc.LibVLC of the old LibVLC Android API (not served here).
// It renders and sounds nothing: it keeps the player's state and sends the events of the real engine.
package org.videolan.libvlc;

import android.content.Context;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The player. Starting sends MediaPlayerPlaying once the media's length is read, then a timer
 * thread sends MediaPlayerPositionChanged every 250 ms and MediaPlayerEndReached at the length.
 * The length is the real one for what javax.sound reads (WAV, AIFF, AU), else 0 (no end).
 * A media that cannot be opened sends MediaPlayerEncounteredError.
 */
public class LibVLC {
	private static final long TICK = 250;
	private static LibVLC instance;

	private final MediaList mediaList = new MediaList();
	private Media media;
	/** One of the EventHandler player constants; Playing while not running is still opening. */
	private int state = EventHandler.MediaPlayerStopped;
	/** Length in ms, -1 while unknown. */
	private long length = -1;
	/** Time played in ms, up to since while running. */
	private long time;
	/** True while the time runs (playing, not opening), from since (ms of System.nanoTime). */
	private boolean running;
	private long since;
	/** Bumped on every change, so that an older timer thread ends. */
	private int session;

	public static synchronized LibVLC getInstance() {
		if (instance == null)
			instance = new LibVLC();
		return instance;
	}

	// Options of the real engine; nothing is rendered here, so they change nothing.
	public void setHardwareAcceleration(int mode) {}
	public void setSubtitlesEncoding(String encoding) {}
	public void setAout(int aout) {}
	public void setVout(int vout) {}
	public void setTimeStretching(boolean enable) {}
	public void setChroma(String chroma) {}
	public void setVerboseMode(boolean verbose) {}
	public void setVolume(int volume) {}
	public void init(Context context) {}
	public void attachSurface(Surface surface, IVideoPlayer player) {}
	public void detachSurface() {}
	public void closeAout() {}

	/**
	 * Paths become file:// URIs; URIs (http://...) stay as they are.
	 */
	public static String PathToURI(String path) {
		if (path.contains("://"))
			return path;
		return "file://" + new File(path).getAbsoluteFile().toURI().getRawPath();
	}

	public MediaList getMediaList() {
		return mediaList;
	}

	public synchronized void playIndex(int index) {
		media = mediaList.get(index);
		length = -1;
		time = 0;
		start();
	}

	/**
	 * Resumes a paused media, or plays a stopped or ended one again from its start.
	 */
	public synchronized void play() {
		if (media == null || state == EventHandler.MediaPlayerPlaying)
			return;
		if (state != EventHandler.MediaPlayerPaused)
			time = 0;
		start();
	}

	public synchronized void pause() {
		if (state != EventHandler.MediaPlayerPlaying)
			return;
		time = time();
		running = false;
		session++;
		state = EventHandler.MediaPlayerPaused;
		EventHandler.getInstance().callback(state, 0);
	}

	public synchronized void stop() {
		if (media == null || state == EventHandler.MediaPlayerStopped)
			return;
		time = 0;
		running = false;
		session++;
		state = EventHandler.MediaPlayerStopped;
		EventHandler.getInstance().callback(state, 0);
	}

	public synchronized void destroy() {
		session++;
		media = null;
		running = false;
		state = EventHandler.MediaPlayerStopped;
	}

	public synchronized void setTime(long ms) {
		time = length > 0 ? Math.max(0, Math.min(ms, length)) : Math.max(0, ms);
		since = now();
	}

	/** Length of the media in ms, 0 when unknown. */
	public synchronized long getLength() {
		return Math.max(length, 0);
	}

	private void start() {
		state = EventHandler.MediaPlayerPlaying;
		running = false;
		final int run = ++session;
		final String mrl = media.mrl;
		final boolean known = length >= 0;
		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				tick(run, known ? -1 : readLength(mrl));
			}
		}, "LibVLC stand-in");
		timer.setDaemon(true);
		timer.start();
	}

	/**
	 * Runs on the timer thread: opens the media (read is its length, -1 if known already, -2 if
	 * it cannot be opened), then reports the position until the end or the next change.
	 */
	private void tick(int run, long read) {
		synchronized (this) {
			if (run != session)
				return;
			if (read == -2) {
				session++;
				state = EventHandler.MediaPlayerStopped;
				EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError, 0);
				return;
			}
			if (read != -1)
				length = read;
			running = true;
			since = now();
			EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, 0);
		}
		while (true) {
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (run != session || length == 0)
					return;
				long t = time();
				if (t >= length) {
					time = length;
					running = false;
					session++;
					state = EventHandler.MediaPlayerEndReached;
					EventHandler.getInstance().callback(state, 0);
					return;
				}
				EventHandler.getInstance().callback(EventHandler.MediaPlayerPositionChanged, (float) t / length);
			}
		}
	}

	/**
	 * Length in ms through javax.sound.sampled, 0 for a format that it does not read, -2 when
	 * the media cannot be opened.
	 */
	private static long readLength(String mrl) {
		try (InputStream in = new BufferedInputStream(new URL(mrl).openStream())) {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
			long frames = format.getFrameLength();
			float rate = format.getFormat().getFrameRate();
			return frames > 0 && rate > 0 ? (long) (frames * 1000.0 / rate) : 0;
		} catch (UnsupportedAudioFileException e) {
			return 0;
		} catch (IOException e) {
			return -2;
		}
	}

	private long time() {
		return running ? time + now() - since : time;
	}

	private static long now() {
		return System.nanoTime() / 1000000;
	}
}
