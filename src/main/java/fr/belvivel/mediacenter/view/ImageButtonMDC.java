package fr.belvivel.mediacenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The app's image button: it shows its state by its alpha, as ButtonMDC does, and a checked
 * button (repeat, shuffle, random) draws its image in CHECKED_COLOR.
 */
public class ImageButtonMDC extends ImageButton {
	private static final int CHECKED_COLOR = 0xFF33B5E5;

	public ImageButtonMDC(Context context) {
		super(context);
	}

	public ImageButtonMDC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonMDC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setChecked(boolean checked) {
		if (checked) {
			setColorFilter(CHECKED_COLOR);
		} else {
			clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(ButtonMDC.stateAlpha(isEnabled(), isPressed()));
	}
}
