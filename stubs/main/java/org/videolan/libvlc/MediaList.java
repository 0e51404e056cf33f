// Stand-in for org.videolan.libvlc.MediaList of the old LibVLC Android API (not served here).
package org.videolan.libvlc;

import java.util.ArrayList;

/**
 * The list of media that LibVLC.playIndex picks from.
 */
public class MediaList {
	final ArrayList<Media> media = new ArrayList<>();

	public synchronized void clear() {
		media.clear();
	}

	/**
	 * noVideo changes nothing here, as nothing is rendered.
	 */
	public synchronized void add(Media m, boolean noVideo) {
		media.add(m);
	}

	synchronized Media get(int index) {
		return media.get(index);
	}
}
