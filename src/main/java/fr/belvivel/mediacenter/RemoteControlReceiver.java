/*
 * Turns hardware media-button broadcasts into PlayerManager commands, always aimed at the model's
 * local renderer whichever renderer is current. Only key-down events act, so one press and release
 * trigger one command. Play keys choose their command from the local renderer's transport state:
 * Stopped or Error restarts through openOnPlaylist from the model's playing index and the
 * renderer's playing category, Paused resumes, and Playing pauses only for the play/pause toggle.
 */
package fr.belvivel.mediacenter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

public class RemoteControlReceiver extends WakefulBroadcastReceiver {

    private static String MODULE = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            Model model = Model.getInstance();
            UPnPRenderer localRenderer = model.localRenderer;
            PlayerManager manager = PlayerManager.getInstance();

            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        // In Playing state the plain play key matches no case and does nothing.
                        switch (localRenderer.getState()) {
                            case Stopped:
                            case Error:
                                manager.openOnPlaylist(model.getPlayingIndex(), localRenderer.getPlayingCategory());
                                break;
                            case Paused:
                                manager.play(localRenderer);
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        switch (localRenderer.getState()) {
                            case Stopped:
                            case Error:
                                manager.openOnPlaylist(model.getPlayingIndex(), localRenderer.getPlayingCategory());
                                break;
                            case Paused:
                                manager.play(localRenderer);
                                break;
                            case Playing:
                                manager.pause(localRenderer);
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Pause acts only while playing, so it never toggles back to play.
                        if (localRenderer.getState() == TransportState.Playing) {
                            manager.pause(localRenderer);
                        }
                        break;
                    // Stop, next and previous are sent whatever the renderer's state.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        manager.stop(localRenderer);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        manager.next(localRenderer);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        manager.previous(localRenderer);
                        break;
                }
            }
        }
    }
}
