/*
 * Keeps an Android MediaSession and a media-style notification for local playback and turns their
 * buttons back into PlayerManager commands on the local renderer. Each start intent carries an
 * action and optional title, album and artwork-URI extras; the extras update fields kept across
 * intents, and the session metadata is rebuilt from them every time. ACTION_* intents go through
 * the MediaController into the session callback, REFRESH_* intents redraw the notification with a
 * Pause or Play middle button, and SESSION_STOP cancels the notification and stops the service.
 * The session and controller are built on the first non-null start intent and released in
 * onDestroy.
 */
package fr.belvivel.mediacenter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import com.nostra13.universalimageloader.core.ImageLoader;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RemoteControlService_21 extends android.app.Service {

    /**
     * REFRESH_* actions only redraw the notification. ACTION_* actions go through the controller
     * into the session callback. The notification buttons use these actions.
     */
    public final static String ACTION_BACK_TO_APP = "back_to_app";
    public final static String REFRESH_PLAY = "refresh_play";
    public final static String REFRESH_PAUSE = "refresh_pause";
    public final static String ACTION_PLAY = "action_play";
    public final static String ACTION_PAUSE = "action_pause";
    public final static String ACTION_STOP = "action_stop";
    public final static String ACTION_PREVIOUS = "action_previous";
    public final static String ACTION_NEXT = "action_next";
    public final static String SESSION_STOP = "session_stop";

    /**
     * Created by initMediaSessions; handleIntent uses it and mController, so both must exist
     * before any intent is handled.
     */
    private MediaSession mSession;
    private MediaController mController;

    private static String MODULE = "MDC:RemoteControlService_21";

    /**
     * Last known metadata; each field stays until an intent carries a non-null replacement, so
     * REFRESH_* intents without extras reuse it.
     */
    private String title;
    private String album;
    /**
     * Replaced by the default drawable when nothing was loaded; once non-null it is kept until a
     * new URI is given.
     */
    private Bitmap albumArt;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        android.util.Log.v(MODULE, "onCreate");
    }

    private void handleIntent(Intent intent) {
        // A null intent or a missing action is ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        android.util.Log.v(MODULE, "handleIntent " + intent.getAction());
        String action = intent.getAction();

        if (intent.getStringExtra("mediaTitle") != null) {
            title = intent.getStringExtra("mediaTitle");
        }
        if (intent.getStringExtra("mediaAlbum") != null) {
            album = intent.getStringExtra("mediaAlbum");
        }
        if (intent.getStringExtra("mediaAlbumArtUri") != null) {
            // Loads the artwork synchronously on the thread running onStartCommand; a null result
            // is replaced by the default image below.
            albumArt = ImageLoader.getInstance().loadImageSync(intent.getStringExtra("mediaAlbumArtUri"));
        }

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        metaBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, title);
        metaBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM, album);
        if (albumArt == null) {
            albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.music_default_big);
        }
        metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
        // Metadata is pushed for every intent, button actions included, before the action itself
        // is handled.
        mSession.setMetadata(metaBuilder.build());

        // A switch on a String compares with equals; an action matching no case, such as
        // ACTION_BACK_TO_APP, only updates the metadata.
        switch (action) {
            case ACTION_PLAY:
                mController.getTransportControls().play();
                break;
            case REFRESH_PLAY:
                // Playing state, so the middle button sends ACTION_PAUSE.
                buildNotification(generateAction(android.R.drawable.ic_media_pause,
                        "Pause", ACTION_PAUSE));
                break;
            case ACTION_PAUSE:
                mController.getTransportControls().pause();
                break;
            case REFRESH_PAUSE:
                buildNotification(generateAction(android.R.drawable.ic_media_play,
                        "Play", ACTION_PLAY));
                break;
            case ACTION_NEXT:
                mController.getTransportControls().skipToNext();
                break;
            case ACTION_PREVIOUS:
                mController.getTransportControls().skipToPrevious();
                break;
            case ACTION_STOP:
                mController.getTransportControls().stop();
                break;
            case SESSION_STOP:
                NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id 1 that buildNotification posts under.
                notificationManager.cancel(1);
                stopSelf();
                break;
        }
    }

    /**
     * Each button is a PendingIntent that restarts this service with the given action; all use
     * request code 1, but PendingIntents that differ in action are kept apart, so each button
     * keeps its own.
     */
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), RemoteControlService_21.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    private void buildNotification(Notification.Action action) {
        Notification.MediaStyle style = new Notification.MediaStyle();
        Intent intent = new Intent(getApplicationContext(), RemoteControlService_21.class);
        // Swiping the notification away sends ACTION_STOP, which stops playback through the
        // session callback.
        intent.setAction(ACTION_STOP);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        // If building throws NullPointerException or IndexOutOfBoundsException the catch below
        // swallows it, notify is skipped, and any earlier notification stays as it was.
        try {
            // Tapping the notification brings up MainActivity as a launcher tap would.
            Intent backIntent = new Intent(getApplicationContext(), MainActivity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            backIntent.setAction(Intent.ACTION_MAIN);
            backIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingBackIntent = PendingIntent.getActivity(getApplicationContext(), 1, backIntent, 0);

            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(album)
                    .setLargeIcon(albumArt)
                    .setDeleteIntent(pendingIntent)
                    .setStyle(style)
                    .setContentIntent(pendingBackIntent);

            // Previous, play/pause and next sit at action indices 0, 1 and 2.
            builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
            builder.addAction(action);
            builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
            style.setShowActionsInCompactView(0, 1, 2, 3, 4, 5);

            // The fixed id 1 makes each post replace the previous notification instead of adding
            // another.
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, builder.build());
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The session must exist before handleIntent runs, since it uses mSession and
            // mController.
            if (mSession == null) {
                initMediaSessions(intent.getAction());
            }

            handleIntent(intent);
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    private void initMediaSessions(String action) {
        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        metaBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, title);
        metaBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM, album);
        if (albumArt == null) {
            albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.music_default_big);
        }
        metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);

        mSession = new MediaSession(getApplicationContext(), "simple player session");
        // These flags let media buttons and transport controls reach the callback below while the
        // session is active.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mSession.setActive(true);

        // Advertises the transport actions the session accepts.
        PlaybackState state = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP |
                                PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .build();

        mSession.setPlaybackState(state);
        mSession.setMetadata(metaBuilder.build());

        // The controller is bound to this same session, so handleIntent's transport calls land in
        // the callback below.
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());

        // Each callback forwards to PlayerManager on the model's local renderer, never a remote
        // one.
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                PlayerManager.getInstance().play(Model.getInstance().localRenderer);
            }

            @Override
            public void onPause() {
                super.onPause();
                PlayerManager.getInstance().pause(Model.getInstance().localRenderer);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                PlayerManager.getInstance().next(Model.getInstance().localRenderer);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                PlayerManager.getInstance().previous(Model.getInstance().localRenderer);
            }

            @Override
            public void onStop() {
                super.onStop();
                PlayerManager.getInstance().stop(Model.getInstance().localRenderer);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releasing frees the session; both fields are then cleared so neither keeps the released
        // objects.
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }
        if (mController != null) {
            mController = null;
        }

        super.onDestroy();
    }
}
