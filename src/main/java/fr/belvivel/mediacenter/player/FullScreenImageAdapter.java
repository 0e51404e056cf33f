/*
 * Feeds a ViewPager with one full-screen page per MediaFile. Each page inflates the photo item
 * layout and starts an asynchronous Universal Image Loader request into its TouchImageView. A
 * spinner stays visible while the load runs, and its bar tracks the download percentage. When a
 * page is destroyed, its pending load is cancelled before the view is removed. Every image view
 * shares the click listener given by the activity.
 */
package fr.belvivel.mediacenter.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.belvivel.mediacenter.MediaFile;
import fr.belvivel.mediacenter.R;

import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter {
	
	private final LocalPhotoActivity activity;
	/**
	 * Held by reference, so the pages and getCount follow whatever list the caller passed, for
	 * example a shuffled order.
	 */
	private ArrayList<MediaFile> images;
	private View.OnClickListener		clickListener;
	private LayoutInflater inflater;
	
	// constructor
	public FullScreenImageAdapter(LocalPhotoActivity activity, ArrayList<MediaFile> imageFiles, View.OnClickListener clickListener){
		this.activity	= activity;
		this.images		= imageFiles;
		this.clickListener	= clickListener;
	}

	@Override
	public int getCount(){
		return this.images.size();
	}

	/**
	 * The photo of a page, from the list shown (the shuffled one in random mode).
	 */
	public MediaFile getPhoto(int position){
		return images.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object){
		// Each page's key object is the inflated layout itself, which instantiateItem returns, so
		// a plain identity test matches them.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position){
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.photo_viewer_item, container,
				false);
		final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

		String			imageUrl			= images.get(position).mediaUrl();
		DisplayImageOptions options;
		// The fallback drawable covers empty URIs, failures and the loading phase. Images are
		// cached in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of the 4 used
		// by ARGB_8888.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.image_fallback)
			.showImageOnFail(R.drawable.image_fallback)
			.showImageOnLoading(R.drawable.image_fallback)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		final ProgressBar loadingSpinner = (ProgressBar) viewLayout.findViewById(R.id.progressBar);
		final ViewGroup   loadingSpinnerLayout = (ViewGroup) viewLayout.findViewById(R.id.progressBarLayout);
		// The loading listener shows the spinner layout when the request starts and hides it on
		// either failure or completion.
		ImageLoader.getInstance().displayImage(imageUrl, imgDisplay, options, new SimpleImageLoadingListener() {
	        @Override
	        public void onLoadingStarted(String imageUri, View view) {
	        	loadingSpinnerLayout.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        	loadingSpinnerLayout.setVisibility(View.GONE);
	        }
	        @Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	        	loadingSpinnerLayout.setVisibility(View.GONE);
	        }
	    }, new ImageLoadingProgressListener(){
			// Progress is the byte count divided by one percent of the total. For example, with a
			// total of 250000 and current at 125000, the result is 125000/2500 = 50. Below 100,
			// total/100 is 0 and the division would throw.
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				// Total may be unknown or below 100 bytes
				if (total >= 100)
					loadingSpinner.setProgress(current/(total/100));
			}	    	
	    });
		((ViewPager) container).addView(viewLayout);
		
		imgDisplay.setOnClickListener(clickListener);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		final TouchImageView imgDisplay = (TouchImageView) ((View) object)
				.findViewById(R.id.imgDisplay);
		// Cancelling the load stops a request that finishes late from drawing into a page that is
		// already removed.
		ImageLoader.getInstance().cancelDisplayTask(imgDisplay);

		((ViewPager) container).removeView((RelativeLayout) object);
	}

}
