/*
 * Routes playback and playlist commands to one of two back ends: the remote player manager when
 * the target renderer is remote, the local one otherwise. Before dispatching, many commands set
 * the renderer's category or transport state, and for remote renderers the shared Model's current
 * playlist is edited here, while the local branches leave the model alone. One lazily built
 * instance registers itself as the callback of both back ends and relays their player-info updates
 * to a single listener set through setCallback.
 */
package fr.belvivel.mediacenter;

import java.util.ArrayList;
import java.util.List;

public class PlayerManager implements PlayerManagerCallbackInterface {
    /**
     * Tag passed to the verbose log calls.
     */
    private String MODULE = "MDC:PlayerManager";

    private static PlayerManager instance = null;
    /**
     * Shared Model singleton, fetched once in the constructor; holds the current category,
     * renderer and playlist that the methods below read and edit.
     */
    private Model model;

    /**
     * Single listener for player-info updates; a later setCallback replaces the earlier one, and
     * while it is null updates are dropped.
     */
    private PlayerManagerCallbackInterface callback;

    /**
     * Registering with both back ends here means their info updates reach onPlayerInfoUpdate from
     * the first getInstance call on.
     */
    private PlayerManager() {
        this.model = Model.getInstance();

        LocalPlayerManager.getInstance().setCallback(this);
        RemotePlayerManager.getInstance().setCallback(this);
    }

    /**
     * The first call builds the instance, which hooks it into both back ends; later calls return
     * the same object.
     */
    public static PlayerManager getInstance() {
        if(instance == null) {
            instance = new PlayerManager();
        }

        return instance;
    }

    public void setCallback(PlayerManagerCallbackInterface callback) {
        this.callback = callback;
    }

    // Open a file

    public void openFile(MediaFile file, int positionInFolder, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "openFile");
        // Category and Playing state are set on the renderer before dispatch, whichever back end
        // then handles the file.
        renderer.setPlayingCategory(model.getCurrentCategory());
        renderer.setState(TransportState.Playing);

        // Photos take the local branch even when the renderer is remote.
        if (renderer.isRemote() && model.getCurrentCategory() != MediaType.Photo) {
            // The model playlist is edited only when the target is the model's current renderer,
            // and the returned position becomes the current index; opening on another remote
            // renderer leaves the model untouched.
            if (renderer.getId().equals(model.getCurrentRenderer().getId())) {
                model.setCurrentIndex(model.fakeAddToCurrentPlaylist(file));
            }
            RemotePlayerManager.getInstance().openFile(file, renderer);
        }
        else {
            LocalPlayerManager.getInstance().openFile(file, positionInFolder);
        }

    }

    /**
     * Takes the audio entries of files from positionInFolder on, at most 500; files, the list on
     * screen, is left unchanged. Returns the window size. Example: 1200 audio files with
     * positionInFolder 100 give entries 100..599, and the method returns 500.
     */
    public int openAlbumFiles(ArrayList<MediaFile> files, int positionInFolder, UPnPRenderer renderer, boolean wannaPlay) {
        int size = 0;
        // subList throws if positionInFolder is negative or past the size.
        ArrayList<MediaFile> audioFiles = new ArrayList<MediaFile>(files.subList(positionInFolder, files.size()));
        checkType(audioFiles);
        // filesToAdd is a view over audioFiles, cut to at most Consts.ADD_TO_PLAYLIST_ITEMS_MAX
        // entries.
        List<MediaFile> filesToAdd = audioFiles.subList(0, Math.min(audioFiles.size(), Consts.ADD_TO_PLAYLIST_ITEMS_MAX));

        if(positionInFolder >= 0) {
            int numFile = positionInFolder + model.getCurrentPlaylist().size();
        }

        renderer.setPlayingCategory(model.getCurrentCategory());
        renderer.setState(TransportState.Playing);

        // Read before the loop below appends. Example: with 7 items in the model playlist, size is
        // 7; after three album files are added the model holds 10, but 7 is what the remote
        // manager receives.
        size = model.getCurrentPlaylist().size();
        if(renderer.isRemote() && model.getCurrentCategory() != MediaType.Photo) {
            if (renderer.getId().equals(model.getCurrentRenderer().getId())) {
                // Only the first file's returned position becomes the current index, so the model
                // marks the album's first track as current.
                for (int n = 0; n < Consts.ADD_TO_PLAYLIST_ITEMS_MAX && n < filesToAdd.size(); n++) {
                    MediaFile file = filesToAdd.get(n);
                    int pos = model.fakeAddToCurrentPlaylist(file);
                    if (n == 0) {
                        model.setCurrentIndex(pos);
                    }
                }
            }
            RemotePlayerManager.getInstance().openAlbumFiles(filesToAdd, size, renderer, wannaPlay);
        }
        else {
            // The local back end gets 0 instead of the playlist size, and the model playlist is
            // not touched here.
            LocalPlayerManager.getInstance().openAlbumFiles(filesToAdd, 0, wannaPlay);
        }

        // Can be fewer than files.size() minus positionInFolder, since non-audio entries were
        // dropped before the cut.
        return filesToAdd.size();
    }

    /**
     * Filters in place: removes every non-audio entry from the given list and keeps the order of
     * the rest.
     */
    private void checkType(ArrayList<MediaFile> files) {
        for(int n = 0; n < files.size(); n++) {
            MediaFile media = files.get(n);
            if(media.type() != MediaType.Audio) {
                files.remove(n);
                // the next element has shifted into this index
                n--;
            }
        }
    }

    /**
     * Loads the folder's content through BrowseManager and, in its folderLoaded callback, hands
     * the whole listing from index 0 to openAlbumFiles.
     */
    public void openAlbum(MediaFile folder, final boolean play, final Runnable postAction, final UPnPRenderer renderer, final boolean wannaPlay) {
        BrowseManagerCallbackInterface callback = new BrowseManagerCallbackInterface() {
            @Override
            public void folderLoaded(boolean isRootFolder, int direction, MediaFile folder, ArrayList<MediaFile> content, int items) {
                if (play) {
                    openAlbumFiles(content,  0, renderer, wannaPlay);
                }
                else {
                    openAlbumFiles(content, 0, renderer, wannaPlay);
                }

                // postAction runs only if given, after the files have been dispatched.
                if(postAction != null) {
                    postAction.run();
                }
            }

            // Refresh events are ignored for this one-off load.
            @Override
            public void folderRefreshed(ArrayList<MediaFile> content, int total, boolean failure) {

            }
        };

        BrowseManager.getInstance().openFolderNoMediaCheck(folder, false, false, callback);
    }

    /**
     * Unlike openFile, every media type on a remote renderer goes to the remote back end, and the
     * model playlist is not edited.
     */
    public void playOnlyFile(MediaFile file, int positionInFolder, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "openOnlyFile");
        renderer.setPlayingCategory(model.getCurrentCategory());
        renderer.setState(TransportState.Playing);

        if (renderer.isRemote()) {
            RemotePlayerManager.getInstance().playOnlyFile(file, renderer);
        }
        else {
            LocalPlayerManager.getInstance().playOnlyFile(file, positionInFolder);
        }
    }

    // Playlist methods

    public void addToPlaylist(MediaFile file) {
        android.util.Log.v(MODULE, "addToPlaylist");
        // With no current renderer the file is not added anywhere.
        if(model.getCurrentRenderer() != null) {
            if (model.getCurrentRenderer().isRemote()) {
                // The model playlist only mirrors files of the category on display; the remote
                // back end gets the file whatever its type.
                if (file.type() == model.getCurrentCategory()) {
                    model.fakeAddToCurrentPlaylist(file);
                }
                RemotePlayerManager.getInstance().addToPlaylist(file);
            } else {
                LocalPlayerManager.getInstance().addToPlaylist(file);
            }
        }
    }

    /**
     * Acts on the model's current renderer, not a passed one; for a remote renderer the model is
     * edited first, then the remote call gets the same index.
     */
    public void removeFromPlaylist(int index, MediaType category) {
        android.util.Log.v(MODULE, "removeFromPlaylist " + index);
        if (model.getCurrentRenderer().isRemote()) {
            model.fakeRemoveFromCurrentPlaylist(index);
            RemotePlayerManager.getInstance().removeFromPlaylist(index, category);
        }
        else {
            LocalPlayerManager.getInstance().removeFromPlaylist(index, category);
        }
    }

    public void clearPlaylist(MediaType category) {
        android.util.Log.v(MODULE, "clearPlaylist");
        if(model.getCurrentRenderer().isRemote()) {
            model.fakeClearCurrentPlaylist();
            // The renderer is marked Stopped since its playlist is now empty; the local branch
            // changes no state here.
            model.getCurrentRenderer().setState(TransportState.Stopped);
            RemotePlayerManager.getInstance().clearPlaylist(category);
        }
        else {
            LocalPlayerManager.getInstance().clearPlaylist(category);
        }
    }

    public void moveInPlaylist(int index, int destination, MediaType category) {
        android.util.Log.v(MODULE, "moveInPlaylist " + index + " " + destination);
        if (model.getCurrentRenderer().isRemote()) {
            model.fakeMoveInCurrentPlaylist(index, destination);
            RemotePlayerManager.getInstance().moveInPlaylist(index, destination, category);
        }
        else {
            LocalPlayerManager.getInstance().moveInPlaylist(index, destination, category);
        }
    }

    /**
     * MediaType.Other is ignored entirely.
     */
    public void openOnPlaylist(int index, MediaType category) {
        if(category != MediaType.Other) {
            // && binds tighter than ||: another category updates state for any index, while in the
            // current category the index must lie inside the playlist. Example: current category,
            // 3 items, index 5 leaves state as is but still forwards the call.
            if(category != model.getCurrentCategory() || index >=0 && index < model.getCurrentPlaylist().size()) {
                model.getCurrentRenderer().setPlayingCategory(category);
                model.getCurrentRenderer().setState(TransportState.Playing);
                model.setPlayingIndex(index);
            }

            if (model.getCurrentRenderer().isRemote()) {
                RemotePlayerManager.getInstance().openOnPlaylist(index, category);
            }
            else {
                LocalPlayerManager.getInstance().openOnPlaylist(index, category);
            }
        }
    }

    // Play actions

    public void play(UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "play");
        // play, pause and stop set the renderer state before dispatch; previous and next change no
        // state here.
        renderer.setState(TransportState.Playing);
        if (renderer.isRemote()) {
            RemotePlayerManager.getInstance().play(renderer);
        }
        else {
            LocalPlayerManager.getInstance().play();
        }
    }

    public void pause(UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "pause");
        renderer.setState(TransportState.Paused);
        if (renderer.isRemote()) {
            RemotePlayerManager.getInstance().pause(renderer);
        }
        else {
            LocalPlayerManager.getInstance().pause();
        }
    }

    public void stop(UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "stop");
        renderer.setState(TransportState.Stopped);
        if (renderer.isRemote()) {
            RemotePlayerManager.getInstance().stop(renderer);
        }
        else {
            LocalPlayerManager.getInstance().stop();
        }
    }

    public void previous(UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "previous");
        if (renderer.isRemote()) {
            RemotePlayerManager.getInstance().previous(renderer);
        }
        else {
            LocalPlayerManager.getInstance().previous();
        }
    }

    public void next(UPnPRenderer renderer) {
        if (renderer.isRemote()) {
            RemotePlayerManager.getInstance().next(renderer);
        }
        else {
            LocalPlayerManager.getInstance().next();
        }
    }

    // Other actions

    public void setPosition(int value, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "setPosition " + value);
        // For remote renderers the renderer object is updated before the remote call; the local
        // branch changes nothing on the renderer here. The four setters below follow the same
        // pattern.
        if(renderer.isRemote()) {
            renderer.setPosition(value);
            RemotePlayerManager.getInstance().setPosition(value, renderer);
        }
        else {
            LocalPlayerManager.getInstance().setPosition(value);
        }
    }

    public void setVolume(int value, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "setVolume " + value);
        if(renderer.isRemote()) {
            renderer.setVolume(value);
            RemotePlayerManager.getInstance().setVolume(value, renderer);
        }
        else {
            LocalPlayerManager.getInstance().setVolume(value);
        }
    }

    public void setMute(boolean value, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "setMute " + value);
        if(renderer.isRemote()) {
            renderer.setMute(value);
            RemotePlayerManager.getInstance().setMute(value, renderer);
        }
        else {
            LocalPlayerManager.getInstance().setMute(value);
        }
    }

    public void setRepeat(boolean value, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "setRepeat " + value);
        if(renderer.isRemote()) {
            renderer.setRepeat(value);
            RemotePlayerManager.getInstance().setRepeat(value, renderer);
        }
        else {
            LocalPlayerManager.getInstance().setRepeat(value);
        }
    }

    public void setShuffle(boolean value, UPnPRenderer renderer) {
        android.util.Log.v(MODULE, "setShuffle " + value);
        if(renderer.isRemote()) {
            renderer.setShuffle(value);
            RemotePlayerManager.getInstance().setShuffle(value, renderer);
        }
        else {
            LocalPlayerManager.getInstance().setShuffle(value);
        }
    }

    /**
     * Called by either back end; forwards to the listener if one is set.
     */
    @Override
    public void onPlayerInfoUpdate() {
        if(callback != null) {
            callback.onPlayerInfoUpdate();
        }
    }
}
