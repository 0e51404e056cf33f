// Stand-in for org.videolan.libvlc.EventHandler of the old LibVLC Android API (not served here).
// The constants are the libvlc_event_e values that the real class exposes.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Forwards the player's events to every added Handler as a Message whose data Bundle holds
 * "event" and, for MediaPlayerPositionChanged, "data" (the played fraction).
 */
public class EventHandler {
	public static final int MediaPlayerPlaying          = 0x104;
	public static final int MediaPlayerPaused           = 0x105;
	public static final int MediaPlayerStopped          = 0x106;
	public static final int MediaPlayerEndReached       = 0x109;
	public static final int MediaPlayerEncounteredError = 0x10a;
	public static final int MediaPlayerPositionChanged  = 0x10c;

	private static final EventHandler instance = new EventHandler();
	private final ArrayList<Handler> handlers = new ArrayList<>();

	public static EventHandler getInstance() {
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	/**
	 * Sends one event to every added Handler; data is only put for MediaPlayerPositionChanged.
	 */
	synchronized void callback(int event, float data) {
		for (Handler handler : handlers) {
			Bundle b = new Bundle();
			b.putInt("event", event);
			if (event == MediaPlayerPositionChanged)
				b.putFloat("data", data);
			Message msg = Message.obtain();
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
