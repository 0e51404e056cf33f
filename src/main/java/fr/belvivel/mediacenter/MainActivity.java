/*
 * Drives a remote media controller for UPnP devices. It lists the media servers (DMS) and
 * renderers (DMR) that DeviceObserver reports, browses the chosen server's folders through
 * BrowseManager, and sends playback commands to the chosen renderer through PlayerManager. Shared
 * state lives in the Model singleton, which outlives the activity, so onCreate rebuilds lists,
 * history, swipe mode and player size from it. Manager callbacks post their view work through
 * mainHandler. onCreate builds views, onStart attaches listeners and the observer, onStop detaches
 * them, and onDestroy releases receivers and the remote-control session. Wifi loss sets
 * model.uiBlocked, which stops discovery and swallows every touch.
 */
package fr.belvivel.mediacenter;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;

import fr.belvivel.mediacenter.WifiReceiver.WifiReceiverCallbackInterface;
import fr.belvivel.mediacenter.rate.AppRater;
import fr.belvivel.mediacenter.view.ButtonMDC;
import fr.belvivel.mediacenter.view.DragNDropListView;
import fr.belvivel.mediacenter.view.FastSearchListView;
import fr.belvivel.mediacenter.view.ImageButtonMDC;
import fr.belvivel.mediacenter.view.OnDragNDropListener;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.CrashManager;

/**
 * This is the Main Activity of the app. It contains the whole user interface
 * 
 */
public class MainActivity extends FragmentActivity implements DeviceObserverCallbackInterface,
		BrowseManagerCallbackInterface, PlayerManagerCallbackInterface, OnItemClickListener, OnClickListener,
		OnSeekBarChangeListener, OnDragNDropListener {

	/**
	 * Log tag, also used as the wake-lock tag.
	 */
	private static String MODULE = "MDC:MainActivity";
	/**
	 * Passed to CrashManager.register each time onResume runs checkForCrashes.
	 */
	private static String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_APP_ID";

	/**
	 * The handler used to refresh the UI
	 */
	private Handler mainHandler;

	/**
	 * The model object stores UI status assets, that are also used by some
	 * callbacks
	 */
	private Model model;

	/**
	 * The device observer handles the UPnP Client and notifies UI on DMS/DMR list updates
	 */
	private DeviceObserver deviceObserver;

	/**
	 * The player manager controls the playing of media files on current DMR by
	 * sending requests and notifies the UI on media files playing events
	 */
	private PlayerManager playerManager;

	/**
	 * Set only on platform versions before Lollipop, in setupRemoteController. It is then used by
	 * the older branch of updateLockScreen and by onDestroy. The Lollipop branch of
	 * updateLockScreen fetches its own AudioManager instead.
	 */
	private AudioManager am;
	/**
	 * Component name of RemoteControlReceiver. Before Lollipop it is registered as the
	 * media-button receiver in setupRemoteController and unregistered in onDestroy.
	 */
	private ComponentName mediaComponent;

	/**
	 * Lock-screen client used before Lollipop. updateLockScreen pushes playback state and metadata
	 * to it.
	 */
	private RemoteControlClient remoteControlClient;
	/**
	 * Last metadata editor opened on remoteControlClient. It is kept so that a later stop can
	 * clear what was shown.
	 */
	private RemoteControlClient.MetadataEditor metadataEditor;

	/**
	 * The WifiReceiver is used to correctly handle Wifi connected/disconnected
	 * events and update the UI accordingly
	 */
	private WifiReceiver wifiReceiver;

	/**
	 * WakeLock used to keep the app awake
	 */
	private WakeLock wakeLock;

	/**
	 * The favorite DMS id the user is choosing
	 */
	private String favoriteDms;

	/**
	 * The favorite DMR id the user is choosing
	 */
	private String favoriteDmr;

	private Timer dmsTimer;

	private TimerTask dmsTimerTask;

	private Timer dmrTimer;

	private TimerTask dmrTimerTask;

	/**
	 * Its progress goes straight to the renderer as the volume when the user drags it, and
	 * refreshPlayingStatus resets it from renderer.getVolume().
	 */
	private SeekBar volumeBar;
	private ImageButtonMDC muteButton;
	// The one listener that requests and abandons audio focus, since focus is held per listener.
	private OnAudioFocusChangeListener audioFocusListener;

	private ImageButtonMDC playlistClearButton;
	private ImageButtonMDC prevButton;
	/**
	 * The full-size and mini play buttons always show the same icon and enabled state in
	 * refreshPlayingStatus, and onClick gives both ids the same branch.
	 */
	private ImageButtonMDC playButton;
	private ImageButtonMDC playMiniButton;
	private ImageButtonMDC nextButton;
	private ImageButtonMDC repeatButton;
	private ImageButtonMDC shuffleButton;

	/**
	 * The ListView object for playlist
	 */
	private DragNDropListView playlistList;

	/**
	 * The Adapter object for playlist
	 */
	private DragNDropListAdapter playlistListAdapter;

	private ImageView mediaAlbumArt;
	/**
	 * Click target over the album art. While the full player is shown it hides the player; while
	 * minimized it has no listener and is not clickable.
	 */
	private ImageView mediaClicZone;

	private TextView mediaTitle, mediaArtist, mediaAlbum;

	/**
	 * Minimized-bar twins of the title and artist views, filled with the same text in
	 * refreshPlayingStatus.
	 */
	private TextView miniTitle, miniArtist, miniAlbum;

	private TextView currentTime;
	private TextView totalTime;
	/**
	 * Input bar for seeking. onProgressChanged treats its progress as a percentage of the renderer
	 * duration.
	 */
	private SeekBar timeBar;
	/**
	 * Display bar that refreshPlayingStatus sets to the playback percentage; seekCursor is placed
	 * along its width.
	 */
	private SeekBar timeBarFake;
	/**
	 * Marker moved horizontally to the played fraction of timeBarFake's width.
	 */
	private ImageView seekCursor;
	/**
	 * Full player panel. hidePlayer and showPlayer animate it, and model.minimizedPlayControls
	 * records which of the two panels is active.
	 */
	private RelativeLayout totalControlsArea;
	/**
	 * Compact player bar shown while the full panel is minimized. A tap on it calls showPlayer.
	 */
	private RelativeLayout miniControlsArea;
	private RelativeLayout buttonHidePlayer;
	/**
	 * Shown-player and hidden-player toggles. Exactly one of the pair has a click listener at a
	 * time.
	 */
	private RelativeLayout buttonShowPlayer;

	/**
	 * Playlist size caption; hidden, together with the clear button, when the playlist is empty.
	 */
	private TextView nbTracksText;

	/**
	 * The media type tabs
	 */
	private ViewGroup musicTab, photoTab, videoTab;

	/**
	 * Side-by-side browse and playlist panes. In swipe mode both are resized in initSwipeViews and
	 * playingArea is shifted sideways by toggleSwipeViews.
	 */
	private LinearLayout playingArea, browsingArea;
	/**
	 * Made invisible while the full player covers the screen, and visible again when it starts to
	 * hide.
	 */
	private LinearLayout menuArea, mainArea;

	/**
	 * Visible while a folder open or a page fetch is pending; refreshBrowseView hides it once no
	 * further page is requested.
	 */
	private ProgressBar spinner;

	/**
	 * The selector button for DMS
	 */
	private LinearLayout dmsSelector;

	/**
	 * The selector button for DMR
	 */
	private LinearLayout dmrSelector;
	/**
	 * The DevicesList adapter used for currentServer
	 */
	private MenuListAdapter dmsListAdapter;
	/**
	 * The DevicesList adapter used for renderer
	 */
	private MenuListAdapter dmrListAdapter;

	/**
	 * The button to open DMS popup
	 */
	private LinearLayout dmsButton;
	
	/**
	 * The ListView object using the DMS adapter
	 */
	private ListView dmsList;
	
	/**
	 * The popup window containing the list
	 */
	private PopupWindow dmsPopup;

	/**
	 * The button to open DMR popup
	 */
	private LinearLayout dmrButton;

	/**
	 * The ListView object using the DMR adapter
	 */
	private ListView dmrList;
	
	/**
	 * The popup window containing the list
	 */
	private PopupWindow dmrPopup;


	/**
	 * Header with the back button and folder title, hidden for root folders in folderLoaded.
	 */
	private RelativeLayout filesHeader;
	/**
	 * Labelled with the parent folder name or a generic back string; a tap walks one level up in
	 * the browse history.
	 */
	private ButtonMDC backButton;
	private TextView folderLabel;
	private FrameLayout filesListView;
	private FastSearchListView filesList;
	/**
	 * The Adapter object for files grid
	 */
	private ListAdapter filesGridAdapter;
	/**
	 * Grid alternative to filesList. refreshBrowseView chooses between them with its local
	 * gridMode flag, and model.gridMode records the last choice so saveBrowseScrolling reads the
	 * view that was on screen.
	 */
	private GridView filesGrid;

	/**
	 * The Adapter wrapping the files list adapter to display sections names
	 * in the list
	 */
	private SectionAdapter filesListWithSectionsAdapter;

	/**
	 * The screen width, used to size the swipe views
	 */
	private int screenWidth;
	
	/**
	 * Shown while model.uiBlocked is set, which happens whenever the wifi receiver reports no
	 * connection.
	 */
	private View wifiAlertArea;
	
	/**
	 * Ad banner. onPause pauses it, onResume resumes it only when the UI is not blocked, and
	 * onDestroy destroys it.
	 */
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The singleton keeps servers, renderers, histories, scroll positions and UI flags from
		// any earlier activity instance. Much of the setup below reads these values instead of
		// starting empty.
		model = Model.getInstance();

		// Native libraries get the app files directory, and only when wifi has not blocked the UI.
		if (!model.uiBlocked) {
			NativeLibs.init(getApplicationContext().getFilesDir().toString());
		}
		
		// The long-lived model keeps the application context rather than this activity, so it
		// holds no reference to a destroyed screen.
		model.context = getApplicationContext();

		// Registers this activity as the player callback; onDestroy sets the callback back to
		// null.
		playerManager = PlayerManager.getInstance();
		// To register this UI callback
		playerManager.setCallback(this);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, MODULE);

		// To enable correct volume behavior depending on the combine of UPnP
		// and local (phone) volumes
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A null favorite server lets refreshDMSSpinner take the first server. A missing favorite
		// renderer falls back to Consts.DEFAULT_DMR_ID.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
		favoriteDms = prefs.getString(Consts.PREFS_DMS, null);
		favoriteDmr = prefs.getString(Consts.PREFS_DMR, Consts.DEFAULT_DMR_ID);

		// The layout must be set before any findViewById call below, or each lookup would return
		// null.
		setContentView(R.layout.activity_main);

		// SCREENS PARTS
		musicTab = (ViewGroup) findViewById(R.id.musicTab);
		photoTab = (ViewGroup) findViewById(R.id.photoTab);
		videoTab = (ViewGroup) findViewById(R.id.videoTab);
		menuArea = (LinearLayout) findViewById(R.id.menu_area);
		mainArea = (LinearLayout) findViewById(R.id.main_area);
		spinner = (ProgressBar) findViewById(R.id.globalProgressbar);
		// Tints the indeterminate spinner drawable by multiplying it with the app's spinner color.
		spinner.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.global_spinner),
				PorterDuff.Mode.MULTIPLY);
		browsingArea = (LinearLayout) findViewById(R.id.browsingArea);
		playingArea = (LinearLayout) findViewById(R.id.playingArea);
		// PLAYER PARTS
		totalControlsArea = (RelativeLayout) findViewById(R.id.player_max_area);
		miniControlsArea = (RelativeLayout) findViewById(R.id.player_min_area);
		buttonHidePlayer = (RelativeLayout) findViewById(R.id.button_hide_player);
		buttonShowPlayer = (RelativeLayout) findViewById(R.id.button_show_player);
		// MENU PARTS
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dmsButton = (LinearLayout) findViewById(R.id.dmsButton);
		dmsSelector = (LinearLayout) findViewById(R.id.dmsSelector);
		View dmsContent = inflater.inflate(R.layout.popup_list_dms, null);
		// Created with a zero size. onClick sizes and places it under its button with update()
		// each time it opens.
		dmsPopup = new PopupWindow(dmsContent, 0, 0, true);
		dmsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View dmsContentView = dmsPopup.getContentView();
		dmsList = (ListView) dmsContentView.findViewById(R.id.devicesList);
		dmsList.setEmptyView(dmsContentView.findViewById(R.id.devicesListEmpty));
		dmsListAdapter = new MenuListAdapter(this.getBaseContext(), false, R.layout.devices_list_item,
				R.layout.devices_dms_list_selector);
		dmsList.setAdapter(dmsListAdapter);
		dmsList.setSelector(R.drawable.playlist_list_item_background);
		// Position -1 fills the DMS selector before any server is chosen. setCurrentDMS later
		// calls the same method with the chosen position to redraw the selector.
		dmsListAdapter.getDropDownView(-1, dmsSelector, dmsList);
		
		dmrButton = (LinearLayout) findViewById(R.id.dmrButton);
		dmrSelector = (LinearLayout) findViewById(R.id.dmrSelector);
		View dmrContent = inflater.inflate(R.layout.popup_list_dmr, null);
		dmrPopup = new PopupWindow(dmrContent, 0, 0, true);
		dmrPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View dmrContentView = dmrPopup.getContentView();
		dmrList = (ListView) dmrContentView.findViewById(R.id.devicesList);
		dmrList.setEmptyView(dmrContentView.findViewById(R.id.devicesListEmpty));
		dmrListAdapter = new MenuListAdapter(this.getBaseContext(), false, R.layout.devices_list_item,
				R.layout.devices_dmr_list_selector);
		dmrList.setAdapter(dmrListAdapter);
		dmrList.setSelector(R.drawable.playlist_list_item_background);
		filesHeader = (RelativeLayout) findViewById(R.id.filesHeader);
		backButton = (ButtonMDC) findViewById(R.id.back);
		folderLabel = (TextView) findViewById(R.id.folderLabel);
		filesListView = (FrameLayout) findViewById(R.id.filesListView);
		filesList = (FastSearchListView) findViewById(R.id.filesList);
		filesList.setEmptyView(findViewById(R.id.filesListEmpty));
		
		ListAdapter filesListAdapter = new ListAdapter(this.getBaseContext(), true, R.layout.files_list_item,
				R.layout.devices_dms_list_selector);
		
		// The section wrapper inserts header rows, so list positions include headers. onItemClick
		// and the action menu convert them with getIndexForPosition before calling PlayerManager.
		filesListWithSectionsAdapter = new SectionAdapter(this.getBaseContext(), filesListAdapter,
				R.layout.files_list_section, R.id.fileHeaderName);
		filesList.setAdapter(filesListWithSectionsAdapter);
		filesGrid = (GridView) findViewById(R.id.filesGrid);
		filesGridAdapter = new ListAdapter(this.getBaseContext(), false, R.layout.files_grid_item,
				R.layout.devices_dms_list_selector);
		filesGrid.setAdapter(filesGridAdapter);
		playlistList = (DragNDropListView) findViewById(R.id.playlistList);
		playlistListAdapter = new DragNDropListAdapter(this.getBaseContext(), false, R.layout.playlist_list_item,
				R.layout.devices_dms_list_selector);
		playlistList.setAdapter(playlistListAdapter);
		playlistList.setSelector(R.drawable.playlist_list_item_background);
		playlistList.setEmptyView(findViewById(R.id.playlistListEmpty));
		playlistClearButton = (ImageButtonMDC) findViewById(R.id.clearButton);
		prevButton = (ImageButtonMDC) findViewById(R.id.previous);
		playButton = (ImageButtonMDC) findViewById(R.id.play);
		playMiniButton = (ImageButtonMDC) findViewById(R.id.play_mini);
		nextButton = (ImageButtonMDC) findViewById(R.id.next);
		repeatButton = (ImageButtonMDC) findViewById(R.id.loop);
		shuffleButton = (ImageButtonMDC) findViewById(R.id.random);
		mediaAlbumArt = (ImageView) findViewById(R.id.boxart);
		mediaClicZone = (ImageView) findViewById(R.id.boxart_clic_zone);
		mediaTitle = (TextView) findViewById(R.id.titleText);
		mediaArtist = (TextView) findViewById(R.id.artistText);
		mediaAlbum = (TextView) findViewById(R.id.albumText);
		miniTitle = (TextView) findViewById(R.id.miniTitleText);
		miniArtist = (TextView) findViewById(R.id.miniArtistText);
		miniAlbum = (TextView) findViewById(R.id.miniAlbumText);
		nbTracksText = (TextView) findViewById(R.id.nb_tracks);
		currentTime = (TextView) findViewById(R.id.currentTime);
		totalTime = (TextView) findViewById(R.id.totalTime);
		timeBar = (SeekBar) findViewById(R.id.timeLine);
		timeBarFake = (SeekBar) findViewById(R.id.timeLine_fake);
		volumeBar = (SeekBar) findViewById(R.id.volumeBar);
		muteButton = (ImageButtonMDC) findViewById(R.id.mute);
		seekCursor = (ImageView) findViewById(R.id.seek_cursor);
		// The cursor only marks the position that refreshPlayingStatus computes; it is not
		// clickable itself.
		seekCursor.setClickable(false);
		
		wifiAlertArea = findViewById(R.id.wifi_alert_area);
		// Applies the blocked state that the model may already hold from an earlier instance.
		wifiAlertArea.setVisibility((model.uiBlocked?View.VISIBLE:View.INVISIBLE));

		// IMAGE LOADER (Universal Image Loader)
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024) // 50
																										// Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		// Turns off the image loader's own logging.
		L.writeLogs(false);

		// TABS SETUP
		setCurrentTab(BuildConfig.MEDIA_TYPE);
		
		findViewById(R.id.mediaTabs).setVisibility(View.GONE);

		// Rebuilds both device selectors from lists the model kept from an earlier instance;
		// otherwise they wait for the first observer update.
		if (model.servers != null) {
			refreshDMSSpinner();
		}

		if (model.renderers != null) {
			refreshDMRSpinner();
		}

		// The screen width must be known before onStart calls initSwipeViews, which sizes the
		// panes from it.
		WindowManager windowManager = getWindowManager();
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		screenWidth = size.x;

		// Applies the saved minimized or full player state without animation.
		refreshControlsAreaStatus();

		refreshPlayingStatus();

		// Starts the app's internal media server; onDestroy stops it.
		DmsServiceManager.getInstance().startInternalDMS();

		setupWifiConnection();

		// Registers lock-screen controls, then pushes the current local playback state to them.
		setupRemoteController();

		checkForUpdates();

        // Ads
        mAdView =  (AdView) findViewById(R.id.adView);
		// Loads a banner with a default request.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
        
		// The rating prompt check runs only while the UI is usable.
		if (!model.uiBlocked)
			AppRater.app_launched(this);
		
	}

	/**
	 * Handler is built here on the UI thread, so every runnable posted by the manager callbacks
	 * runs on it. folderLoaded builds one itself if a callback arrives before this point.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mainHandler = new Handler();

		// Subscribes to device list updates; onStop unsubscribes and drops the reference.
		deviceObserver = DeviceObserver.getInstance();
		deviceObserver.addListener(this);
		
		musicTab.setOnClickListener(this);
		photoTab.setOnClickListener(this);
		videoTab.setOnClickListener(this);
		dmsButton.setOnClickListener(this);
		dmsList.setOnItemClickListener(this);
		dmsPopup.getContentView().setOnClickListener(this);
		dmrButton.setOnClickListener(this);
		dmrList.setOnItemClickListener(this);
		dmrPopup.getContentView().setOnClickListener(this);
		backButton.setOnClickListener(this);
		filesList.setOnItemClickListener(this);
		filesGrid.setOnItemClickListener(this);
		playlistList.setOnItemClickListener(this);
		playlistList.setOnItemDragNDropListener(this);
		playlistClearButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		playMiniButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		timeBar.setOnSeekBarChangeListener(this);
		volumeBar.setOnSeekBarChangeListener(this);
		muteButton.setOnClickListener(this);
		// Only one set of player toggles listens at a time, matching what hidePlayer and
		// showPlayer leave behind.
		if (model.minimizedPlayControls) {
			buttonHidePlayer.setOnClickListener(null);
			mediaClicZone.setOnClickListener(null);
			totalControlsArea.setOnClickListener(null);
			totalControlsArea.setClickable(false);
			mediaClicZone.setClickable(false);
			buttonShowPlayer.setOnClickListener(this);
			miniControlsArea.setOnClickListener(this);
		} else {
			buttonHidePlayer.setOnClickListener(this);
			mediaClicZone.setOnClickListener(this);
			totalControlsArea.setOnClickListener(this);
			mediaClicZone.setClickable(true);
			totalControlsArea.setClickable(true);
			buttonShowPlayer.setOnClickListener(null);
			miniControlsArea.setOnClickListener(null);
		}
	

		// Runs after screenWidth was measured in onCreate.
		initSwipeViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Discovery restarts only when it is stopped and wifi has not blocked the UI; onPause
		// stops it again.
		if (deviceObserver != null && deviceObserver.isStopped()) {
			if (!model.uiBlocked)
				deviceObserver.start(this);
		}

		// Registers crash reporting on each resume.
		checkForCrashes();
		
		if (mAdView!=null && !model.uiBlocked)
			mAdView.resume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// deviceObserver is set in onStart, so it is present here. Stopping is skipped while
		// blocked, because the wifi callback already stopped it.
		if (!deviceObserver.isStopped()) {
			if (!model.uiBlocked)
				deviceObserver.stop(this);
		}
		
		if (mAdView!=null)
			mAdView.pause();

	}


	private void checkForCrashes() {
		CrashManager.register(this, HOCKEYAPP_ID);
	}

	private void checkForUpdates() {
    }

	
	/**
	 * Detaches every view listener that points back at this activity, then stops discovery and
	 * unsubscribes from the observer. Each field is null-checked before use.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (musicTab != null)
			musicTab.setOnClickListener(null);
		if (photoTab != null)
			photoTab.setOnClickListener(null);
		if (videoTab != null)
			videoTab.setOnClickListener(null);
		if (playingArea != null)
			playingArea.setOnClickListener(null);
		if (browsingArea != null)
			browsingArea.setOnClickListener(null);
		if (dmsButton != null)
			dmsButton.setOnClickListener(null);
		if (dmsList != null)
			dmsList.setOnItemClickListener(null);
		if (dmsPopup != null && dmsPopup.getContentView()!=null)
			dmsPopup.getContentView().setOnClickListener(null);
		if (dmrButton != null)
			dmrButton.setOnClickListener(null);
		if (dmrList != null)
			dmrList.setOnItemClickListener(null);
		if (dmrPopup != null && dmrPopup.getContentView()!=null)
			dmrPopup.getContentView().setOnClickListener(null);
		if (filesList != null) {
			filesList.setOnItemClickListener(null);
			filesList.setOnScrollListener(null);
		}
		if (filesGrid != null) {
			filesGrid.setOnItemClickListener(null);
			filesGrid.setOnScrollListener(null);
		}
		if (playlistList != null) {
			playlistList.setOnItemClickListener(null);
			playlistList.setOnItemDragNDropListener(null);
		}
		if (playlistClearButton != null)
			playlistClearButton.setOnClickListener(null);
		if (prevButton != null)
			prevButton.setOnClickListener(null);
		if (playButton != null)
			playButton.setOnClickListener(null);
		if (playMiniButton != null)
			playMiniButton.setOnClickListener(null);
		if (nextButton != null)
			nextButton.setOnClickListener(null);
		if (repeatButton != null)
			repeatButton.setOnClickListener(null);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(null);
		if (timeBar != null)
			timeBar.setOnSeekBarChangeListener(null);
		if (volumeBar != null)
			volumeBar.setOnSeekBarChangeListener(null);
		if (muteButton != null)
			muteButton.setOnClickListener(null);
		if (mediaClicZone!=null)
			mediaClicZone.setOnClickListener(null);
		
		if (deviceObserver != null) {
			if (!deviceObserver.isStopped()) {
				if (!model.uiBlocked)
					deviceObserver.stop(this);
			}

			deviceObserver.removeListener(this);
			// Dropping the reference makes onStart fetch and subscribe again; onResume's null
			// check also relies on it.
			deviceObserver = null;
		}
		if (miniControlsArea!=null)
			miniControlsArea.setOnClickListener(null);
		if (buttonHidePlayer!=null)
			buttonHidePlayer.setOnClickListener(null);
		if (buttonShowPlayer!=null)
			buttonShowPlayer.setOnClickListener(null);
	}

	
	/**
	 * Stores the selected device positions under keys built from the button resource ids.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(MODULE, "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		// A list with nothing selected yields AdapterView.INVALID_POSITION here.
		outState.putInt(String.valueOf(R.id.dmsButton), dmsList.getSelectedItemPosition());
		outState.putInt(String.valueOf(R.id.dmrButton), dmrList.getSelectedItemPosition());
	}

	/**
	 * This handles user clicks on hide player button
	 */
	public void hidePlayer() {
		model.minimizedPlayControls = true;
		buttonShowPlayer.setOnClickListener(this);
		buttonHidePlayer.setOnClickListener(null);
		mediaClicZone.setOnClickListener(null);
		totalControlsArea.setOnClickListener(null);
		totalControlsArea.setClickable(false);
		mediaClicZone.setClickable(false);
		buttonHidePlayer.setOnClickListener(null);
		mediaClicZone.setOnClickListener(null);
		totalControlsArea.setOnClickListener(null);
		totalControlsArea.setClickable(false);
		mediaClicZone.setClickable(false);
		Animation hidePlayerAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_player);
		hidePlayerAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				model.minimizedPlayControls = true;
				// The mini bar and the browse areas appear at the start of the animation, so the
				// content is already visible while the panel slides away.
				miniControlsArea.setVisibility(View.VISIBLE);
				showMainAndMenuAreas();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Full player widgets become GONE only after the slide-out ends, so they stay drawn
			// during the animation.
			public void onAnimationEnd(Animation animation) {
				totalControlsArea.setVisibility(View.GONE);
				buttonHidePlayer.setVisibility(View.GONE);
				mediaAlbumArt.setVisibility(View.GONE);
				mediaClicZone.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				repeatButton.setVisibility(View.GONE);
				shuffleButton.setVisibility(View.GONE);
				timeBar.setVisibility(View.GONE);
				volumeBar.setVisibility(View.GONE);
				
			}
		});
		totalControlsArea.startAnimation(hidePlayerAnimation);
	}

	/**
	 * This handles the user clicks on show player button
	 */
	public void showPlayer() {
		model.minimizedPlayControls = false;
		totalControlsArea.setVisibility(View.VISIBLE);
		buttonHidePlayer.setVisibility(View.VISIBLE);
		mediaClicZone.setVisibility(View.VISIBLE);
		if (model.getPlayingMedia() != null)
			mediaAlbumArt.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		repeatButton.setVisibility(View.VISIBLE);
		shuffleButton.setVisibility(View.VISIBLE);
		timeBar.setVisibility(View.VISIBLE);
		volumeBar.setVisibility(View.VISIBLE);
		mediaClicZone.setOnClickListener(this);
		buttonHidePlayer.setOnClickListener(this);
		totalControlsArea.setOnClickListener(this);
		totalControlsArea.setClickable(true);
		mediaClicZone.setClickable(true);

		Animation showPlayerAnimation = AnimationUtils.loadAnimation(this, R.anim.show_player);
		showPlayerAnimation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {
				model.minimizedPlayControls = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The mini bar and the browse areas are hidden only after the panel fully covers them.
			public void onAnimationEnd(Animation animation) {
				miniControlsArea.setVisibility(View.GONE);
				hideMainAndMenuAreas();
			}

		});
		totalControlsArea.startAnimation(showPlayerAnimation);
	}

	/**
	 * INVISIBLE keeps the areas' layout space, so the page does not reflow when they come back.
	 */
	private void hideMainAndMenuAreas() {
		mainArea.setVisibility(View.INVISIBLE);
		menuArea.setVisibility(View.INVISIBLE);
	}

	private void showMainAndMenuAreas() {
		mainArea.setVisibility(View.VISIBLE);
		menuArea.setVisibility(View.VISIBLE);
	}

	/**
	 * This handles the key down events (back key hides the player)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the full player is open, Back only minimizes it and is consumed. Otherwise control
		// falls through to the default case, which lets the activity handle Back normally.
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!model.minimizedPlayControls) {
				hidePlayer();
				return true;
				
			}
			// Else do default
		default:
			Log.v(MODULE, "keyDown + keycode : " + keyCode);
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	private void initSwipeViews() {
		// Swipe mode drops layout weights and gives each pane two thirds of the screen, so the
		// pair is four thirds wide. Example: screenWidth 1080 makes each pane 720, and
		// toggleSwipeViews shifts playingArea by -360 to bring the playlist into view.
		if (getResources().getBoolean(R.bool.swipe_views)) {
			LinearLayout.LayoutParams browsingAreaParams = (LinearLayout.LayoutParams) browsingArea.getLayoutParams();
			browsingAreaParams.weight = 0.0f;
			browsingAreaParams.width = 2 * screenWidth / 3;
			browsingArea.setLayoutParams(browsingAreaParams);

			LinearLayout.LayoutParams playingAreaParams = (LinearLayout.LayoutParams) playingArea.getLayoutParams();
			playingAreaParams.weight = 0.0f;
			playingAreaParams.width = 2 * screenWidth / 3;
			playingArea.setLayoutParams(playingAreaParams);

			// Restores the saved pane without animation.
			toggleSwipeViews(model.swipeModePlaylist, false);
		}
	}

	/**
	 * playlistView true shows the playlist pane. Example with screenWidth 1080: deltaX is -360,
	 * the animation runs from 0 to -360, and the end handler fixes translationX at -360. Going
	 * back animates from 0 to +360 over the stored -360, so the pane visually moves from -360 to 0
	 * before translationX becomes 0.
	 */
	private void toggleSwipeViews(final boolean playlistView, boolean animate) {
		model.swipeModePlaylist = playlistView;
		final int deltaX = -screenWidth / 3;

		// Disable the views being hidden
		if (playlistView) {
			filesList.setEnabled(false);
			filesList.setClickable(false);
			backButton.setClickable(false);
			backButton.setEnabled(false);
			playingArea.setOnClickListener(null);
		} else {
			playlistList.setClickable(false);
			playlistList.setFocusable(false);
			playlistList.setEnabled(false);
			playlistClearButton.setClickable(false);
			browsingArea.setOnClickListener(null);
		}

		if (animate) {
			TranslateAnimation animation = new TranslateAnimation(0, playlistView ? deltaX : -deltaX, 0, 0);
			animation.setDuration(Consts.SWIPE_VIEWS_ANIMATION_DURATION);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Reset the animation before applying the translation
					Animation resetAnimation = new TranslateAnimation(0, 0, 0, 0);
					resetAnimation.setDuration(1);
					playingArea.startAnimation(resetAnimation);

					playingArea.setTranslationX(playlistView ? deltaX : 0);

					if (playlistView) {
						playlistList.setClickable(true);
						playlistList.setFocusable(true);
						playlistList.setEnabled(true);
						playlistClearButton.setClickable(true);
						browsingArea.setOnClickListener(MainActivity.this);
					} else {
						filesList.setEnabled(true);
						filesList.setClickable(true);
						backButton.setClickable(true);
						backButton.setEnabled(true);
						playingArea.setOnClickListener(MainActivity.this);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			playingArea.startAnimation(animation);
		} else {
			playingArea.setTranslationX(playlistView ? deltaX : 0);
			if (playlistView) {
				playlistList.setClickable(true);
				playlistList.setFocusable(true);
				playlistList.setEnabled(true);
				playlistClearButton.setClickable(true);
				browsingArea.setOnClickListener(MainActivity.this);
			} else {
				filesList.setEnabled(true);
				filesList.setClickable(true);
				backButton.setClickable(true);
				playingArea.setOnClickListener(MainActivity.this);
			}
		}
	}

	/**
	 * This handles the change into current tab (change current media type,
	 * and/or scan new current path)
	 * 
	 * @param type
	 *            the newly selected media category
	 */
	protected void setCurrentTab(MediaType type) {

		// Marks only the chosen tab as selected. An unsupported type selects music and returns
		// before the category is changed.
		switch (type) {
		case Audio:
			musicTab.setSelected(true);
			photoTab.setSelected(false);
			videoTab.setSelected(false);
			break;
		case Photo:
			musicTab.setSelected(false);
			photoTab.setSelected(true);
			videoTab.setSelected(false);
			break;
		case Video:
			musicTab.setSelected(false);
			photoTab.setSelected(false);
			videoTab.setSelected(true);
			break;
		default: // Music by default (or other)
			musicTab.setSelected(true);
			photoTab.setSelected(false);
			videoTab.setSelected(false);
			return;
		}
		// After the category switch, photo mode hides the playing pane. The top folder of the
		// current history is then reopened, or the root (null) when the history is empty, and the
		// playlist is redrawn as a new one.
		model.setCategory(type);
		if (type == MediaType.Photo)
			playingArea.setVisibility(View.GONE);
		else
			playingArea.setVisibility(View.VISIBLE);
		if (model.currentServer != null) {
			Stack<MediaFile> history = model.getCurrentHistory();
			MediaFile folder = null;
			if (history != null && !history.isEmpty())
				folder = history.lastElement();
			BrowseManager.getInstance().openFolder(folder, false, this);
		}

		refreshPlaylistView(true, true);
	}

	/**
	 * This handles the changing in selected DMS and updates UI depending on the
	 * project preference and current compatible DMS presence
	 * 
	 * @param position
	 *            the position in list of the newly selected DMS
	 */
	private void setCurrentDMS(int position) {
		// Position -1, as sent by refreshDMSSpinner for an empty list, takes the else branch and
		// clears the current server.
		ListItem newDms = dmsListAdapter.getItem(position);
		dmsListAdapter.getDropDownView(position, dmsSelector, dmsList);
		if (newDms != null) {
			dmsList.setItemChecked(position, true);
			// Picking the server that is already current only updates the check mark. A different
			// server is saved as the favorite, then scroll positions and history are cleared and
			// its root is opened.
			if (model.currentServer == null || !model.currentServer.getId().equals(newDms.getId())) {
				dmsList.setSelection(position);
				favoriteDms = newDms.getId();
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(Consts.PREFS_FILE,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(Consts.PREFS_DMS, favoriteDms);
				// commit() writes the preference synchronously, so the favorite is stored before
				// browsing starts.
				editor.commit();

				model.currentServer = (UPnPDevice) newDms;

				model.foldersScrolls.clear();

				if (model.currentServer != null) {
					model.clearHistory();
					BrowseManager.getInstance().openFolder(null, false, this);
					spinner.setVisibility(View.VISIBLE);
				}

			}
		} else {
			if (model.currentServer != null) {
				model.currentServer = null;
				model.foldersScrolls.clear();
				model.clearHistory();
				BrowseManager.getInstance().openFolder(null, false, this);
				spinner.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This handles the changing in selected DMR and updates UI
	 * 
	 * @param position
	 *            the position in list of the newly selected DMR
	 */
	private void setCurrentDMR(int position) {
		Log.v(MODULE, "setCurrentDMR " + position);
		UPnPRenderer newDmr = (UPnPRenderer) dmrListAdapter.getItem(position);
		dmrListAdapter.getDropDownView(position, dmrSelector, dmrList);
		// With no renderer left, the current one is cleared, as the server path does.
		if (newDmr == null) {
			model.setCurrentRenderer(null);
			return;
		}
		dmrList.setItemChecked(position, true);
		if (model.getCurrentRenderer() == null || !model.getCurrentRenderer().getId().equals(newDmr.getId())) {
			model.setCurrentRenderer(newDmr);
			dmrList.setSelection(position);
			favoriteDmr = newDmr.getId();
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(Consts.PREFS_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Consts.PREFS_DMR, favoriteDmr);
			editor.commit();
			if (mainHandler != null)
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// To force scrolling and refresh complete list
						refreshPlaylistView(true, true);
					}
				});
		}
	}

	/**
	 * This handles the changing in the list of DMS available and updates UI
	 * depending on the project preference and current compatible DMS presence
	 */
	private void refreshDMSSpinner() {
		if (null != model.servers) {
			Log.v(MODULE, "Refresh DMS Spinner");
			dmsListAdapter.setArray(model.servers);
			if (model.servers.size() > 0) {
				for (int i = 0; i < model.servers.size(); i++) {
					if (favoriteDms == null || favoriteDms.equals(model.servers.get(i).getId())) {
						setCurrentDMS(i);
						return;
					}
				}
				setCurrentDMS(0);
			} else {
				if (model.servers.size() == 0) {
					setCurrentDMS(-1);
				}
			}
		}
	}

	/**
	 * This handles the changing in the list of DMR available and updates UI
	 */
	private void refreshDMRSpinner() {
		if (null != model.renderers) {
			Log.v(MODULE, "Refresh DMR Spinner");
			dmrListAdapter.setArray(model.renderers);
			if (model.renderers.size() > 0) {
				for (int i = 0; i < model.renderers.size(); i++) {
					if (favoriteDmr == null || favoriteDmr.equals(model.renderers.get(i).getId())) {
						setCurrentDMR(i);
						return;
					}
				}
				setCurrentDMR(0);
			} else {
				if (model.renderers.size() == 0) {
					setCurrentDMR(-1);
				}
			}
		}
	}

	/**
	 * This handles the changing in the list of files available and updates UI
	 * 
	 * @param hasFolderChanged
	 *            is true if list changed (to apply scrolls parameters)
	 * @param keepElements
	 *            is true if list was simply updated and the list can still be
	 *            sort if needed
	 */
	private void refreshBrowseView(boolean hasFolderChanged, boolean keepElements) {
		// The key of the folder being left is captured before it is replaced, so its scroll
		// position can be saved under that key. The root folder uses "" as its key.
		String oldFolderKey = model.folderScrollsCurrent;

		if (hasFolderChanged) {
			if (model.currentFolder != null) {
				model.folderScrollsCurrent = model.currentFolder.getId();
			} else {
				model.folderScrollsCurrent = "";
			}
		}

		boolean gridMode = false;
		if (gridMode) {
			Log.v(MODULE, "refreshBrowseView Grid");
			filesListView.setVisibility(View.INVISIBLE);
			filesGrid.setVisibility(View.VISIBLE);
			filesGridAdapter.setArray(model.currentFolderContent);

			refreshBrowseScrolling(true, hasFolderChanged, oldFolderKey);

			// Grid paging fetches the next page whenever more items exist, starting at
			// model.startIndex.
			if (model.isThereMoreFilesAvailable()) {
				BrowseManager.getInstance().loadMoreElements(model.currentFolder, model.startIndex,
						Consts.BROWSE_PAGINATION_SIZE, this);
			}
		} else {
			Log.v(MODULE, "refreshBrowseView List");
			filesGrid.setVisibility(View.INVISIBLE);
			filesListView.setVisibility(View.VISIBLE);
			// Can choose to remove this block if apps doesn't handle special
			// sorts when keepElements is true
			model.currentFolderContent = filesListWithSectionsAdapter.setArray(model.currentFolderContent,
					!(model.currentFolder == null || model.currentFolder.isAlbum()), keepElements);
			if (model.currentFolderContent == filesListWithSectionsAdapter.getArray(true))
				// It means app can use sorts
				;

			refreshBrowseScrolling(false, hasFolderChanged, oldFolderKey);

			// Pages are chained: each fetched page comes back through folderRefreshed, which calls
			// this method again. Requests stop when the server has nothing more or the list
			// reaches Consts.BROWSE_MAX_FOLDER_SIZE, and the spinner follows that state.
			if (filesListWithSectionsAdapter.isThereMoreFilesAvailable()
					&& filesListWithSectionsAdapter.getContentCount() < Consts.BROWSE_MAX_FOLDER_SIZE) {
				BrowseManager.getInstance().loadMoreElements(model.currentFolder, model.startIndex,
						Consts.BROWSE_PAGINATION_SIZE, this);
				spinner.setVisibility(View.VISIBLE);
			} else
				spinner.setVisibility(View.GONE);

		}

		model.gridMode = gridMode;

	}

	private void refreshBrowseScrolling(boolean gridMode, boolean hasFolderChanged, final String oldFolderKey) {

		final AbsListView view = (gridMode ? filesGrid : filesList);

		if (hasFolderChanged)
			saveBrowseScrolling(gridMode, oldFolderKey);

		// A saved position is applied only when the adapter holds enough rows to fill the screen
		// from it. Example: index 40 with rows 0 to 9 visible needs more than 49 items. Otherwise
		// the entry stays until a later page grows the list.
		if (model.foldersScrolls.containsKey(model.folderScrollsCurrent)
				&& view.getAdapter().getCount() > model.foldersScrolls.get(model.folderScrollsCurrent).index + view.getLastVisiblePosition() - view.getFirstVisiblePosition()) {
			final int scrollIndex = model.foldersScrolls.get(model.folderScrollsCurrent).index;
			final int scrollTop = model.foldersScrolls.get(model.folderScrollsCurrent).top;
			// The entry is removed once used, so later page loads do not jump back to it.
			model.foldersScrolls.remove(model.folderScrollsCurrent);
			// The view is hidden until the posted runnable has restored the position, so the jump
			// is not visible.
			view.setVisibility(View.INVISIBLE);
			view.post(new Runnable() {
				@Override
				public void run() {
					if (gridMode)
						view.setSelection(scrollIndex);
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						view.setSelectionFromTop(scrollIndex, scrollTop);
					else
						view.setSelection(scrollIndex);

					view.setVisibility(View.VISIBLE);
				}
			});
		} else if (hasFolderChanged) {
			view.setSelection(0);
		}
	}

	/**
	 * Saves the first visible row and the pixel offset of the top child, minus list padding, under
	 * the folder being left. Example: row 12 with its top child at -30 and no padding is stored as
	 * (12, -30).
	 */
	private void saveBrowseScrolling(boolean gridMode, String oldFolderKey) {
		AbsListView scrollView = (gridMode ? filesGrid : filesList);

		AbsListView oldFilesList = model.gridMode ? filesGrid : filesList;
		if (oldFolderKey != null) {
			View topListItem = scrollView.getChildAt(0);
			model.foldersScrolls.put(oldFolderKey, new Model.ScrollPosition(oldFilesList.getFirstVisiblePosition(),
					(topListItem == null ? 0 : (topListItem.getTop() - oldFilesList.getPaddingTop()))));
		}
	}

	/**
	 * This handles the changing in playlist
	 * 
	 * @param newPlaylist
	 *            is set to true if playlist toggled to a new one (from local
	 *            mode to playing mode for example).
	 * @param canScrollToCurrentIndex
	 *            is set to true if nothing prevents current playing file to
	 *            have its reference displayed on screen/list
	 */
	private void refreshPlaylistView(boolean newPlaylist, boolean canScrollToCurrentIndex) {
		ArrayList<MediaFile> playlist = model.getCurrentPlaylist();
		playlistListAdapter.setArray(playlist);
		UPnPRenderer renderer = model.getCurrentRenderer();
		// The playing row is marked only when the renderer plays the category on screen. The list
		// scrolls to that row only for an existing playlist, and only when the row sits at or past
		// a visible edge.
		if (renderer != null && model.getCurrentCategory() == renderer.getPlayingCategory()) {
			int index = model.getCurrentIndex();
			if (!playlistList.isItemChecked(index)) {
				playlistList.setItemChecked(index, true);
				if (canScrollToCurrentIndex && !newPlaylist
						&& (index >= playlistList.getLastVisiblePosition() || index <= playlistList.getFirstVisiblePosition())) {
					playlistList.setSelection(index);

					View v = playlistList.getChildAt(index - playlistList.getFirstVisiblePosition());
					if (v != null)
						v.requestFocus();
				}
			}
		}

		// Placed after the marking so that a new playlist always ends scrolled to its top.
		if (newPlaylist) {
			// To be sure to force refresh as in default mode the list is not
			// cleared between local display and playlist display
			// And we need to be sure first displayed list is starting on first
			// element
			playlistList.setSelection(0);
		}

		if (playlist != null && playlist.size() > 0) {
			playlistClearButton.setVisibility(View.VISIBLE);
			nbTracksText.setVisibility(View.VISIBLE);
			// The count caption uses the plural or singular prefix string followed by the size,
			// for example the plural prefix followed by " 3" for three tracks.
			if (playlist.size() > 1) {
				nbTracksText.setText(getString(R.string.nb_files_in_playlist) + " " + playlist.size());
			} else if (playlist.size() == 1) {
				nbTracksText.setText(getString(R.string.one_file_in_playlist) + " " + playlist.size());
			}
		} else {
			playlistClearButton.setVisibility(View.GONE);
			nbTracksText.setVisibility(View.GONE);
		}
	}

	/**
	 * This handles the changing in playing status and updates UI
	 */
	private void refreshPlayingStatus() {
		UPnPRenderer renderer = model.getCurrentRenderer();
		if (renderer != null) {
			int index = model.getCurrentIndex();
			// Same playing-row marking as refreshPlaylistView, without the category check or the
			// new-playlist condition.
			if (!playlistList.isItemChecked(index)) {
				playlistList.setItemChecked(index, true);
				if (index >= playlistList.getLastVisiblePosition() || index <= playlistList.getFirstVisiblePosition()) {
					playlistList.setSelection(index);

					View v = playlistList.getChildAt(index - playlistList.getFirstVisiblePosition());
					if (v != null)
						v.requestFocus();
				}
			}
		}

		MediaFile playingMedia = model.getPlayingMedia();

		if (playingMedia != null) {
			mediaClicZone.setVisibility(View.VISIBLE);
			mediaAlbumArt.setVisibility(View.VISIBLE);
			loadImage(mediaAlbumArt, playingMedia);
			String title = playingMedia.title();
			String album = playingMedia.album();
			mediaTitle.setText(title);
			miniTitle.setText(title);
			String artist = playingMedia.artist();
			// An empty artist hides both artist lines. The full album line's visibility follows
			// the album value, but its text is always cleared.
			mediaArtist.setVisibility("".equals(artist) ? View.GONE : View.VISIBLE);
			mediaArtist.setText(artist + " - " + album);
			
			miniArtist.setVisibility("".equals(artist) ? View.GONE : View.VISIBLE);
			miniArtist.setText(artist + " - " + album);
			mediaAlbum.setVisibility("".equals(album) ? View.GONE : View.VISIBLE);
			mediaAlbum.setText("");
			
			miniAlbum.setVisibility(View.GONE);
			miniAlbum.setText("");
			timeBar.setEnabled(true);
			seekCursor.setVisibility(View.VISIBLE);
		} else {
			mediaClicZone.setVisibility(View.VISIBLE);
			mediaAlbumArt.setVisibility(View.INVISIBLE);
			// Clearing the tag makes loadImage fetch artwork again for the next media, even if it
			// has the same URL as before.
			mediaAlbumArt.setTag("");
			mediaTitle.setText("");
			mediaArtist.setText("");
			miniTitle.setText("");
			miniArtist.setText("");
			mediaAlbum.setText("");
			miniAlbum.setText("");
			timeBar.setEnabled(false);
			seekCursor.setVisibility(View.INVISIBLE);
		}

		if (renderer != null) {
			switch (renderer.getState()) {
			// A transition counts as playing for the button icon.
			case Transitioning:
				playButton.setImageResource(R.drawable.pausebutton);
				playMiniButton.setImageResource(R.drawable.pausebutton);
				break;
			case Playing:
				playButton.setImageResource(R.drawable.pausebutton);
				playMiniButton.setImageResource(R.drawable.pausebutton);
				break;
			default:
				playButton.setImageResource(R.drawable.playbutton);
				playMiniButton.setImageResource(R.drawable.playbutton);
				break;
			}
			int position = renderer.getPosition();
			int duration = renderer.getDuration();
			currentTime.setText(Utils.getFormattedTime(position));
			totalTime.setText(Utils.getFormattedTime(duration));
			// Progress is a whole-number percentage, with zero duration mapped to 0 to avoid
			// dividing by zero. Example: position 90 of 360 gives 25, and on an 800-pixel bar the
			// cursor goes to x = 200.
			timeBarFake.setProgress((duration != 0) ? ((position * 100) / duration) : 0);
			seekCursor.setX((timeBarFake.getProgress() * (timeBarFake.getWidth())) / 100);
			volumeBar.setProgress(renderer.getVolume());
			muteButton.setImageResource(renderer.getMute() ? R.drawable.mute : R.drawable.volume_plus);
			muteButton.setEnabled(true);
			repeatButton.setChecked(renderer.getRepeat());
			shuffleButton.setChecked(renderer.getShuffle());
			// A renderer playing the Other category keeps the volume and mute controls but has
			// every transport button disabled.
			if (renderer.getPlayingCategory() != MediaType.Other) {
				playButton.setEnabled(true);
				playMiniButton.setEnabled(true);
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
				repeatButton.setEnabled(true);
				shuffleButton.setEnabled(true);
			} else {
				playButton.setEnabled(false);
				playMiniButton.setEnabled(false);
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);
				repeatButton.setEnabled(false);
				shuffleButton.setEnabled(false);
			}
		} else {
			playButton.setImageResource(R.drawable.playbutton);
			playMiniButton.setImageResource(R.drawable.playbutton);
			currentTime.setText("");
			totalTime.setText("");
			timeBarFake.setProgress(0);
			seekCursor.setX(timeBarFake.getProgress());
			volumeBar.setProgress(0);
			playButton.setEnabled(false);
			playMiniButton.setEnabled(false);
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
			repeatButton.setEnabled(false);
			shuffleButton.setEnabled(false);
			muteButton.setEnabled(false);
		}

	}

	/**
	 * The view tag holds the last loaded URL, so repeated status refreshes do not reload the same
	 * art. An empty URL always goes through the loader, which then shows the fallback icon. Memory
	 * cache is off, disk cache is on, and RGB_565 uses two bytes per pixel. getIconUrl must not
	 * return null.
	 */
	private void loadImage(ImageView container, MediaFile playingMedia) {
		String iconUrl = playingMedia.getIconUrl();
		int iconFallback = playingMedia.getFallbackBigIconResource();
		if (iconUrl.isEmpty() || !iconUrl.equals(container.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(iconFallback)
					.showImageOnFail(iconFallback).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true)
					.considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(iconUrl, container, options);
			container.setTag(iconUrl);
		}
	}

	@Override
	public void dmsListUpdated(final boolean firstTime) {

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int nbServers = 0;
				String selectedServerId = "";
				String currentServerId = "";
				int selectedServer = dmsList.getCheckedItemPosition();
				if (model.servers != null)
					nbServers = model.servers.size();

				// The checked row's id is compared with the current server. A checked position
				// past the end of a shrunk list leaves the id empty, which differs from the
				// current id and forces a refresh.
				if (dmsList.getCheckedItemPosition() != AdapterView.INVALID_POSITION
						&& selectedServer < nbServers) {
					selectedServerId = model.servers.get(selectedServer).getId();
				}
				if (model.currentServer != null) {
					currentServerId = model.currentServer.getId();
				}
				// Refreshes when servers exist but none is checked, when the check no longer
				// matches the current server, or when the popup is open so it shows the new list.
				if ((selectedServer == AdapterView.INVALID_POSITION && nbServers > 0) || !selectedServerId.equals(currentServerId) || dmsPopup.isShowing())
					refreshDMSSpinner();
			}
		});
	}

	@Override
	public void dmrListUpdated(boolean firstTime, final boolean playlistChanged) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int nbRenderers = 0;
				String selectedRendererId = "";
				String currentRendererId = "";
				int selectedRenderer = dmrList.getCheckedItemPosition();
				if (model.renderers != null)
					nbRenderers = model.renderers.size();
				if (dmrList.getCheckedItemPosition() != AdapterView.INVALID_POSITION
						&& selectedRenderer < nbRenderers) {
					selectedRendererId = model.renderers.get(selectedRenderer).getId();
				}
				if (model.getCurrentRenderer() != null) {
					currentRendererId = model.getCurrentRenderer().getId();
				}
				// Uses the same refresh rule as the server list. The playing status is redrawn on
				// every renderer update, because position, volume and state arrive through this
				// path.
				if ((selectedRenderer == AdapterView.INVALID_POSITION && nbRenderers > 0)
						|| !selectedRendererId.equals(currentRendererId) || dmrPopup.isShowing())
					refreshDMRSpinner();
				if (playlistChanged)
					refreshPlaylistView(false, true);
				refreshPlayingStatus();
			}

		});
	}

	@Override
	public void folderLoaded(final boolean isRootFolder, int direction, final MediaFile folder,
			ArrayList<MediaFile> content, int totalItems) {
		// The folder counts as changed unless it equals the current one. Two null (root) folders
		// are also treated as unchanged.
		boolean hasFolderChanged = true;
		if (folder == null) {
			if (model.currentFolder == null)
				hasFolderChanged = false;
		} else {
			if (folder.equals(model.currentFolder))
				hasFolderChanged = false;
		}

		model.currentFolderTotalElements = totalItems;
		model.currentFolderContent = content;
		model.currentFolder = folder;

		// The next page starts right after the items already held. Example: 50 items loaded gives
		// startIndex 50.
		model.startIndex = model.currentFolderContent.size();

		Stack<MediaFile> history = model.getCurrentHistory();

		// Going into a child pushes the folder and going to a parent pops one. Other directions
		// leave the history as it is.
		if (direction == BrowseManager.TO_CHILD_FOLDER && folder != null)
			model.getCurrentHistory().push(folder);
		else if (direction == BrowseManager.TO_PARENT_FOLDER)
			model.getCurrentHistory().pop();

		String parentName;
		// With history [A, B, C] the back button shows B's title. With two or fewer entries it
		// shows the generic back string.
		if (history.size() > 2) {
			parentName = history.elementAt(history.size() - 2).title();
		} else {
			parentName = this.getResources().getString(R.string.browse_back);
		}

		// Model fields are updated on the calling thread; only the view work is posted.
		if (mainHandler == null)
			mainHandler = new Handler();
		
		final boolean folderChanged = hasFolderChanged;
		final String parentFolderName = parentName;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshBrowseView(folderChanged, false);
				filesHeader.setVisibility(isRootFolder ? View.GONE : View.VISIBLE);
				String folderName = "";
				if (folder!=null)
					folderName = folder.title();
					folderLabel.setText(folderName);
					backButton.setText(parentFolderName);
				}
			}
		);

	}

	@Override
	public void folderRefreshed(ArrayList<MediaFile> content, final int totalItems, final boolean failure) {

		// A page is appended to the current content and the next offset advances. Example: 50 held
		// plus 50 new gives startIndex 100. On failure only the spinner is hidden, and the model
		// is left unchanged.
		if (!failure) {
			model.currentFolderTotalElements = totalItems;
			model.currentFolderContent.addAll(content);
			model.startIndex = model.currentFolderContent.size();
		}
		else
			spinner.setVisibility(View.GONE);

		// Re-runs the browse refresh, which may request the next page.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshBrowseView(false, true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(MODULE, "onItemClick " + parent.getId());
		// Dispatch is by the parent's id. Both device popups use the devicesList id, so they are
		// told apart by reference below.
		switch (parent.getId()) {
		case R.id.filesList:
			MediaFile selectedFile = (MediaFile) filesListWithSectionsAdapter.getItem(position);
			// The section-free index is what PlayerManager needs to locate the file among the
			// folder's media.
			int positionWithoutSections = filesListWithSectionsAdapter.getIndexForPosition(position);
			switch (selectedFile.type()) {
			case Photo:
				String message = this.getResources().getString(R.string.media_photo_incompatible);
				showPopup(message);
				break;
			case Video:
				message = this.getResources().getString(R.string.media_video_incompatible);
				showPopup(message);
				break;
			case Audio:
				playerManager.openFile(selectedFile, positionWithoutSections, model.getCurrentRenderer());
				refreshPlaylistView(false, true);
				refreshPlayingStatus();
				break;
			case Folder:
				// The folder content is emptied before the open, so items of the old folder are
				// not mixed with the new one.
				model.currentFolderContent = new ArrayList<MediaFile>();
				model.currentFolderTotalElements = 0;
				BrowseManager.getInstance().openFolder(selectedFile, true, this);
				spinner.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			break;
		case R.id.filesGrid:
			selectedFile = (MediaFile) filesGridAdapter.getItem(position);
			playerManager.openFile(selectedFile, position, model.getCurrentRenderer());
			refreshPlaylistView(false, true);
			refreshPlayingStatus();
			break;
		case R.id.playlistList:
			playerManager.openOnPlaylist(position, model.getCurrentCategory());
			refreshPlayingStatus();
			break;
		case R.id.devicesList:
			Log.v(MODULE, "DevicesList");

			// The popup closes first. Tapping the server that is already current then returns
			// without reloading anything.
			if (parent == dmsList) {
				dmsPopup.dismiss();
				ListItem newDms = dmsListAdapter.getItem(position);
				if (model.currentServer != null && newDms.getId().equals(model.currentServer.getId()))
					return;
				setCurrentDMS(position);
			} else if (parent == dmrList) {
				dmrPopup.dismiss();
				UPnPRenderer newDmr = (UPnPRenderer) dmrListAdapter.getItem(position);
				if (model.getCurrentRenderer() != null && newDmr.getId().equals(model.getCurrentRenderer().getId()))
					return;
				setCurrentDMR(position);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Applies the saved player size at creation without animation, mirroring the end states of
	 * hidePlayer and showPlayer.
	 */
	private void refreshControlsAreaStatus() {
		if (model.minimizedPlayControls) {
			buttonHidePlayer.setOnClickListener(null);
			mediaClicZone.setOnClickListener(null);
			totalControlsArea.setOnClickListener(null);
			totalControlsArea.setClickable(false);
			mediaClicZone.setClickable(false);
			totalControlsArea.setVisibility(View.GONE);
			miniControlsArea.setVisibility(View.VISIBLE);
		} else {
			buttonHidePlayer.setVisibility(View.VISIBLE);
			mediaAlbumArt.setVisibility(View.VISIBLE);
			mediaClicZone.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			repeatButton.setVisibility(View.VISIBLE);
			shuffleButton.setVisibility(View.VISIBLE);
			timeBar.setVisibility(View.VISIBLE);
			volumeBar.setVisibility(View.VISIBLE);
			mediaClicZone.setOnClickListener(this);
			buttonHidePlayer.setOnClickListener(this);
			totalControlsArea.setOnClickListener(this);
			totalControlsArea.setClickable(true);
			mediaClicZone.setClickable(true);
			miniControlsArea.setVisibility(View.GONE);
			totalControlsArea.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		if (model.uiBlocked)
			return true;
		
		return super.dispatchTouchEvent(ev);
		
    }
	
	private void crashApp() {
	}
	
	@Override
	public void onClick(View v) {
		crashApp();
		switch (v.getId()) {
		case R.id.musicTab:
			setCurrentTab(MediaType.Audio);
			break;
		case R.id.photoTab:
			setCurrentTab(MediaType.Photo);
			break;
		case R.id.videoTab:
			setCurrentTab(MediaType.Video);
			break;
		case R.id.dmsButton:
			// Extra width equal to xdpi/160 rounded, for example 2 at 320 dpi. The popup is shown
			// anchored to the button and then moved just below it, with the button width plus that
			// extra and a height fitting NB_DEVICES_TO_DISPLAY rows.
			float dp = Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
		
			dmsPopup.showAsDropDown(v);
			int dmsButtonLocation[] = new int[2];
			v.getLocationOnScreen(dmsButtonLocation);
			
			dmsPopup.update(dmsButtonLocation[0], dmsButtonLocation[1] + v.getHeight(), (int)(v.getWidth()+dp), (int)(getResources().getDimension(R.dimen.devices_list_item_height) * Consts.NB_DEVICES_TO_DISPLAY));

			refreshDMSSpinner();
			// Notified after the posted layout pass, so rows reflect the selection that
			// refreshDMSSpinner just made.
			dmsList.post(new Runnable() {
				@Override
				public void run() {
					dmsListAdapter.notifyDataSetChanged();
				}
			});
			break;
		case R.id.dmrButton:

			// Same placement as the server popup, without the extra width.
			dmrPopup.showAsDropDown(v);
			int dmrButtonLocation[] = new int[2];
			v.getLocationOnScreen(dmrButtonLocation);

			dmrPopup.update(dmrButtonLocation[0], dmrButtonLocation[1] + v.getHeight(), v.getWidth(), (int)(getResources().getDimension(R.dimen.devices_list_item_height) * Consts.NB_DEVICES_TO_DISPLAY));

			refreshDMRSpinner();
			dmrList.post(new Runnable() {
				@Override
				public void run() {
					dmrListAdapter.notifyDataSetChanged();
				}
			});
			break;
		case R.id.browsingArea:
			toggleSwipeViews(false, true);
			break;
		case R.id.back:
			if (model.currentServer != null)
				BrowseManager.getInstance().goBackInHistory(model.getCurrentHistory(), this);
			break;
		case R.id.playingArea:
			toggleSwipeViews(true, true);
			break;
		case R.id.clearButton:
			playerManager.clearPlaylist(model.getCurrentCategory());
			refreshPlaylistView(false, false);
			break;
		case R.id.button_show_player:
			showPlayer();
			break;
		case R.id.play_mini:
		case R.id.play:
			// These branches read the current renderer without a null check. refreshPlayingStatus
			// disables the buttons whenever there is no renderer. A transition is ignored, play
			// pauses and pause resumes; any other state restarts the playlist at the playing index
			// in the renderer's own category.
			switch (model.getCurrentRenderer().getState()) {
			case Transitioning:
				// Do nothing
				break;
			case Playing:
				playerManager.pause(model.getCurrentRenderer());
				break;
			case Paused:
				playerManager.play(model.getCurrentRenderer());
				break;
			default:
				playerManager.openOnPlaylist(model.getPlayingIndex(), model.getCurrentRenderer().getPlayingCategory());
				break;
			}
			refreshPlayingStatus();
			break;
		case R.id.boxart_clic_zone:
		case R.id.button_hide_player:
			hidePlayer();
			break;
		case R.id.random:
			playerManager.setShuffle(!model.getCurrentRenderer().getShuffle(), model.getCurrentRenderer());
			refreshPlayingStatus();
			break;
		case R.id.previous:
			playerManager.previous(model.getCurrentRenderer());
			refreshPlayingStatus();
			break;
		case R.id.next:
			playerManager.next(model.getCurrentRenderer());
			refreshPlayingStatus();
			break;
		case R.id.loop:
			playerManager.setRepeat(!model.getCurrentRenderer().getRepeat(), model.getCurrentRenderer());
			refreshPlayingStatus();
			break;
		case R.id.mute:
			boolean isMute = model.getCurrentRenderer().getMute();
			playerManager.setMute(!isMute, model.getCurrentRenderer());
			refreshPlayingStatus();
			break;
		case R.id.listactionbutton:

			// The action button sits inside a row whose parent is the list, so the list and the
			// row position come from the view tree.
			View listItem = (View) v.getParent();
			final AbsListView list = (AbsListView) listItem.getParent();
			final int position = list.getPositionForView(listItem);
			switch (list.getId()) {
			case R.id.filesList:
				final MediaFile selectedItem = (MediaFile) filesListWithSectionsAdapter.getItem(position);
				PopupMenu popup = new PopupMenu(this, v);
				// Media files get the file actions and album folders get the album actions. A
				// plain folder gets no menu items.
				if (!selectedItem.type().equals(MediaType.Folder)) {
					popup.getMenuInflater().inflate(R.menu.media_file_actions, popup.getMenu());
				} else if (selectedItem.isAlbum()) {
					popup.getMenuInflater().inflate(R.menu.media_folder_actions, popup.getMenu());
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int nbTracks = 0;
						final int positionWithoutSections = filesListWithSectionsAdapter.getIndexForPosition(position);
						// Optional
						Runnable action = new Runnable() {
							@Override
							public void run() {
								refreshPlaylistView(false, true);
								
							}
						};
						switch (item.getItemId()) {
						case R.id.action_play:
							playerManager.openFile(selectedItem, positionWithoutSections,
									model.getCurrentRenderer());
							refreshPlaylistView(false, true);
							break;
						case R.id.action_add:
							playerManager.addToPlaylist(selectedItem);
							refreshPlaylistView(false, false);
							break;
						case R.id.action_play_all:
							// The array is taken in the same sorted or unsorted form that is on
							// screen, so positionWithoutSections picks the track the user tapped.
							ArrayList<MediaFile> sortedList = filesListWithSectionsAdapter
									.getArray(model.currentFolder == null || model.currentFolder.isAlbum() ? false
											: true);
							nbTracks = playerManager.openAlbumFiles(sortedList,
									positionWithoutSections, model.getCurrentRenderer(), true);
							refreshPlaylistView(false, true);
							break;
						case R.id.action_add_all:
							sortedList = filesListWithSectionsAdapter
									.getArray(model.currentFolder == null || model.currentFolder.isAlbum() ? false
											: true);
							nbTracks = playerManager.openAlbumFiles(sortedList,
									positionWithoutSections, model.getCurrentRenderer(), false);
							refreshPlaylistView(false, false);
							break;
						case R.id.action_album_open:
							// Open this folder
							BrowseManager.getInstance().openFolder(selectedItem, true, MainActivity.this);
							spinner.setVisibility(View.VISIBLE);
							break;
						case R.id.action_album_play:
							// Play this album
							playerManager.openAlbum(selectedItem, true, action, model.getCurrentRenderer(),
									true);
							break;
						case R.id.action_album_add:
							// Add this album to the playlist
							playerManager.openAlbum(selectedItem, false, action, model.getCurrentRenderer(),
									false);
							break;
						default:
							break;
						}
						// nbTracks stays 0 except for the two all-files actions, so the size
						// warning can only follow them.
						if (nbTracks >= Consts.ADD_TO_PLAYLIST_ITEMS_MAX) {
							String message = MainActivity.this.getResources().getString(R.string.max_files)
									+ " " + Consts.ADD_TO_PLAYLIST_ITEMS_MAX + " "
									+ MainActivity.this.getResources().getString(R.string.max_files_2);
							showPopup(message);
						}
						return true;
					}
				});
				popup.show();
				break;
			case R.id.filesGrid:
				MediaFile selectedGridItem = (MediaFile) filesGridAdapter.getItem(position);
				playerManager.addToPlaylist(selectedGridItem);
				refreshPlaylistView(false, false);
				break;
			case R.id.playlistList:
				playerManager.removeFromPlaylist(position, model.getCurrentCategory());
				refreshPlaylistView(false, false);
				break;
			}
			break;
		// A tap on the popup background, outside any row, closes both device popups.
		case R.id.devicesListPopup:
			dmsPopup.dismiss();
			dmrPopup.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a message dialog that cannot be cancelled by Back or an outside tap; only OK closes
	 * it.
	 */
	private void showPopup(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
	}

	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition,
			long id) {
	}

	@Override
	public void onItemOver(DragNDropListView parent, View view, int startPosition, int currentPosition,
			long id) {
		// Runs each time the dragged row passes over a new row, so the playlist is reordered live.
		// Example: dragging from 2 over 5 moves item 2 to position 5.
		switch (parent.getId()) {
		case R.id.playlistList:
			playerManager.moveInPlaylist(startPosition, currentPosition, model.getCurrentCategory());
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are forwarded; programmatic updates from refreshPlayingStatus are
		// ignored here.
		if (fromUser) {
			switch (seekBar.getId()) {
			case R.id.timeLine:
				// Maps the percentage onto the renderer duration. Example: duration 240 at
				// progress 25 seeks to 60.
				playerManager.setPosition((model.getCurrentRenderer().getDuration() * progress) / 100,
						model.getCurrentRenderer());
				break;
			case R.id.volumeBar:
				playerManager.setVolume(progress, model.getCurrentRenderer());
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// When a volume drag ends, the bar is redrawn from the volume the renderer now reports.
		switch (seekBar.getId()) {
		case R.id.volumeBar:
			refreshPlayingStatus();
			break;
		}
	}

	@Override
	public void onPlayerInfoUpdate() {
		// Posts the status redraw and the lock-screen update to the UI thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				
				refreshPlayingStatus();

				// To refresh lockscreen if needed
				updateLockScreen();
			}
		});
	}

	private void updateLockScreen() {

		// Lock screen controls follow only the local renderer's audio. Remote renderers, and a
		// video or photo on the phone, leave them untouched.
		if (model.localRenderer != null && model.localRenderer.getPlayingCategory() == MediaType.Audio) {
			TransportState currentState = model.localRenderer.getState();
			// Before Lollipop, playing or paused state is mirrored on the RemoteControlClient.
			// Audio focus is requested with a null listener, and the title, artist, album and
			// artwork of the current local track are published. Any other state abandons focus and
			// clears the metadata.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (currentState == TransportState.Playing || currentState == TransportState.Paused) {
					if (currentState == TransportState.Playing)
						remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					else if (currentState == TransportState.Paused)
						remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
					am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					UPnPRenderer localRenderer = model.localRenderer;
					ArrayList<MediaFile> localPlaylist = localRenderer.getPlaylist(model.getCurrentCategory());
					int index = 0;
					// An index that cannot be read falls back to the first track.
					try {
						index = localRenderer.getPlaylistIndex(model.getCurrentCategory());
					} catch (IndexOutOfBoundsException excep) {
					}

					MediaFile media = localPlaylist.get(index);
					if (media != null) {
						metadataEditor = remoteControlClient.editMetadata(true);
						metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, media.title());
						metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, media.artist());
						metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, media.album());
						// Any failure to fetch or decode the artwork leaves the metadata without
						// an image; the text fields are still applied.
						try {
							URL iconURL = new URL(media.getIconUrl());
							InputStream is = (InputStream) iconURL.getContent();
							Bitmap icon = BitmapFactory.decodeStream(is);
							is.close();
							metadataEditor
									.putBitmap(
											RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
											icon);
						} catch (Exception excep) {
						}
						metadataEditor.apply();
					}
				} else {
					am.abandonAudioFocus(null);
					remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
					if (metadataEditor != null) {
						metadataEditor.clear();
					}
				}
			} else {
		        // From Lollipop on, the state is handed to RemoteControlService_21 by intent
		        // action. Playing sends refresh_play only if audio focus was granted; paused sends
		        // refresh_pause. A transitioning state takes neither branch and changes nothing.
		        if (currentState == TransportState.Playing || currentState == TransportState.Paused) {
		          
		          UPnPRenderer localRenderer = model.localRenderer;
		          
		          ArrayList<MediaFile> localPlaylist = localRenderer.getPlaylist(model.getCurrentCategory());
		    	  int index = localRenderer.getPlaylistIndex(model.getCurrentCategory());

		          MediaFile media = localPlaylist.get(index);
				  AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		          OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		              public void onAudioFocusChange(int focusChange) {
		              }
		          };

		          Intent intent = new Intent(getApplicationContext(), RemoteControlService_21.class);
		          
		          intent.putExtra("mediaTitle", media.title());
		          intent.putExtra("mediaAlbum", media.album());
		          intent.putExtra("mediaAlbumArtUri", media.getIconUrl());
		          
				  // The first listener is stored and reused, so each request and the abandon below
				  // use the same object.
				  if (audioFocusListener == null)
					  audioFocusListener = afChangeListener;
				  int result = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				  
		          if (currentState == TransportState.Playing)
		          {
		        	  if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
		        	  {
		        		  intent.setAction("refresh_play");
		        		  startService(intent);
		        	  }
		          }
		          else if (currentState == TransportState.Paused)
		          {
		        	  intent.setAction("refresh_pause");
	        		  startService(intent);
		          }
		          

		        } else if (currentState == TransportState.Stopped || currentState == TransportState.Error) {
					AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
			          OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			              public void onAudioFocusChange(int focusChange) {
			              }
			          };

			          am.abandonAudioFocus(audioFocusListener);
			          
			          Intent intent = new Intent(getApplicationContext(), RemoteControlService_21.class);
			          intent.setAction("session_stop");
			          startService(intent);
		        }
			}
		}
	}

	private void setupWifiConnection() {
		wifiReceiver = new WifiReceiver(getApplicationContext(), new WifiReceiverCallbackInterface() {

			@Override
			public void onWifiStateChanged(final boolean value) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						model.uiBlocked = !(value);
						wifiAlertArea.setVisibility(model.uiBlocked?View.VISIBLE:View.INVISIBLE);
						
						if (deviceObserver!=null)
						{
							if (model.uiBlocked)
							{
								deviceObserver.stop(MainActivity.this);
								if (mAdView!=null)
									mAdView.pause();
							}
							else
							{
								if (deviceObserver.isStopped())
									deviceObserver.start(MainActivity.this);
								if (mAdView!=null)
									mAdView.resume();
							}
						}
						if (value)
						{
							refreshPlaylistView(false, false);
						}
						
					}
				});
			}

		});
		// The receiver is registered on the application context, and onDestroy unregisters it from
		// the same context.
		IntentFilter intentFilter = new IntentFilter();
		//Setting the wifi state changed action
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		getApplicationContext().registerReceiver(wifiReceiver, intentFilter);
	}
	
	private void setupRemoteController() {
		
		// Before Lollipop, media buttons and lock-screen controls go through a
		// RemoteControlClient. It is backed by a broadcast PendingIntent aimed at
		// RemoteControlReceiver.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
			// Register the media button receiver
			mediaComponent = new ComponentName(getApplicationContext().getPackageName(),
					RemoteControlReceiver.class.getName());
			am.registerMediaButtonEventReceiver(mediaComponent);
	
			// Build pending intent that starts our BroadcastReceiver class
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mediaComponent);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
					mediaButtonIntent, 0);
	
			// Construct the remote controller
			remoteControlClient = new RemoteControlClient(mediaPendingIntent);
			remoteControlClient.setTransportControlFlags(439);
	
			// Register the remote controller
			am.registerRemoteControlClient(remoteControlClient);
		}
		
		// Publishes the current local playback state right after setup.
		updateLockScreen();
	}

	@Override
	protected void onDestroy() {

		
		// From Lollipop on the service session is stopped; before Lollipop the receiver and the
		// client registered in setupRemoteController are unregistered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(getApplicationContext(), RemoteControlService_21.class);
			intent.setAction("session_stop");
			startService(intent);
		} else {
			am.unregisterMediaButtonEventReceiver(mediaComponent);
			am.unregisterRemoteControlClient(remoteControlClient);
		}
		playerManager.setCallback(null);
		
        if (mAdView != null) {
          mAdView.destroy();
        }
		
		super.onDestroy();
		// Saves the browse scroll position into the model so that the next activity instance can
		// restore it.
		saveBrowseScrolling(false, model.folderScrollsCurrent); // For next restore
		
        getApplicationContext().unregisterReceiver(wifiReceiver);
        // Stops the internal media server started in onCreate.
        DmsServiceManager.getInstance().stopInternalDMS();
	}


}
