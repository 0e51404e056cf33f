package fr.belvivel.mediacenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import fr.belvivel.mediacenter.Consts;
import fr.belvivel.mediacenter.SectionAdapter;

/**
 * The file list, with an index column of the section letters on its right, in the padding that
 * SectionAdapter leaves to its rows. Touching or sliding over a letter jumps to its section.
 * When the letters can't all have Consts.BROWSE_INDEXER_ITEM_MIN_HEIGHT, only some are shown,
 * with bullets between them, and a touch selects the section in proportion to its height.
 */
public class FastSearchListView extends ListView {
	private static final int INDEX_COLOR = 0xFF888888;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * True while a touch that began on the index column goes on.
	 */
	private boolean indexing;

	public FastSearchListView(Context context) {
		super(context);
	}

	public FastSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The section letters, or "" when the list shows no sections.
	 */
	private String getSections() {
		return getAdapter() instanceof SectionAdapter ? ((SectionAdapter) getAdapter()).getSections() : "";
	}

	private float dp(int value) {
		return value * getResources().getDisplayMetrics().density;
	}

	/**
	 * The index's rectangle: its top, bottom and left edges, centred on the list's height.
	 */
	private float[] getIndexBounds(int nbSections) {
		float available = getHeight() - getPaddingTop() - getPaddingBottom();
		float height = Math.min(available, nbSections * dp(Consts.BROWSE_INDEXER_ITEM_DEFAULT_HEIGHT));
		float top = getPaddingTop() + (available - height) / 2;
		return new float[] {top, top + height, getWidth() - dp(Consts.BROWSE_INDEXER_WIDTH)};
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		String sections = getSections();
		int n = sections.length();
		if (n == 0) {
			return;
		}
		float[] bounds = getIndexBounds(n);
		// Number of slots shown: all letters, or an odd number of slots that alternate a letter
		// and a bullet.
		int slots = n;
		if ((bounds[1] - bounds[0]) / n < dp(Consts.BROWSE_INDEXER_ITEM_MIN_HEIGHT)) {
			slots = Math.max(1, (int) ((bounds[1] - bounds[0]) / dp(Consts.BROWSE_INDEXER_ITEM_MIN_HEIGHT)));
			slots -= (slots % 2 == 0) ? 1 : 0;
		}
		float slotHeight = (bounds[1] - bounds[0]) / slots;
		paint.setColor(INDEX_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(slotHeight, dp(Consts.BROWSE_INDEXER_ITEM_MIN_HEIGHT)) * 0.5f);
		float x = bounds[2] + dp(Consts.BROWSE_INDEXER_WIDTH) / 2;
		for (int i = 0; i < slots; i++) {
			String text = (slots == n) ? String.valueOf(sections.charAt(i))
					: (i % 2 == 1) ? Consts.BROWSE_INDEXER_BULLET
					: String.valueOf(sections.charAt((int) ((i + 0.5f) * n / slots)));
			float y = bounds[0] + (i + 0.5f) * slotHeight - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		String sections = getSections();
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			indexing = isEnabled() && sections.length() > 0 && ev.getX() >= getIndexBounds(sections.length())[2];
		}
		if (!indexing) {
			return super.dispatchTouchEvent(ev);
		}
		if (sections.length() > 0) {
			float[] bounds = getIndexBounds(sections.length());
			int section = (int) ((ev.getY() - bounds[0]) * sections.length() / (bounds[1] - bounds[0]));
			section = Math.max(0, Math.min(sections.length() - 1, section));
			setSelection(((SectionAdapter) getAdapter()).getPositionForSection(section));
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			indexing = false;
		}
		return true;
	}
}
