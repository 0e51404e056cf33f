package fr.belvivel.mediacenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.belvivel.mediacenter.DragNDropListAdapter;

/**
 * A list whose rows can be moved: a long press picks a row up, sliding the finger moves it and
 * lifting it drops it. Each step goes to the DragNDropListAdapter and to the listener. Taps still
 * reach the OnItemClickListener.
 */
public class DragNDropListView extends ListView {
	private OnDragNDropListener listener;
	/**
	 * True from the long press that picks a row up until its release.
	 */
	private boolean dragging;
	private int startPosition;
	/**
	 * Where the dragged row stands now; each onItemOver moves it from here.
	 */
	private int currentPosition;

	public DragNDropListView(Context context) {
		super(context);
		init();
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragging = true;
				startPosition = position;
				currentPosition = position;
				((DragNDropListAdapter) getAdapter()).onItemDrag(DragNDropListView.this, view, position, id);
				if (listener != null)
					listener.onItemDrag(DragNDropListView.this, view, position, id);
				return true;
			}
		});
	}

	public void setOnItemDragNDropListener(OnDragNDropListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		DragNDropListAdapter adapter = (DragNDropListAdapter) getAdapter();
		View view = getChildAt(currentPosition - getFirstVisiblePosition());
		long id = getItemIdAtPosition(currentPosition);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && position != currentPosition) {
				adapter.onItemOver(this, view, currentPosition, position, id);
				if (listener != null)
					listener.onItemOver(this, view, currentPosition, position, id);
				currentPosition = position;
			}
			// Near the top or bottom edge the list scrolls, so that a row can go past the screen.
			int edge = getHeight() / 6;
			if (ev.getY() < edge) {
				smoothScrollBy(-edge / 4, 0);
			} else if (ev.getY() > getHeight() - edge) {
				smoothScrollBy(edge / 4, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			adapter.onItemDrop(this, view, startPosition, currentPosition, id);
			if (listener != null)
				listener.onItemDrop(this, view, startPosition, currentPosition, id);
			break;
		}
		return true;
	}
}
