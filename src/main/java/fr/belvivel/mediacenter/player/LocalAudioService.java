/*
 * Plays one audio file through LibVLC, driven by started-service intents rather than binding. OPEN
 * creates the player and loads the file. PLAY, PAUSE, STOP, SEEK and MUTE then act on that player;
 * any of them arriving without a player stops the service. VLC events come back through
 * VLCHandler, which turns them into Messages for the client's Messenger. In each message, arg1
 * names the callback: state as a TransportState ordinal, duration, position or completion.
 * Duration and position are sent in seconds.
 */
package fr.belvivel.mediacenter.player;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import fr.belvivel.mediacenter.Consts;
import fr.belvivel.mediacenter.Model;
import fr.belvivel.mediacenter.TransportState;

import java.lang.ref.WeakReference;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;

public class LocalAudioService extends Service {
	private static final String MODULE 	= "MDC:LocalAudioService";
	/**
	 * Replaced by any intent that carries a messenger. While it is null, replies are only logged.
	 */
	private Messenger 							incomingMessenger;
	private LibVLC 								libVLC;
	private Handler 							vlcHandler = new VLCHandler(this);
	/**
	 * Duration is in whole seconds. Position holds the last second reported, so repeated values
	 * can be suppressed.
	 */
	private int									duration = 0;
	private int									position = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service is controlled only through intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey(Consts.LOCAL_PLAYER_PARAM_MESSENGER)) {
                    incomingMessenger = (Messenger) extras.get(Consts.LOCAL_PLAYER_PARAM_MESSENGER);
                }
            }
			// Only OPEN may create the player. Any other first command ends the service.
			if (libVLC == null && !Consts.LOCAL_PLAYER_OPEN.equals(intent.getAction())) {
				// No player yet and the command is not OPEN
				stopSelf();
			} else {
				String file;
				// Actions not listed here are ignored.
				switch (intent.getAction()) {
				case Consts.LOCAL_PLAYER_OPEN:
					createVLC();
                    if (extras != null) {
                        if (extras.containsKey(Consts.LOCAL_PLAYER_PARAM_FILE)) {
                            file = (String) extras.get(Consts.LOCAL_PLAYER_PARAM_FILE);
                            openVLC(file);
                        }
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
					if (extras != null) {
						if (extras.containsKey(Consts.LOCAL_PLAYER_PARAM_VALUE)) {
							int value = (Integer) extras.get(Consts.LOCAL_PLAYER_PARAM_VALUE);
							seekVLC(value);
						}
					}
					break;
				case Consts.LOCAL_PLAYER_MUTE:
					if (extras != null) {
						if (extras.containsKey(Consts.LOCAL_PLAYER_PARAM_VALUE)) {
							boolean value = (Boolean) extras.get(Consts.LOCAL_PLAYER_PARAM_VALUE);
							muteVLC(value);
						}
					}
					break;					
				}
			}
		}
		// The system will not restart the service if it kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        incomingMessenger   = null;
		releaseVLC();
	}

	private void createVLC() {
		if (libVLC == null) {
			try {
				// All player options are set before init.
				libVLC = LibVLC.getInstance();
				// -1: automatic hardware acceleration
				libVLC.setHardwareAcceleration(-1);
				libVLC.setSubtitlesEncoding("");
				libVLC.setAout(-1);
				libVLC.setTimeStretching(true);
				libVLC.setChroma("RV32");
				libVLC.setVerboseMode(true);
				libVLC.init(Model.getInstance().context);
				duration = 0;
				// Registering the handler makes VLC events drive the client callbacks.
				EventHandler.getInstance().addHandler(vlcHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openVLC(String file) {
		// Transitioning is sent right away; Playing follows later from the VLC event.
		sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Transitioning.ordinal());
        MediaList list = libVLC.getMediaList();
        // The list is cleared so the new file becomes index 0, the entry playIndex(0) starts.
        list.clear();
        list.add(new Media(libVLC, LibVLC.PathToURI(file)), false);
		// Reset so that position events arriving before Playing compute 0.
		duration = 0;
		libVLC.playIndex(0);
	}

	private void playVLC() {
		Log.v(MODULE, "playVLC");
		libVLC.play();
	}

	private void pauseVLC() {
		libVLC.pause();
	}

	private void stopVLC() {
		libVLC.stop();
		// Stopping also ends the service, and onDestroy then releases the player.
		stopSelf();
	}

	private void seekVLC(int value) {
		// value is in seconds, VLC expects milliseconds
		libVLC.setTime(value * 1000);
	}

	private void muteVLC(boolean value) {
		// Unmuting always sets volume 100, whatever the level was before muting.
		libVLC.setVolume(value ? 0 : 100);
	}

	private void releaseVLC() {
		// Unregistered, and its queued events dropped, before the player is destroyed, so late
		// events do not reach a released instance.
		EventHandler.getInstance().removeHandler(vlcHandler);
		vlcHandler.removeCallbacksAndMessages(null);
		vlcHandler = null;
		if (libVLC != null) {
			libVLC.stop();
			libVLC.closeAout();
			libVLC.destroy();
			libVLC = null;
		}
	}

	/**
	 * A value of -1 for arg2 leaves the obtained message's arg2 at its default.
	 */
	public void sendMessage(int arg1, int arg2) {
		Message message = Message.obtain();
        message.arg1 = arg1;
        if (arg2 != -1)
            message.arg2 = arg2;
		try {
            if (incomingMessenger != null) {
                incomingMessenger.send(message);
            } else {
                Log.e(MODULE, "Failed sending message "+arg1);
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, holding only a weak reference, so pending events do not keep the service alive.
	 */
	private static class VLCHandler extends Handler {
		private WeakReference<LocalAudioService> owner;

		public VLCHandler(LocalAudioService owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			LocalAudioService service = owner.get();
			Bundle eventData = msg.getData();
			switch (eventData.getInt(Consts.LOCAL_PLAYER_VLC_EVENT)) {
			case EventHandler.MediaPlayerPlaying:
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Playing.ordinal());
				// getLength is in milliseconds; for example, 245300 becomes 245 seconds.
				service.duration = (int) (service.libVLC.getLength() / 1000L);
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_DURATION, service.duration);
				break;
			case EventHandler.MediaPlayerPaused:
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Paused.ordinal());
				break;
			case EventHandler.MediaPlayerStopped:
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Stopped.ordinal());
				break;
			case EventHandler.MediaPlayerEndReached:
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_COMPLETION, 0);
				break;
			case EventHandler.MediaPlayerEncounteredError:
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_STATE, TransportState.Error.ordinal());
				// An error reports the Error state and also completion, so the client treats the
				// track as finished.
				service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_COMPLETION, 0);
				break;
			case EventHandler.MediaPlayerPositionChanged:
				// The event data is a fraction of the track. For example, 0.5 × 245 = 122.5
				// truncates to 122, and events within the same second send nothing new.
				int position = (int) (eventData.getFloat(Consts.LOCAL_PLAYER_VLC_DATA) * service.duration);
				if (position != service.position) {
					service.position = position;
					service.sendMessage(Consts.LOCAL_PLAYER_CALLBACK_POSITION, position);
				}
				break;
			}
		}
	}
}
