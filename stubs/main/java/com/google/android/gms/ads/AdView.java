// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, not served here).
// There is no ad service here: the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An ad banner that never loads an ad, so it measures 0 unless its size is exact.
 */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {}

	public void pause() {}

	public void resume() {}

	public void destroy() {}
}
