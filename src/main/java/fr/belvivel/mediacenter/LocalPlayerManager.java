/*
 * Keeps the device's own playlists for audio, photo and video, saves them to disk, and turns
 * playback commands into intents for an audio service or for video and photo activities. Each
 * category has a list of media files, a playing index into that list and, for shuffle, a random
 * order of those indexes; every playlist edit adjusts the index, rebuilds the shuffle order when
 * shuffle is on, and rewrites the saved playlist. Players report back through a Messenger whose
 * handler updates state, position and duration on the single shared instance, and moves to the
 * next audio track when one completes. The playing category and the per-category indexes are kept
 * in shared preferences. The constructor reads Model's context, so that context must be set before
 * the first getInstance call.
 */
package fr.belvivel.mediacenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import fr.belvivel.mediacenter.player.LocalAudioService;
import fr.belvivel.mediacenter.player.LocalPhotoActivity;
import fr.belvivel.mediacenter.player.LocalVideoActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlayerManager {
    private static String MODULE = "MDC:LocalPlayerManager";
    private static LocalPlayerManager instance;

    private Context context;
    private PlayerManagerCallbackInterface callback;
    /**
     * Category whose player last got a startFile. play, pause, stop and setPosition send their
     * command by this value, and do nothing for Photo or Other.
     */
    private MediaType mPlayingCategory;
    /**
     * Set to Transitioning by startFile, then replaced by the state values the player sends back
     * through MessageHandler.
     */
    private TransportState mState;
    /**
     * Position and duration as last reported by the player; startFile resets both to 0.
     */
    private int mPosition;
    private int mDuration;
    private EnumMap<MediaType, ArrayList<MediaFile>> mPlaylist;
    private EnumMap<MediaType, Integer> mPlayingIndexes; // index dans mPlaylist, pas dans mPlaylistShuffle
    /**
     * Per category, a permutation of playlist indexes: entry i is the mPlaylist index of the i-th
     * item in shuffled order. previous and next use it only while mShuffle is set.
     */
    private EnumMap<MediaType, ArrayList<Integer>> mPlaylistShuffle;
    /**
     * Last nonzero raw music-stream volume, not a percentage; setMute(false) restores it.
     */
    private int mStreamVolume;
    private boolean mRepeat;
    private boolean mShuffle;

    public static LocalPlayerManager getInstance() {
        if (instance == null) {
            instance = new LocalPlayerManager();
        }
        return instance;
    }

    private LocalPlayerManager() {
        context = Model.getInstance().context;
        // Both maps must exist before loadPlaylist runs, because it puts into each of them.
        mPlaylist = new EnumMap<>(MediaType.class);
        mPlayingIndexes = new EnumMap<>(MediaType.class);
        loadPlaylist(MediaType.Audio);
        loadPlaylist(MediaType.Photo);
        loadPlaylist(MediaType.Video);
        mPlaylistShuffle = new EnumMap<>(MediaType.class);
        mPlaylistShuffle.put(MediaType.Audio, new ArrayList<Integer>());
        mPlaylistShuffle.put(MediaType.Photo, new ArrayList<Integer>());
        mPlaylistShuffle.put(MediaType.Video, new ArrayList<Integer>());
        SharedPreferences preferences = context.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        // Stored as an ordinal, so it only reads back correctly while MediaType keeps its constant
        // order. It is read again here because each successful loadPlaylist also overwrites
        // mPlayingCategory.
        mPlayingCategory = MediaType.values()[preferences.getInt(Consts.PREFS_PLAYING_CATEGORY, MediaType.Other.ordinal())];
        mState = TransportState.Stopped;
    }

    public void setCallback(PlayerManagerCallbackInterface _callback) {
        callback = _callback;
    }

    /**
     * Rebuilds the order with the category's current playing index at its head.
     */
    private void shufflePlaylist(MediaType category) {
        shufflePlaylist(category, mPlayingIndexes.get(category));
    }

    /**
     * The first element is put at position 0, and each other index is inserted at a random
     * position from 1 to the current size, so it never moves ahead of the head. For example, with
     * size 3 and firstElement 1: [1], then 0 goes to position 1 giving [1,0], then 2 goes to
     * position 1 or 2. An empty playlist leaves the order empty.
     */
    private void shufflePlaylist(MediaType category, int firstElement) {
        int size = mPlaylist.get(category).size();
        ArrayList<Integer> pl = mPlaylistShuffle.get(category);
        pl.clear();
        if (size > 0) {
            pl.add(0, firstElement);
        }
        Random generator = new Random();
        for (int i = 0; i < size; i++) {
            if (i != firstElement) {
                int position = generator.nextInt(pl.size()) + 1;
                pl.add(position, i);
            }
        }
    }

    /**
     * Audio is appended and becomes the playing entry, and a shuffle puts it first. Other types
     * are started without touching any playlist.
     */
    public void openFile(MediaFile file, int position) {
        MediaType category = file.type();
        if (category == MediaType.Audio) {
            mPlaylist.get(category).add(file);
            int index = mPlaylist.get(category).size() - 1;
            mPlayingIndexes.put(category, index);
            if (mShuffle) {
                shufflePlaylist(category, index);
            }
            savePlaylist(category);
        }
        startFile(file, position);
    }

    public void openAlbumFiles(List<MediaFile> files, int positionOfFirstFileToPlay, boolean wannaPlay) {
        if (files.size() > 0) {
            MediaType category = files.get(0).type();
            // Taken before addAll, so length plus the file's position is its index in the
            // playlist. For example, with 4 entries and positionOfFirstFileToPlay 1, that index is
            // 5.
            int length = mPlaylist.get(category).size();
            if (category == MediaType.Audio) {
                mPlaylist.get(category).addAll(files);
                if (mShuffle) {
                    if (wannaPlay) {
                        // Starting the shuffle order at the chosen file makes next and previous
                        // move away from it.
                        shufflePlaylist(category, length + positionOfFirstFileToPlay);
                    } else {
                        shufflePlaylist(category);
                    }
                }
            }
            if (wannaPlay) {
                openOnPlaylist(length + positionOfFirstFileToPlay, category);
            }
            savePlaylist(category);
        }
    }

    /**
     * Only video is handled. Unlike startFile, it attaches no Messenger and leaves mState and
     * mPlayingCategory as they were.
     */
    public void playOnlyFile(MediaFile file, int position) {
        if (file.type() == MediaType.Video) {
            Intent intent = new Intent(context, LocalVideoActivity.class);
            intent.setAction(Consts.LOCAL_PLAYER_OPEN);
            intent.putExtra(Consts.LOCAL_PLAYER_PARAM_POSITION, position);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Appends audio without changing the playing index.
     */
    public void addToPlaylist(MediaFile file) {
        MediaType category = file.type();
        if (category == MediaType.Audio) {
            mPlaylist.get(category).add(file);
            if (mShuffle) {
                shufflePlaylist(category);
            }
            savePlaylist(category);
        }
    }

    /**
     * Only the upper bound is checked. Removing an entry before the playing one shifts the playing
     * index down by one; removing the playing one stops playback and leaves the index on the entry
     * that took its place, or on the new last entry when it was the last.
     */
    public void removeFromPlaylist(int index, MediaType category) {
        if (index < mPlaylist.get(category).size()) {
            mPlaylist.get(category).remove(index);
            int playingIndex = mPlayingIndexes.get(category);
            if (index < playingIndex) {
                mPlayingIndexes.put(category, playingIndex - 1);
            } else if (index == playingIndex) {
                stop();
                // For example, with 3 entries playing index 2, removing index 2 leaves size 2, so
                // the index drops to 1.
                if (index > 0 && index == mPlaylist.get(category).size()) {
                    mPlayingIndexes.put(category, index - 1);
                }
            }
            if (mShuffle) {
                shufflePlaylist(category);
            }
            savePlaylist(category);
        }
    }

    /**
     * stop() acts on mPlayingCategory, which need not be the category being cleared.
     */
    public void clearPlaylist(MediaType category) {
        mPlaylist.get(category).clear();
        if (mShuffle) {
            shufflePlaylist(category, 0);
        }
        mPlayingIndexes.put(category, 0);
        stop();
        savePlaylist(category);
    }

    public void moveInPlaylist(int indexFrom, int indexTo, MediaType category) {
        ArrayList<MediaFile> pl = mPlaylist.get(category);
        // The file is removed before it is inserted, so indexTo counts positions in the list after
        // the removal.
        pl.add(indexTo, pl.remove(indexFrom));

        int playingIndex = mPlayingIndexes.get(category);
        // Example with [A,B,C,D] playing 2 (C): moving 0 to 3 gives [B,C,D,A] and the index
        // becomes 1; moving 3 to 1 gives [A,D,B,C] and the index becomes 3.
        if (playingIndex == indexFrom) {
            mPlayingIndexes.put(category, indexTo);
        } else if (indexFrom < playingIndex && playingIndex <= indexTo) {
            mPlayingIndexes.put(category, playingIndex - 1);
        } else if (indexTo <= playingIndex && playingIndex < indexFrom) {
            mPlayingIndexes.put(category, playingIndex + 1);
        }
        if (mShuffle) {
            shufflePlaylist(category);
        }
        savePlaylist(category);
    }

    public void openOnPlaylist(int index, MediaType category) {
        // An index out of range is ignored without any change or signal.
        if  (index >= 0 && index < mPlaylist.get(category).size()) {
            MediaFile file = mPlaylist.get(category).get(index);
            mPlayingIndexes.put(category, index);
            startFile(file, 0);
            savePlayingIndex(category);
        }
    }

    /**
     * In shuffle mode the playlist index is turned into its position in the shuffle order,
     * stepped, then turned back. At the start it wraps to the end only with repeat and a non-empty
     * playlist; otherwise returns false and changes nothing.
     */
    public boolean previous() {
        int index = mPlayingIndexes.get(mPlayingCategory);
        // In shuffle order [2,0,1] with playing index 0, this gives position 1, which steps to 0
        // and maps back to playlist index 2.
        index = mShuffle ? mPlaylistShuffle.get(mPlayingCategory).indexOf(index) : index;
        index--;
        if (index < 0) {
            if (mRepeat && !mPlaylist.get(mPlayingCategory).isEmpty()) {
                // size - 1 is the last position in either order, because the shuffle list holds
                // one entry per playlist item.
                index = mPlaylist.get(mPlayingCategory).size() - 1;
            } else {
                return false;
            }
        }
        index = mShuffle ? mPlaylistShuffle.get(mPlayingCategory).get(index) : index;
        MediaFile file = mPlaylist.get(mPlayingCategory).get(index);
        // Only the playlist index is stored, never the shuffle position; both methods map it again
        // on the next call.
        mPlayingIndexes.put(mPlayingCategory, index);
        startFile(file, 0);
        savePlayingIndex(mPlayingCategory);
        return true;
    }

    /**
     * Same mapping as previous(), stepping forward and wrapping to the first position only with
     * repeat and a non-empty playlist.
     */
    public boolean next() {
        int index = mPlayingIndexes.get(mPlayingCategory);
        index = mShuffle ? mPlaylistShuffle.get(mPlayingCategory).indexOf(index) : index;
        index++;
        // In shuffle order [2,0,1] with playing index 1, position 2 steps to 3, past the end; with
        // repeat it wraps to position 0, which is playlist index 2.
        if (index > mPlaylist.get(mPlayingCategory).size() - 1) {
            if (mRepeat && !mPlaylist.get(mPlayingCategory).isEmpty()) {
                index = 0;
            } else {
                return false;
            }
        }
        index = mShuffle ? mPlaylistShuffle.get(mPlayingCategory).get(index) : index;
        MediaFile file = mPlaylist.get(mPlayingCategory).get(index);
        mPlayingIndexes.put(mPlayingCategory, index);
        startFile(file, 0);
        savePlayingIndex(mPlayingCategory);
        return true;
    }

    private void startFile(MediaFile file, int position) {
        Log.v(MODULE, "startFile " + position + " " + file.getShortName());

        Intent intent = new Intent(context, LocalAudioService.class);
        if (file.type() == MediaType.Audio) {
            intent.setAction(Consts.LOCAL_PLAYER_OPEN);
            intent.putExtra(Consts.LOCAL_PLAYER_PARAM_FILE, file.mediaUrl());
            // mPlayingCategory still holds the previous category here; it is replaced only after
            // the intents are sent. A Messenger is attached only when audio was not the active
            // category or the last state was Stopped or Error; otherwise the service receives just
            // the new URL.
            if (mPlayingCategory != MediaType.Audio || mState == TransportState.Stopped || mState == TransportState.Error) {
                Handler handler = new MessageHandler();
                Messenger messenger = new Messenger(handler);
                intent.putExtra(Consts.LOCAL_PLAYER_PARAM_MESSENGER, messenger);
            }
            context.startService(intent);
        } else {
            // Switching away from audio first sends a stop to the audio service.
            if (mPlayingCategory == MediaType.Audio) {
                intent.setAction(Consts.LOCAL_PLAYER_STOP);
                context.startService(intent);
            }
            if (file.type() == MediaType.Video) {
                intent = new Intent(context, LocalVideoActivity.class);
                intent.setAction(Consts.LOCAL_PLAYER_OPEN);
                intent.putExtra(Consts.LOCAL_PLAYER_PARAM_POSITION, position);
                Handler handler = new MessageHandler();
                Messenger messenger = new Messenger(handler);
                intent.putExtra(Consts.LOCAL_PLAYER_PARAM_MESSENGER, messenger);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (file.type() == MediaType.Photo) {
                intent = new Intent(context, LocalPhotoActivity.class);
                // The photo intent carries no action and no Messenger, so photo playback sends no
                // state back to this manager.
                intent.putExtra(Consts.LOCAL_PLAYER_PARAM_POSITION, position);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        // These fields change only after the intent is sent, which is why the checks above see the
        // old category and state.
        mState = TransportState.Transitioning;
        mPlayingCategory = file.type();
        mPosition = 0;
        mDuration = 0;
    }

    public void play() {
        Log.v(MODULE, "play");
        if (mPlayingCategory == MediaType.Audio) {
            Intent intent = new Intent(context, LocalAudioService.class);
            intent.setAction(Consts.LOCAL_PLAYER_PLAY);
            context.startService(intent);
        } else if (mPlayingCategory == MediaType.Video) {
            Intent intent = new Intent(context, LocalVideoActivity.class);
            intent.setAction(Consts.LOCAL_PLAYER_PLAY);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // activity; the commands for video reach the activity as its intent action.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void pause() {
        Log.v(MODULE, "pause");
        if (mPlayingCategory == MediaType.Audio) {
            Intent intent = new Intent(context, LocalAudioService.class);
            intent.setAction(Consts.LOCAL_PLAYER_PAUSE);
            context.startService(intent);
        } else if (mPlayingCategory == MediaType.Video) {
            Intent intent = new Intent(context, LocalVideoActivity.class);
            intent.setAction(Consts.LOCAL_PLAYER_PAUSE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void stop() {
        if (mPlayingCategory == MediaType.Audio) {
            Intent intent = new Intent(context, LocalAudioService.class);
            intent.setAction(Consts.LOCAL_PLAYER_STOP);
            context.startService(intent);
        } else if (mPlayingCategory == MediaType.Video) {
            Intent intent = new Intent(context, LocalVideoActivity.class);
            intent.setAction(Consts.LOCAL_PLAYER_STOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Sends the new position as an extra to whichever player mPlayingCategory names; for Photo or
     * Other nothing is sent.
     */
    public void setPosition(int position) {
        if (mPlayingCategory == MediaType.Audio) {
            Intent intent = new Intent(context, LocalAudioService.class);
            intent.setAction(Consts.LOCAL_PLAYER_SEEK);
            intent.putExtra(Consts.LOCAL_PLAYER_PARAM_VALUE, position);
            context.startService(intent);
        } else if (mPlayingCategory == MediaType.Video) {
            Intent intent = new Intent(context, LocalVideoActivity.class);
            intent.setAction(Consts.LOCAL_PLAYER_SEEK);
            intent.putExtra(Consts.LOCAL_PLAYER_PARAM_VALUE, position);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void setVolume(int percentValue) { // 0..100
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division rounds down: 50% of a maximum of 15 gives 7.
        int value = percentValue * max / 100;
        setVolumeInternal(value, false);
    }

    /**
     * Muting sets volume 0 without touching mStreamVolume. Unmuting restores it with applyMinimal,
     * so the stream comes back even if no volume was ever saved.
     */
    public void setMute(boolean value) {
        if (value) {
            setVolumeInternal(0, false);
        } else {
            setVolumeInternal(mStreamVolume, true);
        }
    }

    private void setVolumeInternal(int value, boolean applyMinimal) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Before a nonzero volume is set, the stream's mute is cleared: with ADJUST_UNMUTE from
        // Android M on, and otherwise with setStreamMute, switching the ringer to normal if the
        // stream is still muted.
        if (value != 0 || applyMinimal) {
            if (manager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    if (manager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                        manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            }
            mStreamVolume = value;
        }
        // Unmuting with a saved volume of 0 raises the stream by one step instead of setting it to
        // 0.
        if (value == 0 && applyMinimal) {
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
        }
    }

    public void setRepeat(boolean value) {
        mRepeat = value;
    }

    /**
     * Enabling shuffle rebuilds every order with the current indexes first. Disabling leaves the
     * orders as they are, and previous and next then ignore them.
     */
    public void setShuffle(boolean value) {
        mShuffle = value;
        if (mShuffle) {
            shufflePlaylist(MediaType.Audio);
            shufflePlaylist(MediaType.Photo);
            shufflePlaylist(MediaType.Video);
        }
    }

    public TransportState getState() {
        return mState;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Read from the actual stream volume rather than from a stored flag.
     */
    public boolean getMute() {
        return (getVolume() == 0);
    }

    public boolean getRepeat() {
        return mRepeat;
    }

    public boolean getShuffle() {
        return mShuffle;
    }

    public MediaType getPlayingCategory() {
        return mPlayingCategory;
    }

    /**
     * Returns the manager's own list, not a copy, so changes made to it by a caller are not saved
     * or reshuffled.
     */
    public ArrayList<MediaFile> getPlaylist(MediaType category) {
        return (mPlaylist.containsKey(category) ? mPlaylist.get(category) : null);
    }

    /**
     * Only Audio, Photo and Video have indexes stored.
     */
    public int getPlaylistIndex(MediaType category) {
        return mPlayingIndexes.get(category);
    }

    public int getVolume() { // renvoie le pourcentage de la valeur max du volume
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int value = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // For example, a raw volume of 7 with a maximum of 15 gives 46.
        int percent = value * 100 / max;
        // This getter also records the raw volume so that a later unmute can restore it.
        if (value != 0) {
            mStreamVolume = value;
        }
        return percent;
    }

    /**
     * Each message carries its kind in arg1 and its value in arg2. Handlers are created in
     * startFile and reach the fields through the singleton.
     */
    private static class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
            LocalPlayerManager instance = LocalPlayerManager.getInstance();
            switch(msg.arg1) {
                case Consts.LOCAL_PLAYER_CALLBACK_STATE:
                    TransportState previousState = instance.mState;
                    // arg2 is read as a TransportState ordinal.
                    instance.mState = TransportState.values()[msg.arg2];
                    // The listener is told of every state change except Transitioning to Stopped.
                    if (instance.callback != null && !(previousState == TransportState.Transitioning && instance.mState == TransportState.Stopped)) {
                        instance.callback.onPlayerInfoUpdate();
                    }
                    break;
                case Consts.LOCAL_PLAYER_CALLBACK_POSITION:
                    instance.mPosition = msg.arg2;
                    break;
                case Consts.LOCAL_PLAYER_CALLBACK_DURATION:
                    instance.mDuration = msg.arg2;
                    break;
                case Consts.LOCAL_PLAYER_CALLBACK_COMPLETION:
                    if (instance.mPlayingCategory == MediaType.Audio) {
                        // When next() fails at the end of the list without repeat, the audio
                        // player is stopped explicitly.
                        if (!instance.next()) {
                            instance.stop();
                        }
                        if (instance.callback != null) {
                            instance.callback.onPlayerInfoUpdate();
                        }
                    }
                    break;
            }
        }
    }

    private boolean loadPlaylist(MediaType category) {
        ArrayList<MediaFile> pl = new ArrayList<>();
        // The list is placed in the map before reading, so a failed load still leaves a list in
        // place: empty, or holding the entries parsed before the failure.
        mPlaylist.put(category, pl);
        boolean success = true;
        InputStream inputStream = null;
        int playingIndex = 0;
        try {
            // Each category has its own file, named by appending the category to the base name.
            inputStream = context.openFileInput(Consts.LOCAL_PLAYLIST_FILE + category);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
            String data = stringBuilder.toString();
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                MediaFile file = new MediaFile(jsonArray.getJSONObject(i));
                pl.add(file);
            }
            SharedPreferences preferences = context.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
            playingIndex = preferences.getInt(Consts.PREFS_PLAYLIST_INDEX + category, 0);
            // On success, the saved playing category is also restored here.
            mPlayingCategory = MediaType.values()[preferences.getInt(Consts.PREFS_PLAYING_CATEGORY, MediaType.Other.ordinal())];
        } catch (IOException | JSONException e) {
            success = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }
        // Stored even on failure, when the index is 0.
        mPlayingIndexes.put(category, playingIndex);
        return success;
    }

    private boolean savePlaylist(MediaType category) {
        boolean success = true;
        FileOutputStream outputStream = null;
        try {
            JSONArray jsonPlaylist = new JSONArray();
            for (MediaFile file : mPlaylist.get(category)) {
                JSONObject jsonFile = file.asJson();
                jsonPlaylist.put(jsonFile);
            }
            // The whole playlist is rewritten as one JSON array, replacing the previous file.
            outputStream = context.openFileOutput(Consts.LOCAL_PLAYLIST_FILE + category, Context.MODE_PRIVATE);
            outputStream.write(jsonPlaylist.toString().getBytes());
            // This also records this category as the saved playing category, even when only the
            // playlist changed and mPlayingCategory did not.
            savePlayingIndex(category);
        } catch (IOException e) {
            success = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }
        return success;
    }

    private void savePlayingIndex(MediaType category) {
        SharedPreferences preferences = context.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Consts.PREFS_PLAYLIST_INDEX + category, mPlayingIndexes.get(category));
        editor.putInt(Consts.PREFS_PLAYING_CATEGORY, category.ordinal());
        // commit() writes synchronously, so both values are on disk when this method returns.
        editor.commit();
    }
}
