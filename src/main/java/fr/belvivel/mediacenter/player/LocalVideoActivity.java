/*
 * Plays one local media file with LibVLC on a SurfaceView, while its control bar drives a UPnP
 * renderer picked from a popup list. Commands arrive as intents, from onCreate and onNewIntent,
 * and all go through onIntent: OPEN builds the single libvlc instance, STOP releases it, and play,
 * pause, seek and mute act only while it exists. Video-size callbacks and libvlc events are queued
 * on mHandler, which resizes the surface or relays state, position and duration to the Messenger
 * taken from the intent extras. The play button, time line and volume show and change the current
 * renderer through PlayerManager, and they are refreshed when the device observer reports renderer
 * list changes.
 */
package fr.belvivel.mediacenter.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.belvivel.mediacenter.Consts;
import fr.belvivel.mediacenter.DeviceObserver;
import fr.belvivel.mediacenter.DeviceObserverCallbackInterface;
import fr.belvivel.mediacenter.ListAdapter;
import fr.belvivel.mediacenter.MediaFile;
import fr.belvivel.mediacenter.Model;
import fr.belvivel.mediacenter.PlayerManager;
import fr.belvivel.mediacenter.R;
import fr.belvivel.mediacenter.TransportState;
import fr.belvivel.mediacenter.UPnPRenderer;
import fr.belvivel.mediacenter.Utils;
import fr.belvivel.mediacenter.view.ButtonMDC;
import fr.belvivel.mediacenter.view.ImageButtonMDC;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;

/**
 * Activity to receive video intent and play them with VLC-Android
 *
 */
public class LocalVideoActivity extends Activity
        implements SurfaceHolder.Callback, IVideoPlayer, DeviceObserverCallbackInterface, SeekBar.OnSeekBarChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    public final static String MODULE = "MDC:LocalVideoActivity";

    private Model model;

    private SurfaceHolder holder;
    /**
     * Last size given to setSize, which skips a call that repeats it; onConfigurationChanged
     * clears the width to force a new layout.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * MyHandler checks msg.what against this before it reads a message as a libvlc event from its
     * data bundle.
     */
    private static final int VideoSizeChanged = -1;

    private View navBar;
    private FrameLayout videoFrame;
    private ButtonMDC closeButton;
    private ImageButtonMDC playButton;
    private TextView currentTime;
    private SeekBar timeLine;
    private TextView totalTime;
    private SeekBar volume;
    private SurfaceView surface;
    private ViewGroup dmrButton;

    /**
     * Popup listing the renderers; renderersAdapter is refilled from Model each time the renderer
     * button is clicked.
     */
    private PopupWindow dmrPopup;
    private ListView dmrList;
    private ListAdapter renderersAdapter;

    /**
     * Null whenever no player exists; each VLC command checks it before acting.
     */
    private LibVLC libvlc;
    /**
     * Renderer whose state the control bar shows; set by setRenderer and replaced by the matching
     * fresh entry in dmrListUpdated.
     */
    private UPnPRenderer renderer;
    private Handler mainHandler;
    /**
     * Both in seconds: duration from getLength()/1000, position from the fractional position times
     * duration.
     */
    private int duration = 0;
    private int position = 0;
    private MediaFile file;
    /**
     * Index into model.currentFolderContent from the OPEN intent, passed with file to
     * PlayerManager.playOnlyFile.
     */
    private int fileIndex;

    private Messenger incomingMessenger;

    /**
     * Handles both the size messages from setSurfaceLayout and the libvlc events registered in
     * createPlayer.
     */
    private Handler mHandler = new MyHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        model = Model.getInstance();
        // Lets dmrListUpdated post control-bar refreshes to the main looper.
        mainHandler = new Handler();

        // For the LibVLC player viewport
        surface = (SurfaceView) findViewById(R.id.surface);
        // Hidden until the player is created
        surface.setVisibility(View.INVISIBLE);
        holder = surface.getHolder();
        // Registers surfaceChanged, which reattaches the surface to an existing player.
        holder.addCallback(this);

        // Runs before the control views are looked up; the OPEN path uses only model, surface and
        // holder, which are already set.
        onIntent(getIntent());

        navBar = findViewById(R.id.navBar);
        videoFrame = (FrameLayout) findViewById(R.id.videoFrame);
        closeButton = (ButtonMDC) findViewById(R.id.btnClose);
        playButton = (ImageButtonMDC) findViewById(R.id.videoPlayButton);
        currentTime = (TextView) findViewById(R.id.videoCurrentTime);
        timeLine = (SeekBar) findViewById(R.id.videoTimeLine);
        totalTime = (TextView) findViewById(R.id.videoTotalTime);
        volume = (SeekBar) findViewById(R.id.videoVolumeBar);

        // UPnP devices
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dmrButton = (ViewGroup) findViewById(R.id.videoDmrButton);
        View dmrContent = inflater.inflate(R.layout.popup_list_dms, null);
        // Created 0x0; the real position and size are set in onClick by update() after
        // showAsDropDown.
        dmrPopup = new PopupWindow(dmrContent, 0, 0, true);
        dmrPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dmrContentView = dmrPopup.getContentView();
        dmrList = (ListView) dmrContentView.findViewById(R.id.devicesList);
        dmrList.setEmptyView(dmrContentView.findViewById(R.id.devicesListEmpty));
        renderersAdapter = new ListAdapter(getBaseContext(), false, R.layout.devices_list_item, R.layout.devices_dms_list_selector);
        dmrList.setAdapter(renderersAdapter);
        // Called last because it labels dmrButton and refreshes the control bar; with renderer
        // still null it starts the file on the model's current renderer.
        setRenderer(model.getCurrentRenderer());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setSize skips the size that it has, so the stored width is cleared for the new screen.
        int width = videoWidth;
        videoWidth = 0;
        // E.g. a 1280x720 video: videoWidth becomes 0, so setSize(1280, 720) no longer matches the
        // stored size and fits the video to the rotated window.
        setSize(width, videoHeight);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Listeners are attached in onStart and cleared in onStop, so controls respond only while
        // the activity is visible.
        videoFrame.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        dmrButton.setOnClickListener(this);
        dmrList.setOnItemClickListener(this);
        dmrPopup.getContentView().setOnClickListener(this);
        timeLine.setOnSeekBarChangeListener(this);
        volume.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Renderer discovery runs and notifies this activity only between onResume and onPause.
        DeviceObserver.getInstance().start(this);
        DeviceObserver.getInstance().addListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        onIntent(intent);
    }

    /**
     * A messenger in the extras replaces the stored one before the action runs, so later callbacks
     * go to the newest sender; actions not listed are ignored.
     */
    private void onIntent(Intent intent){
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Consts.LOCAL_PLAYER_PARAM_MESSENGER)) {
                incomingMessenger = (Messenger) extras.get(Consts.LOCAL_PLAYER_PARAM_MESSENGER);
            }

            switch (action) {
                case Consts.LOCAL_PLAYER_OPEN:
                    if (extras != null && extras.containsKey(Consts.LOCAL_PLAYER_PARAM_POSITION)) {
                        fileIndex = extras.getInt(Consts.LOCAL_PLAYER_PARAM_POSITION);
                        // The index refers to the folder content held by Model when the intent is
                        // handled.
                        file = model.currentFolderContent.get(fileIndex);
                        createPlayer(file.mediaUrl());
                    }
                    break;
                case Consts.LOCAL_PLAYER_PLAY:
                    playVLC();
                    break;
                case Consts.LOCAL_PLAYER_PAUSE:
                    pauseVLC();
                    break;
                case Consts.LOCAL_PLAYER_STOP:
                    stopVLC();
                    break;
                case Consts.LOCAL_PLAYER_SEEK:
                    if (extras != null && extras.containsKey(Consts.LOCAL_PLAYER_PARAM_VALUE)) {
                        // Value is in seconds; seekVLC converts it to milliseconds.
                        int value = (Integer) extras.get(Consts.LOCAL_PLAYER_PARAM_VALUE);
                        seekVLC(value);
                    }
                    break;
                case Consts.LOCAL_PLAYER_MUTE:
                    if (extras != null && extras.containsKey(Consts.LOCAL_PLAYER_PARAM_VALUE)) {
                        // True mutes by setting volume 0; false sets volume 100.
                        boolean value = (Boolean) extras.get(Consts.LOCAL_PLAYER_PARAM_VALUE);
                        muteVLC(value);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        DeviceObserver.getInstance().stop(this);
        DeviceObserver.getInstance().removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoFrame != null) {
            videoFrame.setOnClickListener(null);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        if (playButton != null) {
            playButton.setOnClickListener(null);
        }
        if (dmrButton != null) {
            dmrButton.setOnClickListener(null);
        }
        if (dmrList != null) {
            dmrList.setOnItemClickListener(null);
        }
        if (dmrPopup != null) {
            dmrPopup.getContentView().setOnClickListener(null);
        }
        if (timeLine != null) {
            timeLine.setOnSeekBarChangeListener(null);
        }
        if (volume != null) {
            volume.setOnSeekBarChangeListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player while surface and mHandler are still set, since releasePlayer uses
        // both.
        releasePlayer();
        holder = null;
        file = null;
        renderer = null;
        model = null;
    }

    /**
     * Reattaches the surface whenever it changes, but only if a player exists; createPlayer
     * attaches it the first time.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        if (libvlc != null)
            libvlc.attachSurface(holder.getSurface(), this);
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Fits the video into the window keeping its aspect ratio. E.g. window 1080x1920 in portrait,
     * video 1280x720: screenAR 0.5625 < videoAR 1.78, so w stays 1080 and h = (int)(1080/1.78) =
     * 607; for 640x480 on 1920x1080, screenAR 1.78 >= 1.33, so h stays 1080 and w = 1440.
     */
    private void setSize(int width, int height) {
        // Be sure not to continue if width or height is 0 (may happens and resulting to a crash)
        if (holder == null || videoWidth == width && videoHeight == height) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        // The size is stored before this check, so a 0x0 or 1x1 size is recorded but not laid out,
        // and a repeat of it returns early above.
        if (videoWidth * videoHeight <= 1) {
            return;
        }

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps width and height when the decor view's shape disagrees with the reported
        // orientation.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) videoWidth / (float) videoHeight;
        float screenAR = (float) w / (float) h;

        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(videoWidth, videoHeight);

        // set display size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        surface.setLayoutParams(lp);
        surface.invalidate();
    }

    public void setSurfaceLayout(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        // Only width and height are used; queuing the message moves the setSize call onto
        // mHandler's looper.
        Message.obtain(mHandler, VideoSizeChanged, width, height).sendToTarget();
    }

    /**
     * Only one player exists at a time, so an OPEN while a player exists is ignored. Any failure
     * during setup ends in an error toast and leaves no player, so a later OPEN tries again.
     */
    private void createPlayer(String media) {
        Log.v(MODULE, "Create VLC player");
        if (libvlc != null){
            return;
        }
        try {
            // Shows the media path as a toast when it is not empty.
            if (media.length() > 0) {
                Toast toast = Toast.makeText(this, media, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }

            // Let's use native VLC player
            libvlc = LibVLC.getInstance();
            libvlc.setHardwareAcceleration(0);
            libvlc.setSubtitlesEncoding("");
            libvlc.setAout(2);
            libvlc.setTimeStretching(true);
            libvlc.setVerboseMode(true);
            // Video output depends on the Android version
            if(LibVlcUtil.isGingerbreadOrLater())
                libvlc.setVout(2);
            else
                libvlc.setVout(0);
            libvlc.init(this);
            // Registered before playIndex so the first playback events reach mHandler.
            EventHandler.getInstance().addHandler(mHandler);
            holder.setKeepScreenOn(true);

            // Only one media at a time in the list
            MediaList list = libvlc.getMediaList();
            list.clear();
            list.add(new Media(libvlc, LibVLC.PathToURI(media)), false);

            libvlc.attachSurface(holder.getSurface(), this);
            surface.setVisibility(View.VISIBLE);

            // The real duration is read when the Playing event arrives.
            duration = 0;

            libvlc.playIndex(0);
        } catch (Exception e) {
            libvlc = null;
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }
    }

    private void playVLC(){
        Log.v(MODULE, "playVLC");
        // After STOP there is no player until the next OPEN, and these commands are ignored.
        if (libvlc != null)
            libvlc.play();
    }

    private void pauseVLC(){
        if (libvlc != null)
            libvlc.pause();
    }

    private void stopVLC(){
        releasePlayer();
    }

    private void seekVLC(int value){
        if (libvlc != null)
            libvlc.setTime(value*1000);
    }

    private void muteVLC(boolean value){
        if (libvlc != null)
            libvlc.setVolume(value ? 0 : 100);
    }

    /**
     * Release libvlc instance
     */
    private void releasePlayer() {
        if (libvlc == null){
            return;
        }
        // Hides the surface so no stale frame is shown once the player is gone.
        surface.setVisibility(View.INVISIBLE);
        // Unregistered, and its queued events dropped, before stop() so that events raised
        // before or during teardown are not forwarded.
        EventHandler.getInstance().removeHandler(mHandler);
        mHandler.removeCallbacksAndMessages(null);
        // Teardown runs stop, detach surface, close audio and destroy, then nulls the field so a
        // later OPEN can build a new player.
        libvlc.stop();
        libvlc.detachSurface();
        libvlc.closeAout();
        libvlc.destroy();
        libvlc = null;
    }

    /**
     * Reads state, position, duration and volume from the renderer, not from the local VLC fields
     * its locals shadow. Transitioning and Playing show the pause image; other states show play.
     */
    private void refreshPlayingInfo() {
        switch (renderer.getState()){
            case Transitioning:
                playButton.setImageResource(R.drawable.pausebutton);
                break;
            case Playing:
                playButton.setImageResource(R.drawable.pausebutton);
                break;
            default:
                playButton.setImageResource(R.drawable.playbutton);
                break;
        }

        int position = renderer.getPosition();
        int duration = renderer.getDuration();

        currentTime.setText(Utils.getFormattedTime(position));
        totalTime.setText(Utils.getFormattedTime(duration));
        // Progress is a percentage, e.g. position 30 of duration 120 gives 25; a zero duration
        // shows 0.
        timeLine.setProgress(duration != 0 ? 100*position/duration : 0);
        volume.setProgress(renderer.getVolume());
    }

    /**
     * arg1 is the callback kind and arg2 its value; -1 leaves arg2 at the obtained message's
     * default 0, so -1 itself cannot be sent. A send failure is only printed.
     */
    public void sendMessage(int arg1, int arg2){
        Message message = Message.obtain();
        message.arg1 = arg1;
        if (arg2 != -1) {
            message.arg2 = arg2;
        }
        try {
            incomingMessenger.send(message);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns -1 on ICS or later or with no surface, 0 for a zero-area size, and 1 after applying
     * the optional format and the fixed buffer size.
     */
    public int configureSurface(Surface surface, int width, int height, int hal) {
        if (LibVlcUtil.isICSOrLater() || surface == null)
            return -1;

        if (width * height == 0)
            return 0;

        if (hal != 0)
            holder.setFormat(hal);
        holder.setFixedSize(width, height);
        return 1;
    }

    public void eventHardwareAccelerationError() {
    }

    @Override
    public void dmsListUpdated(boolean firstTime) {

    }

    /**
     * With no renderer yet the first listed one is taken; otherwise the entry with the same id
     * replaces the held object. If the id is gone, renderer is kept as it was.
     */
    @Override
    public void dmrListUpdated(boolean firstTime, boolean playlistChanged) {
        Log.v(MODULE, "dmrListUpdated");
        // Scan renderers list to update the current if it changed (callbacks called before)
        for (UPnPRenderer curRenderer: model.renderers) {
            if (renderer == null || curRenderer.getId().equals(renderer.getId())) {
                renderer = curRenderer;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshPlayingInfo();
                    }
                });
                break;
            }
        }
    }

    /*
     * Events
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnClose:
                // Closing returns RESULT_CANCELED to the caller.
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                break;
            case R.id.videoFrame:
                if (navBar.getVisibility() == View.VISIBLE) {
                    navBar.setVisibility(View.INVISIBLE);
                } else {
                    navBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.videoDmrButton:
                // The adapter gets the current list, and the current renderer's row is checked
                // before the popup is shown.
                ArrayList<UPnPRenderer> renderers = Model.getInstance().renderers;
                renderersAdapter.setArray(renderers);
                // Should be done before showing popup
                for (int i = 0; i < renderers.size(); i++) {
                    if (renderers.get(i).getId().equals(renderer.getId()) ){
                        dmrList.setItemChecked(i, true);
                        break;
                    }
                }

                dmrPopup.showAsDropDown(v);
                int[] dmrButtonLocation = new int[2];
                v.getLocationOnScreen(dmrButtonLocation);
                // Places the popup right under the button, as wide as it, tall enough for
                // NB_DEVICES_TO_DISPLAY rows.
                dmrPopup.update(dmrButtonLocation[0], dmrButtonLocation[1] + v.getHeight(), v.getMeasuredWidth(), (int) (Consts.NB_DEVICES_TO_DISPLAY*getResources().getDimension(R.dimen.devices_list_item_height)));
                break;
            case R.id.videoPlayButton:
                // Transitioning ignores the tap; Stopped and other states replay the file from the
                // start on the renderer.
                switch (renderer.getState()) {
                    case Transitioning:
                        break;
                    case Playing:
                        PlayerManager.getInstance().pause(renderer);
                        break;
                    case Paused:
                        PlayerManager.getInstance().play(renderer);
                        break;
                    default:
                        // Replay
                        PlayerManager.getInstance().playOnlyFile(file, fileIndex, renderer);
                        break;
                }
                refreshPlayingInfo();
                break;
            // Tapping the popup's content view closes it.
            case R.id.devicesListPopup:
                dmrPopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act, so setProgress calls from refreshPlayingInfo do not send commands
        // back to the renderer.
        if (! fromUser) {
            return;
        }
        switch (seekBar.getId()){
            case R.id.videoTimeLine:
                // Percent to position, e.g. 25 of duration 200 seeks to 50.
                PlayerManager.getInstance().setPosition(renderer.getDuration()*progress/100, renderer);
                break;
            case R.id.videoVolumeBar:
                PlayerManager.getInstance().setVolume(progress, renderer);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.devicesList:
                dmrPopup.dismiss();
                setRenderer((UPnPRenderer) renderersAdapter.getItem(position));
                break;
            default:
                break;
        }
    }

    /**
     * The label is always updated; playback moves only when the id differs, stopping the old
     * renderer and playing the file on the new one.
     */
    private void setRenderer(UPnPRenderer newRenderer) {
        TextView deviceName = (TextView) dmrButton.findViewById(R.id.itemName);
        deviceName.setText(newRenderer.getShortName());

        if (renderer == null || ! newRenderer.getId().equals(renderer.getId())){
            if (renderer != null) {
                // Stop previous renderer
                PlayerManager.getInstance().stop(renderer);
            }
            // Start new renderer
            PlayerManager.getInstance().playOnlyFile(file, fileIndex, newRenderer);
            renderer = newRenderer;
            refreshPlayingInfo();
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LocalVideoActivity> mOwner;

        public MyHandler(LocalVideoActivity owner) {
            mOwner = new WeakReference<LocalVideoActivity>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalVideoActivity player = mOwner.get();

            if(msg.what == VideoSizeChanged) {
                player.setSize(msg.arg1, msg.arg2);
                return;
            }

            // Forward libvlc events to the messenger: 1 = state, 2 = position, 3 = duration, 4 = end reached
            Bundle eventData = msg.getData();
            switch(eventData.getInt(Consts.LOCAL_PLAYER_VLC_EVENT)){
                case EventHandler.MediaPlayerPlaying:
                    player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Playing.ordinal());
                    // Update duration in case it wasn't immediately available during MediaPlayerOpening
                    player.duration = (int) (player.libvlc.getLength()/1000);
                    player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_DURATION, player.duration);
                    break;
                case EventHandler.MediaPlayerPaused:
                    player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Paused.ordinal());
                    break;
                case EventHandler.MediaPlayerStopped:
                    player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Stopped.ordinal());
                    break;
                case EventHandler.MediaPlayerEndReached:
                    player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_COMPLETION, 0);
                    break;
                case EventHandler.MediaPlayerPositionChanged:
                    // Fraction times duration, e.g. 0.5 of 120 gives 60; it is sent only when it
                    // differs from the last one sent.
                    int position = (int) (eventData.getFloat(Consts.LOCAL_PLAYER_VLC_DATA)*player.duration);
                    if (position != player.position) {
                        player.position = position;
                        player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_POSITION, position);
                    }
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    player.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Error.ordinal());
                    break;
            }
        }
    };
}
