package fr.belvivel.mediacenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import fr.belvivel.mediacenter.Consts;

/**
 * The app's text button: it shows its state by its alpha (Consts.ALPHA_NORMAL, ALPHA_PRESSED,
 * ALPHA_DISABLED).
 */
public class ButtonMDC extends Button {

	public ButtonMDC(Context context) {
		super(context);
	}

	public ButtonMDC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonMDC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called by setEnabled and setPressed, among others.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(stateAlpha(isEnabled(), isPressed()));
	}

	/**
	 * The alpha, from 0 to 1, for a button in that state; disabled wins over pressed.
	 */
	static float stateAlpha(boolean enabled, boolean pressed) {
		return (!enabled ? Consts.ALPHA_DISABLED : pressed ? Consts.ALPHA_PRESSED : Consts.ALPHA_NORMAL) / 255f;
	}
}
