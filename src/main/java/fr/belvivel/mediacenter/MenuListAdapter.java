/*
 * Binds a list of ListItem objects to rows inflated from one of two layouts, one for normal rows
 * and one for drop-down rows. The adapter keeps its own list and count, set through setArray,
 * instead of the ArrayAdapter's storage, so getCount, getItem and row binding all read mObjects.
 * Each row shows the item's full or short name, an optional action button, up to three metadata
 * lines and an icon loaded asynchronously with the item's fallback drawable. Positions without an
 * item render as a placeholder that copies the text of the list's empty view.
 */
package fr.belvivel.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MenuListAdapter extends ArrayAdapter<ListItem> {
	private LayoutInflater mInflater;
	private int mResource;
	private int mDropDownResource;
	/**
	 * Set at construction: true shows getFullName (track-prefixed inside albums) and false shows
	 * getShortName.
	 */
	private boolean mUseFullNames;
	private static String MODULE = "MDC:ListAdapter";
	/**
	 * A raw list holding ListItem elements; only setArray sets it, and each element is cast when
	 * read.
	 */
	protected ArrayList mObjects;
	/**
	 * This is the size cached when setArray runs. After changing the list, callers must call
	 * setArray again so the count follows.
	 */
	private int mCount;
	private int itemPosition = 0;
	
	public MenuListAdapter(Context context, boolean useFullNames, int resource, int dropDownResource) {
		super(context, resource);
		mResource = resource;
		mUseFullNames = useFullNames;
		mDropDownResource = dropDownResource;
	    mInflater = LayoutInflater.from(context);

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mDropDownResource);
	}
	
	protected View createViewFromResource(int position, View convertView, ViewGroup parent,
			int resource) {
		View view;

		// A recycled row keeps the visibility left by its previous item, so every branch below
		// resets each view it uses.
		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}
		ViewGroup viewGroup = (ViewGroup) view;
		ImageView image = (ImageView) viewGroup.findViewById(R.id.icon);
		TextView text = (TextView) viewGroup.findViewById(R.id.itemName);
		TextView textSmall = (TextView) viewGroup.findViewById(R.id.itemNameSmall);
		TextView metadata1 = (TextView) viewGroup.findViewById(R.id.metadata1);
		TextView metadata2 = (TextView) viewGroup.findViewById(R.id.metadata2);
		TextView metadata3 = (TextView) viewGroup.findViewById(R.id.metadata3);
		ImageButton button = (ImageButton) viewGroup.findViewById(R.id.listactionbutton);
		// Bounds are checked against the live list rather than mCount, so a list that shrank after
		// setArray renders the extra positions as placeholders.
		if ((mObjects != null) && (position < mObjects.size()) && (position >= 0)) {
			ListItem listItem = (ListItem) mObjects.get(position);
			itemPosition = position;
			String itemNameStr;
			if (mUseFullNames) {
				 itemNameStr = listItem.getFullName();
			} else {
				itemNameStr = listItem.getShortName();
			}
			if (text != null) {
				text.setText(itemNameStr);
			}
			if(button != null)
			{
				button.setVisibility(listItem.hasActionBtn() ? View.VISIBLE : View.GONE);
			}
			// When the item has metadata, the name moves to the small text view and metadata1
			// shows; with none, the large name view shows. Layouts without metadata1 always keep
			// the large name.
			if (metadata1 != null) {

				ArrayList<String> metadataText = listItem.getMetadata();
				// A non-null list with at least one entry counts as metadata; folders return an
				// empty list, so they show the large name.
				if((metadataText != null)  && metadataText.size() > 0){
					metadata1.setVisibility(View.VISIBLE);
					metadata1.setText(metadataText.get(0));
					textSmall.setText(itemNameStr);

					if (textSmall != null) {
						text.setVisibility(View.GONE);
						textSmall.setVisibility(View.VISIBLE);
					}
				}else {
					metadata1.setVisibility(View.GONE);
					if (textSmall != null) {
						text.setVisibility(View.VISIBLE);
						textSmall.setVisibility(View.GONE);
					}
				}
				//Displaying of metadata2
				if(metadata2 != null) {
					// metadata2 and metadata3 show only when the list is long enough. An audio
					// item's three entries fill all three lines, and a photo's two entries fill
					// the first two.
					if((metadataText != null)  && metadataText.size() > 1)
					{
						metadata2.setVisibility(View.VISIBLE);
						metadata2.setText(metadataText.get(1));
					}
					else
					{
						metadata2.setVisibility(View.GONE);
					}
					//Displaying of metadata3 (assuming metadata2 is here)
					if(metadata3 != null){
						if((metadataText != null)  && metadataText.size() > 2)
						{
							metadata3.setVisibility(View.VISIBLE);
							metadata3.setText(metadataText.get(2));
						}
						else
						{
							metadata3.setVisibility(View.GONE);
						}
					}
				}
			} else {
				if (textSmall != null) {
					text.setVisibility(View.VISIBLE);
					textSmall.setVisibility(View.GONE);
				}
			}
			String iconUrl = listItem.getIconUrl();
			int iconFallback = listItem.getFallbackIconResource();
			// The same fallback drawable is used for an empty URL, while loading and on failure,
			// so an item without an icon URL shows its type or folder icon. resetViewBeforeLoading
			// clears the image a recycled row held before. Images are cached in memory and on disk
			// and decoded as RGB_565.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(iconFallback)
					.showImageOnLoading(iconFallback)
					.showImageOnFail(iconFallback)
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			// Restores the visibility that the placeholder branch may have set to INVISIBLE on
			// this recycled row.
			image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(iconUrl, image, options);
			
		} else {
			// No item at this position
			
			// We want to display the "empty view" in the first TextView
			AbsListView lv = (AbsListView) parent;
			// The parent is cast to AbsListView, and the empty view's own itemName text is copied
			// so the placeholder shows the same message.
			View emptyView = lv.getEmptyView();
			if(emptyView != null && text != null) {
				TextView emptyViewText = (TextView) emptyView.findViewById(R.id.itemName);
				text.setText(emptyViewText.getText());
			}
			if (textSmall != null) {
				text.setVisibility(View.VISIBLE);
				textSmall.setVisibility(View.GONE);
			}
			if(button != null)
			{
				button.setVisibility(View.GONE);
			}
			if(metadata1 != null)
			{
				metadata1.setVisibility(View.GONE);
			}
			if(metadata2 != null)
			{
				metadata2.setVisibility(View.GONE);
			}
			if(metadata3 != null)
			{
				metadata3.setVisibility(View.GONE);
			}
			if (image != null) {
				image.setVisibility(View.INVISIBLE); // Icon width must not change
			}
			
		}
		return view;
	}

	/**
	 * Returns the cached count rather than the ArrayAdapter's own count, which stays empty because
	 * nothing is added through it.
	 */
	@Override
	public int getCount() {
	    return mCount;
	}

	/**
	 * Replaces the backing list, recomputes the count (0 for null) and notifies the view so the
	 * rows are rebuilt.
	 */
	public void setArray(ArrayList objects) {
		mObjects = objects;
		if (mObjects != null) {
			mCount = mObjects.size();
		} else {
			mCount = 0;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the stored list itself, so edits to it affect the rows; setArray must then be called
	 * to update the count.
	 */
	public ArrayList getArray() {
		return mObjects;
	}
	
	@Override
	public ListItem getItem(int position) {
		// Checks against the cached count; out-of-range positions give null instead of throwing.
		return  ((position >= 0) && (position < getCount()))? (ListItem) mObjects.get(position): null;
	}
	
	
}
