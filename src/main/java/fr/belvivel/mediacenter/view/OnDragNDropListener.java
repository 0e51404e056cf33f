package fr.belvivel.mediacenter.view;

import android.view.View;

/**
 * Receives the steps of a row's drag in a DragNDropListView.
 */
public interface OnDragNDropListener {

	/**
	 * The row at position has been picked up.
	 */
	void onItemDrag(DragNDropListView parent, View view, int position, long id);

	/**
	 * The dragged row, which stood at startPosition, has entered currentPosition.
	 */
	void onItemOver(DragNDropListView parent, View view, int startPosition, int currentPosition, long id);

	/**
	 * The dragged row, picked up at startPosition, has been released at endPosition.
	 */
	void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
}
