/*
 * Shows a folder's photos full screen in a swipeable pager, sends the photo on screen to the
 * chosen UPnP renderer, and runs an optional timed slideshow with repeat, shuffle and an
 * adjustable interval. The field position is the shared cursor: button and timer handlers first
 * move it through canGoNext or canGoPrevious, then set the pager to it, and onPageSelected writes
 * it back, sends the photo and may ask for more items. When the cursor reaches the last two loaded
 * photos and the folder holds more, a larger list is requested from BrowseManager and
 * folderRefreshed rebuilds the adapter from it. The slideshow timer ticks on a background thread
 * and posts each step to the main thread through mHandler.
 */
package fr.belvivel.mediacenter.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import fr.belvivel.mediacenter.BrowseManager;
import fr.belvivel.mediacenter.BrowseManagerCallbackInterface;
import fr.belvivel.mediacenter.Consts;
import fr.belvivel.mediacenter.DeviceObserver;
import fr.belvivel.mediacenter.ListAdapter;
import fr.belvivel.mediacenter.MediaFile;
import fr.belvivel.mediacenter.Model;
import fr.belvivel.mediacenter.R;
import fr.belvivel.mediacenter.RemotePlayerManager;
import fr.belvivel.mediacenter.UPnPRenderer;
import fr.belvivel.mediacenter.view.ButtonMDC;
import fr.belvivel.mediacenter.view.ImageButtonMDC;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class LocalPhotoActivity extends Activity implements OnPageChangeListener, OnClickListener, OnItemClickListener, BrowseManagerCallbackInterface {
	
	/**
	 * Photos in folder order, as loaded so far.
	 */
	private ArrayList<MediaFile> photos;
	/**
	 * Shuffled copy of photos with the photo that was on screen first; the adapter shows this list
	 * while random mode is on.
	 */
	private ArrayList<MediaFile> photosRandom;
	private MediaFile photoFolder;
	private FullScreenImageAdapter photosAdapter;
	private ViewPager viewPager;
	private OnClickListener toggleNavClickListener;
    private View navBar;
	private View toolBar;
    private ImageButtonMDC btnLessTime, btnMoreTime, btnPlay, btnForward, btnRewind, btnRepeat, btnRandom;
    /**
     * numPages counts loaded photos and totalPages counts all photos in the folder; position
     * indexes whichever list the adapter holds; countInSeconds is the slideshow interval.
     */
    private int numPages, countInSeconds, position, totalPages;
    /**
     * waitingForLoad is true from a load request in tryLoadElements until folderRefreshed answers.
     */
    private boolean repeatMode = false, autoMode = false, randomMode = false, waitingForLoad = false;
    /**
     * Static, so one timer is shared by every instance of this activity; null means no slideshow
     * is scheduled.
     */
    private static Timer swipeTimer;
    private Handler mHandler;
    /* Gestion des DMR */
    private PopupWindow dmrPopup;
    private ViewGroup dmrButton;
    private ListAdapter renderersAdapter;
    private ListView dmrList;
    private UPnPRenderer renderer;
    /**
     * Slideshow step posted on each timer tick; built by makeRunnable.
     */
    private Runnable update;
    private TextView textInSeconds;
    /* Animation de la barre de progression */
    AlphaAnimation inAnimation;
	AlphaAnimation outAnimation;
    FrameLayout progressBarHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_local_photo);
    	viewPager = (ViewPager) findViewById(R.id.pager);
    	navBar = findViewById(R.id.navBar);
    	toolBar = findViewById(R.id.toolBar);
        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarHolderForPagination);
    	// Start page chosen by the caller, defaulting to the first photo.
    	position = getIntent().getIntExtra(Consts.LOCAL_PLAYER_PARAM_POSITION, 0);
        // Built before makeAdapter, which hands it to the adapter so a tap on a photo shows or
        // hides both bars.
        toggleNavClickListener = new OnClickListener () {
	        @Override
	        public void onClick(View v) {
	      	   if (navBar.getVisibility() == View.VISIBLE) {
	      		   navBar.setVisibility(View.INVISIBLE);
	      		   toolBar.setVisibility(View.INVISIBLE);
	      	   } else {
	      		   navBar.setVisibility(View.VISIBLE);
	      		   toolBar.setVisibility(View.VISIBLE);
	      	   }
	        }
	    };
        photoFolder = Model.getInstance().currentFolder;
    	photos = Model.getInstance().currentFolderContent;
    	numPages = photos.size();
    	// When totalPages is larger than numPages, tryLoadElements can fetch more photos.
    	totalPages = Model.getInstance().currentFolderTotalElements;
    	photosRandom = new ArrayList<MediaFile>(numPages);
    	// The page change listener is not yet attached here, so placing the pager on the start
    	// page does not trigger onPageSelected.
    	makeAdapter(photos);
        ButtonMDC btnClose = (ButtonMDC) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);        
                finish();
            }
        });
        navBar.setVisibility(View.VISIBLE);
		toolBar.setVisibility(View.VISIBLE);
		// Set before configureToolBar, which writes this value into the interval label.
		countInSeconds = 3;
        configureToolBar();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dmrButton = (ViewGroup) findViewById(R.id.photoDmrButton);
        final View listDevices = inflater.inflate(R.layout.popup_list_dms, null);
        // Created with zero size; the click on dmrButton sizes and places it each time it opens.
        dmrPopup = new PopupWindow(listDevices, 0, 0, true);
        dmrPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View contentView = dmrPopup.getContentView();
        dmrList = (ListView) contentView.findViewById(R.id.devicesList);
        dmrList.setEmptyView(contentView.findViewById(R.id.devicesListEmpty));
        renderersAdapter = new ListAdapter(getBaseContext(), false, R.layout.devices_list_item, R.layout.devices_dms_list_selector);                
        dmrList.setAdapter(renderersAdapter);
        dmrButton.setOnClickListener(this);
        dmrList.setOnItemClickListener(this);
        dmrPopup.getContentView().setOnClickListener(this);
        // Last, because it sends the current photo and needs photosAdapter and dmrButton already
        // set up.
        setRenderer(Model.getInstance().getCurrentRenderer());
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Kept in step with onPause, so the device observer runs only while this screen is in the
    	// foreground.
    	DeviceObserver.getInstance().start(this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	DeviceObserver.getInstance().stop(this);
    }

    /**
     * Replaces the pager content with the given list and puts the pager on position; organize,
     * randomize and folderRefreshed call this after changing the list or the cursor.
     */
    private void makeAdapter(ArrayList<MediaFile> arPhotos) {
    	photosAdapter = new FullScreenImageAdapter(
		       LocalPhotoActivity.this, arPhotos, toggleNavClickListener);
		viewPager.setAdapter(photosAdapter);
    	viewPager.setCurrentItem(position);
    	viewPager.setOnPageChangeListener(this);
    	// Hack to set the swiping speed
    	try {
		     Interpolator sInterpolator = new DecelerateInterpolator();
		     Field mScroller;
		     // Swaps ViewPager's private scroller for a FixedSpeedScroller; if the field cannot be
		     // found or set, the exception is ignored and the default scroller stays.
		     mScroller = ViewPager.class.getDeclaredField("mScroller");
		     mScroller.setAccessible(true);
		     mScroller.set(viewPager, new FixedSpeedScroller(viewPager.getContext(), sInterpolator));
    	} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
	    }
    }

    /**
     * The slideshow stops when the screen is no longer visible, and the next start goes back to
     * the first page, where a running slideshow goes on.
     */
    @Override
	protected void onStop() {
		super.onStop();
		deleteSchedule();
		position = 0;
	}    

    @Override
	protected void onRestart() {
		super.onRestart();
		viewPager.setCurrentItem(position, false);
		if (autoMode) {
			createSchedule();
		}
	}

    private void configureToolBar() {
    	btnRandom = (ImageButtonMDC) findViewById(R.id.btnRandom);
    	btnRewind = (ImageButtonMDC) findViewById(R.id.btnRewind);
    	btnPlay = (ImageButtonMDC) findViewById(R.id.btnPlay);
    	btnForward = (ImageButtonMDC) findViewById(R.id.btnForward);
    	btnRepeat = (ImageButtonMDC) findViewById(R.id.btnRepeat);
    	btnLessTime = (ImageButtonMDC) findViewById(R.id.btnLessTime);
    	btnMoreTime = (ImageButtonMDC) findViewById(R.id.btnMoreTime);
        btnRandom.setOnClickListener(this);
        btnRewind.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
    	btnLessTime.setOnClickListener(this);
    	btnMoreTime.setOnClickListener(this);
        textInSeconds = (TextView) findViewById(R.id.textTime);
        // Singular unit only for exactly one second, so 3 reads "3 secondes".
        String unit = (countInSeconds == 1) ? " seconde" : " secondes";
        textInSeconds.setText(countInSeconds + unit);
        // Created on the UI thread so the timer's posts run there and may touch views.
        mHandler = new Handler();
        displayNavBtns();
        navBar.setEnabled(true);
    }

    private void setRenderer(UPnPRenderer renderer) {
    	this.renderer = renderer;
        TextView deviceName = (TextView) dmrButton.findViewById(R.id.itemName);
        deviceName.setText(renderer.getShortName());
        // Sending at once makes a newly chosen renderer show the photo already on screen.
        sendPhoto();
    }

    private void sendPhoto() {
  		// Takes the photo from the adapter's list, so in random mode it comes from photosRandom,
  		// not photos.
  		MediaFile file = photosAdapter.getPhoto(viewPager.getCurrentItem());
  		RemotePlayerManager.getInstance().playOnlyFile(file, renderer);
	}

    @Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int page) {
		// Runs for every page change, whether from a swipe, a button or the timer.
		sendPhoto();
		position = page;
		if (autoMode) {
			// Restarts the full interval from this page.
			resetSchedule();
		}
		if (haveToLoad()) {
			tryLoadElements();
		}
		displayNavBtns();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.devicesList:
			setRenderer((UPnPRenderer)renderersAdapter.getItem(position));
			dmrPopup.dismiss();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photoDmrButton:
		    ArrayList<UPnPRenderer> renderers = Model.getInstance().renderers;
        	// Refreshes the list from the model each time the popup opens and checks the row whose
        	// id matches the current renderer.
        	renderersAdapter.setArray(renderers);
        	for (int i = 0; i < renderers.size(); i++) {
        		if (renderers.get(i).getId().equals(renderer.getId())){
        			dmrList.setItemChecked(i, true);
        			break;
        		}
        	}
            dmrPopup.showAsDropDown(v);
            int[] loc_int = new int[2];
            v.getLocationOnScreen(loc_int);
            Rect location = new Rect();
            location.left = loc_int[0];
            location.top = loc_int[1] + v.getHeight();
            // Moves the popup just below the button, as wide as the button and tall enough for
            // NB_DEVICES_TO_DISPLAY rows of devices_list_item_height each.
            dmrPopup.update(location.left, location.top, v.getMeasuredWidth(), (int)(getResources().getDimension(R.dimen.devices_list_item_height) * Consts.NB_DEVICES_TO_DISPLAY));
			break;
		case R.id.btnPlay:
			autoMode = !autoMode;
			slideShow();
			displayPlayBtn();
			break;
		case R.id.btnRewind:
			// canGoPrevious already moves position when it returns true, so gotoPrevious only
			// applies it.
			if (canGoPrevious()) {
				gotoPrevious(false);
			}
			displayNavBtns();
			break;
		case R.id.btnRandom:
			randomMode = !randomMode;
			if (randomMode) {
				randomize();
			} else {
				organize();
			}
			displayRandomBtn();
			// Changing the order stops a running slideshow, since the adapter and cursor were just
			// rebuilt.
			if (isAutoMode()) {
				autoMode = false;
				displayPlayBtn();
				deleteSchedule();
			}
			displayNavBtns();
			break;
		case R.id.btnForward:
			if (!waitingForLoad) {
				// Skipped while a load is pending, so the cursor does not run past the loaded
				// photos.
				if (canGoNext()) {
					gotoNext(false);
				}
			}
			break;
		case R.id.btnRepeat:
			repeatMode = !repeatMode;
			// Repeat makes both ends passable, so both navigation buttons are refreshed.
			displayRepeatBtn();
			displayNavBtns();
			break;
		case R.id.btnMoreTime:
			// The check comes first, so the interval stays within the range set by
			// PHOTO_CHECK_MIN_INTERVAL and PHOTO_CHECK_MAX_INTERVAL, both in milliseconds.
			if (canAddTime()) {
				addTime();
			}
			displayTimeBtns();
			break;
		case R.id.btnLessTime:
			if (canRemoveTime()) {
				removeTime();
			}
			displayTimeBtns();
			break;
        // Clicks on the popup's content view come here through this activity and close it.
        case R.id.devicesListPopup:
        	dmrPopup.dismiss();
        	break;
        default:
        	break;
		}
	}

	/**
	 * Leaves random mode while keeping the same photo on screen; it reads photosRandom at the old
	 * position, so it must run before photosRandom changes.
	 */
	private void organize() {
		clearAdapter();
		for (int i = 0; i < photos.size(); i++) {
			// Matches by reference, not equals; if the photo is not found, the pager starts at the
			// first photo.
			if (photos.get(i) == photosRandom.get(position)) {
				position = i;
				makeAdapter(photos);
				return;
			}
		}
		position = 0;
		makeAdapter(photos);
	}

	private void randomize() {
		// Worked case: photos A,B,C,D with position 2; a shuffle gives D,A,C,B, C is inserted in
		// front to give C,D,A,C,B, and the loop removes the second C, leaving C,D,A,B.
		photosRandom.clear();
		for (MediaFile item : photos) {
			photosRandom.add(item);
		}
		Collections.shuffle(photosRandom);
		photosRandom.add(0, photos.get(position));
		for (int i = 1; i < photosRandom.size(); i++) {
			if (photosRandom.get(i) == photosRandom.get(0)) {
				photosRandom.remove(i);
			}
		}
		// The photo that was on screen is now first, so the pager stays on it.
		position = 0;
		clearAdapter();
		makeAdapter(photosRandom);
	}

	private void slideShow() {
		if (autoMode) {
			// The timer's first tick comes after a full interval, and it reads update at each
			// tick, so building the runnable just after scheduling still takes effect.
			createSchedule();
			makeRunnable();
		} else {
			deleteSchedule();
		}
	}
	private void makeRunnable() {
	    update = new Runnable() {
	        public void run() {
	        	// canGoNext moves the cursor as a side effect. While a load is pending, the second
	        	// branch advances the cursor once and stops the timer; folderRefreshed makes that
	        	// move and restarts the timer.
	        	if (!waitingForLoad && canGoNext()) {
	        		gotoNext(true);
	        	} else if (waitingForLoad && canGoNext()) {
	        		deleteSchedule();
	        	}
	        }
	    };
	}
	
		/**
		 * Not a pure check: on success it moves position back one, or wraps to the last photo in
		 * repeat mode; callers then show the page at position.
		 */
		private Boolean canGoPrevious() {
			boolean canGo;
			if (!isFirstPos()) {
				position -= 1;
				canGo = true;
			} else {
				if (isRepeatMode()) {
					canGo = true;
					position = numPages - 1;
				} else {
					canGo = false;
				}
			}
			return canGo;
		}
		
		/**
		 * Not a pure check: on success it moves position forward, possibly starting a load, or
		 * wraps to 0 in repeat mode. At the end without repeat it also turns the slideshow off.
		 */
		private Boolean canGoNext() {
			boolean canGo;
			if (!isLastPos()) {
				position += 1;
				if (haveToLoad()) {
					tryLoadElements();
				}
				canGo = true;
			} else {
				if (isRepeatMode()) {
					canGo = true;
					position = 0;
				} else {
					if (isAutoMode()) {
						autoMode = false;
						displayPlayBtn();
						deleteSchedule();
					}
					canGo = false;
				}
			}
			return canGo;
		}
		
		private void gotoNext(boolean auto) {
			// A user move during a slideshow restarts the interval; timer moves pass auto as true
			// and leave it running.
			if (!auto && autoMode) {
				resetSchedule();
			}
			viewPager.setCurrentItem(position, true);
			displayNavBtns();
		}
		private void gotoPrevious(boolean auto) {
			if (!auto && autoMode) {
				resetSchedule();
			}
			viewPager.setCurrentItem(position, true);
			displayNavBtns();
		}
		private boolean isFirstPos() {
			return position == 0;
		}
		
		private boolean isLastPos() {
			return position == (numPages - 1);
		}
		
		private boolean haveToLoad() {
			// True on the last two loaded photos; with 20 loaded, positions 18 and 19 qualify.
			return position >= numPages - 2;
		}
		private boolean isRepeatMode() {
			return repeatMode;
		}
		
		private boolean isAutoMode() {
			return autoMode;
		}
		
		private boolean isRandomMode() {
			return randomMode;
		}
	
		private void displayNavBtns() {
			// Each button is enabled unless the cursor sits at its end, and always in repeat mode.
			btnRewind.setEnabled(isRepeatMode() || !isFirstPos());
			btnForward.setEnabled(isRepeatMode() || !isLastPos());
		}
	
		private void displayPlayBtn() {
			if (isAutoMode()) {
				btnPlay.setImageResource(R.drawable.pausebutton);
			} else {
				btnPlay.setImageResource(R.drawable.playbutton);
			}
		}
	
		private void displayRepeatBtn() {
			btnRepeat.setChecked(isRepeatMode());
		}
	
		private void displayRandomBtn() {
			btnRandom.setChecked(isRandomMode());
		}
	
		private void displayTimeBtns() {
			btnLessTime.setEnabled(canRemoveTime());
			btnMoreTime.setEnabled(canAddTime());
		}
		
		private boolean canAddTime() {
			// The interval may rise only to the maximum in whole seconds; with a 10000 ms maximum,
			// 9 may rise to 10 but 10 may not rise further.
			return countInSeconds < Consts.PHOTO_CHECK_MAX_INTERVAL / 1000;
		}
		
		private boolean canRemoveTime() {
			return countInSeconds > Consts.PHOTO_CHECK_MIN_INTERVAL / 1000;
		}
		
		private void addTime() {
			countInSeconds = countInSeconds + 1;
			if (autoMode) {
				resetSchedule();
			}
			setSeconds();
		}
		
		private void removeTime() {
			countInSeconds = countInSeconds - 1;
			if (autoMode) {
				resetSchedule();
			}
			setSeconds();
		}
		
		private void setSeconds() {
			String unit = (countInSeconds == 1) ? " seconde" : " secondes";
			textInSeconds.setText(countInSeconds + unit);
			displayTimeBtns();
		}
		
		/**
		 * createSchedule does nothing while a timer exists, so the old one is removed first; this
		 * is how a new interval or a fresh count takes effect.
		 */
		private void resetSchedule() {
			deleteSchedule();
			createSchedule();
		}
		
		private void createSchedule() {
			if (swipeTimer == null) {
	            swipeTimer = new Timer();
	            // First tick and each later one come countInSeconds seconds apart: with 3 that is
	            // 3000 ms.
	            swipeTimer.schedule(new TimerTask() {
	                @Override
	                public void run() {
	                    mHandler.post(update);
	                }       
	            }, countInSeconds * 1000, countInSeconds * 1000);
			}
		}
		
		private void deleteSchedule() {
			// Also drops a step already posted but not yet run, so no page moves after the
			// slideshow stops.
			mHandler.removeCallbacks(update);
			if (swipeTimer != null) {
				swipeTimer.cancel();
				swipeTimer.purge();
				// Cleared so the next createSchedule builds a new timer.
				swipeTimer = null;
			}
		}
		
		private void clearAdapter() {
			// Leaves photosAdapter null; each caller follows this with makeAdapter.
			photosAdapter = null;
			viewPager.destroyDrawingCache();
			viewPager.removeAllViews();
		}

		/**
		 * Left empty; this screen acts only on folderRefreshed.
		 */
		@Override
		public void folderLoaded(boolean isRootFolder, int folderAction,
				MediaFile folder, ArrayList<MediaFile> content, int nbFilesTotal) {
			
		}

		/**
		 * The new content replaces the list and numPages; in random mode it is shuffled again,
		 * from the photo that position points to. A failed load keeps the list. Either way the
		 * move held back while loading is made now. In auto mode the timer is built again, since
		 * the slideshow stopped it while waiting.
		 */
		@Override
		public void folderRefreshed(ArrayList<MediaFile> content, int totalElements, boolean hasErrorOccurred) {
			// close the progress bar
			outAnimation = new AlphaAnimation(1f, 0f);
			outAnimation.setDuration(200);
			progressBarHolder.setAnimation(outAnimation);
			progressBarHolder.setVisibility(View.GONE);
			waitingForLoad = false;
			if (!hasErrorOccurred) {
				if (randomMode) {
					// The new content starts with the loaded photos, in the same order.
					position = photos.indexOf(photosRandom.get(position));
				}
		    	photos = content;
		    	numPages = photos.size();
		    	totalPages = totalElements;
		    	photosRandom = new ArrayList<MediaFile>(numPages);
		    	if (randomMode) {
		    		randomize();
		    	} else {
		    		makeAdapter(photos);
		    	}
			}
	    	if (autoMode) {
				createSchedule();
	    		// Both calls set the pager to position; only the user form (auto false) would
	    		// restart a running timer, and with autoMode off it does not.
	    		gotoNext(true);
	    	} else {
	    		gotoNext(false);
	    	}
			navBar.setEnabled(true);
		}
		
		private void tryLoadElements() {
			//display progressbar
			inAnimation = new AlphaAnimation(0f, 1f);
			inAnimation.setDuration(200);
			// Only when the folder holds more than is loaded; otherwise nothing is shown and
			// waitingForLoad stays false.
			if (totalPages > numPages) {
				navBar.setEnabled(false);
				progressBarHolder.setAnimation(inAnimation);
				progressBarHolder.setVisibility(View.VISIBLE);
				waitingForLoad = true;
				// Asks again from offset 0 for the loaded count plus one page, so the answer is
				// the whole list so far plus the next page, delivered to folderRefreshed.
				BrowseManager.getInstance().loadMoreElements(
					photoFolder, 0, (photosAdapter.getCount() + Consts.BROWSE_PAGINATION_SIZE), this
				);
			}
		}
}
