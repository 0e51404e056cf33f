// Stand-in for org.videolan.libvlc.IVideoPlayer of the old LibVLC Android API (not served here).
package org.videolan.libvlc;

import android.view.Surface;

/**
 * What a video screen gives LibVLC.attachSurface. The stand-in renders nothing, so it never calls it.
 */
public interface IVideoPlayer {
	void setSurfaceLayout(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);

	int configureSurface(Surface surface, int width, int height, int hal);

	void eventHardwareAccelerationError();
}
