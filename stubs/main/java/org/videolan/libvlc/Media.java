// Stand-in for org.videolan.libvlc.Media of the old LibVLC Android API (not served here).
package org.videolan.libvlc;

/**
 * One media of a MediaList, by its MRL (a file:// or http:// URI).
 */
public class Media {
	final String mrl;

	public Media(LibVLC libVLC, String mrl) {
		this.mrl = mrl;
	}
}
