package fr.belvivel.mediacenter.player;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import fr.belvivel.mediacenter.Consts;

/**
 * A Scroller whose scrolls all take Consts.PHOTO_ANIMATION_DURATION, whatever duration the
 * caller asks; LocalPhotoActivity puts it into its ViewPager so that a page turn keeps one speed.
 */
public class FixedSpeedScroller extends Scroller {

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, Consts.PHOTO_ANIMATION_DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, Consts.PHOTO_ANIMATION_DURATION);
	}
}
