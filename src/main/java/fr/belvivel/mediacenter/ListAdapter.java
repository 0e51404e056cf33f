/*
 * Binds ListItem objects to list rows and drop-down rows inflated from two layout resources. Items
 * come from a list passed to setArray, which also caches the count, and getCount and getItem read
 * that list rather than the base adapter's storage. Each row shows the item's full or short name,
 * up to three metadata lines, an optional action button and an icon loaded asynchronously with a
 * fallback resource.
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

public class ListAdapter extends ArrayAdapter<ListItem> {

	private int mResource;
	private int mDropDownResource;
	private LayoutInflater mInflater;
	private int mCount;
	/**
	 * Backing list, raw-typed and holding ListItem objects; subclasses reorder it in place.
	 */
	protected ArrayList mObjects;
	private boolean mUseFullNames;
	private static String MODULE = "MDC:ListAdapter";
	private int itemPosition;
	
	public ListAdapter(Context context, boolean useFullNames, int resource, int dropDownResource) {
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
	
	/**
	 * Shared by getView and getDropDownView. Rows are reused when convertView is given, so the
	 * text and visibility of every child are set on each call. Any optional child view missing
	 * from a layout comes back null and is skipped.
	 */
	protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;

		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}
		ViewGroup viewGroup = (ViewGroup)view;

		ImageView image = (ImageView)viewGroup.findViewById(R.id.icon);
		TextView text = (TextView)viewGroup.findViewById(R.id.itemName);
		TextView textSmall = (TextView)viewGroup.findViewById(R.id.itemNameSmall);
		TextView metadata1 = (TextView)viewGroup.findViewById(R.id.metadata1);
		TextView metadata2 = (TextView)viewGroup.findViewById(R.id.metadata2);
		TextView metadata3 = (TextView)viewGroup.findViewById(R.id.metadata3);
		ImageButton button = (ImageButton)viewGroup.findViewById(R.id.listactionbutton);

		// Positions outside the list, and every position when the list is null, get a placeholder
		// row built in the else branch.
		if (mObjects != null && position >= 0 && position < mObjects.size()) {
			ListItem listItem = (ListItem)mObjects.get(position);
			String itemNameStr;
			itemPosition = position;

			if (mUseFullNames) {
				itemNameStr = listItem.getFullName();
			} else {
				itemNameStr = listItem.getShortName();
			}

			if (text != null) {
				text.setText(itemNameStr);
			}

			if (button != null) {
				button.setVisibility(listItem.hasActionBtn() ? View.VISIBLE : View.GONE);
			}

			if (metadata1 != null) {
				ArrayList<String> metadataText = listItem.getMetadata();
				// Metadata slots fill in order: with two entries, metadata1 and metadata2 are
				// shown and metadata3 is gone. metadata2 and metadata3 are only handled when the
				// slot before them exists in the layout.
				if (metadataText != null && metadataText.size() > 0) {
					metadata1.setVisibility(View.VISIBLE);
					metadata1.setText(metadataText.get(0));
					
					// Met en forme comme pour différencier des fichiers/dossiers, et mettre en avant les métadonnées
					// S'il y a un champ "fine text"
					if (textSmall != null) {
						textSmall.setText(itemNameStr);
						text.setVisibility(View.GONE);
						textSmall.setVisibility(View.VISIBLE);
					}
				} else {
					metadata1.setVisibility(View.GONE);
					if (textSmall != null) {
						text.setVisibility(View.VISIBLE);
						textSmall.setVisibility(View.GONE);
					}
				}
				if (metadata2 != null) {
					if (metadataText != null && metadataText.size() > 1) {
						metadata2.setVisibility(View.VISIBLE);
						metadata2.setText(metadataText.get(1));
					} else {
						metadata2.setVisibility(View.GONE);
					}
					if (metadata3 != null) {
						if (metadataText != null && metadataText.size() > 2) {
							metadata3.setVisibility(View.VISIBLE);
							metadata3.setText(metadataText.get(2));
						} else {
							metadata3.setVisibility(View.GONE);
						}
					}
				}
			} else {
				if (textSmall != null) {
					// Met les noms de fichiers sur la même ligne que les metadonnées 
					// si présentes, pour différencier des fichiers/dossiers
					text.setVisibility(View.VISIBLE);
					textSmall.setVisibility(View.GONE);
				}
			}

			String iconUrl = listItem.getIconUrl();
			int iconFallback = listItem.getFallbackIconResource();
			// One fallback icon covers both an empty URL and a failed load; resetting the view
			// before loading stops a recycled row from briefly showing the previous item's image.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(iconFallback)
				.showImageOnFail(iconFallback)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(iconUrl, image, options);
			
		} else {
			// Placeholder rows copy the text of the list's empty view and hide the extras; the
			// icon uses INVISIBLE so it keeps its space. parent must be an AbsListView here.
			AbsListView listView = (AbsListView)parent;
			View emptyView = listView.getEmptyView();
			
			if (emptyView != null && text != null) {
				TextView emptyViewText = (TextView)emptyView.findViewById(R.id.itemName);
				text.setText(emptyViewText.getText());
			}
			if (button != null) {
				button.setVisibility(View.GONE);
			}
			if (metadata1 != null) {
				metadata1.setVisibility(View.GONE);
			}
			if (metadata2 != null) {
				metadata2.setVisibility(View.GONE);
			}
			if (metadata3 != null) {
				metadata3.setVisibility(View.GONE);
			}
			if (image != null) {
				image.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}
    
    @Override
    public int getCount() {
        // Returns the size cached by setArray, so items added to or removed from mObjects directly
        // are not counted until setArray runs again; a move keeps the size unchanged.
        return mCount;
    }
    
    /**
     * Replaces the backing list, with null counting as empty, and refreshes the attached views.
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
    
    public ArrayList getArray() {
    	return mObjects;
    }

	@Override
	public ListItem getItem(int position) {
		// Returns null for any index outside the cached count.
		if (position >= 0 && position < getCount()) {
			return (ListItem)mObjects.get(position);
		} else {
			return null;
		}
	}
}
