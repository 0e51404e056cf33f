/*
 * Extends the list adapter so a drag-and-drop list view can reorder items live. The view calls
 * onItemDrag when a drag starts, onItemOver each time the item crosses into a new slot, and
 * onItemDrop at the end. draggedItem and dragMode carry the drag state between these calls, so
 * createViewFromResource can keep the dragged row's content hidden while rows are rebuilt.
 */
package fr.belvivel.mediacenter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import fr.belvivel.mediacenter.view.DragNDropListView;

/**
 * Adaptateur gérant le drag&drop.
 *
 */
public class DragNDropListAdapter extends ListAdapter {
	private static String MODULE = "MDC:DragNDropListAdapter";
	/**
	 * Index of the row being dragged; onItemOver updates it so it follows the item as it moves.
	 */
	private int draggedItem;
	private boolean dragMode;

	public DragNDropListAdapter(Context context, boolean useFullNames, int resource, int dropDownResource) {
		super(context, useFullNames, resource, dropDownResource);
	}

	public int getDraggedItem() {
		return draggedItem;
	}
	
	public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
		draggedItem = position;
		dragMode = true;
		View contentView = view.findViewById(R.id.draggedContent);
		contentView.setVisibility(View.INVISIBLE);
	}

	public void onItemOver(DragNDropListView parent, View view, int startPosition, int destPosition, long id) {
		Log.v(MODULE, "DRAGDROP: Move item "+startPosition+" to "+destPosition);
		int checkedPosition = parent.getCheckedItemPosition();
		// Removing first shifts the later indexes, so inserting at destPosition leaves the item
		// exactly there: [A,B,C,D] moving 1 to 3 gives [A,C,D,B].
		mObjects.add(destPosition, mObjects.remove(startPosition));
		draggedItem = destPosition;
		notifyDataSetChanged();
		if (view != null) {
			View contentView = view.findViewById(R.id.draggedContent);
			contentView.setVisibility(View.VISIBLE);
		}

		// Re-update selection to reflect operation
		if (checkedPosition == startPosition) {
			parent.setItemChecked(destPosition, true);
		}
		else if (startPosition < checkedPosition 
			&& checkedPosition <= destPosition) {
			// Moving an item down past the checked row shifts that row up one: with start 1, dest
			// 4 and checked 3, the checked index becomes 2.
			parent.setItemChecked(checkedPosition-1, true);
		}
		else if (destPosition <= checkedPosition
			&& checkedPosition < startPosition) {
			// Moving an item up past the checked row shifts that row down one.
			parent.setItemChecked(checkedPosition+1, true);
		}
	}

	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
		// Clearing dragMode before the refresh lets createViewFromResource show every row's
		// content again.
		dragMode = false;
        if (view != null) {
			View contentView = view.findViewById(R.id.draggedContent);
			contentView.setVisibility(View.VISIBLE);
		}
        
		notifyDataSetChanged();
	}

	@Override
	protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		// Get the view
		View res = super.createViewFromResource(position, convertView, parent, resource);

		// If dragged, hide original view
		if (res != null) {
			View contentView = res.findViewById(R.id.draggedContent);
			// Recycled views keep their last visibility, so both branches set it explicitly.
			if (dragMode && draggedItem == position) {
				contentView.setVisibility(View.INVISIBLE);
			}
			else {
				contentView.setVisibility(View.VISIBLE);
			}
		}

		return res;
	}
}
