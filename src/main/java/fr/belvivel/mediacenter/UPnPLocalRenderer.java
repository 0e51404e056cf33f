/*
 * Represents this phone itself as a renderer next to the remote ones, answering every status query
 * from the LocalPlayerManager singleton instead of from JSON. It passes null to the parent, so
 * each inherited method that touches the JSON is overridden here. The id is empty, and the
 * playlist hash is the constant "Local" for every media type.
 */
package fr.belvivel.mediacenter;

import java.util.ArrayList;
import java.util.EnumMap;

public class UPnPLocalRenderer extends UPnPRenderer {

    private EnumMap<MediaType, ArrayList<MediaFile>> mPlaylist;

    public UPnPLocalRenderer() {
        super(null);
    }

    @Override
    public String getId(){
        return "";
    }

    @Override
    public String getFriendlyName() {
        // Appends the localized local label in parentheses to the model's device name, so it reads
        // differently from a remote renderer with the same name.
        return Model.getInstance().deviceName + " (" + Model.getInstance().context.getResources().getString(R.string.local) + ")";
    }

    @Override
    public String getIconUrl() {
        return "assets://icon-dmr.png";
    }

    @Override
    public String getPlaylistHash(MediaType mediaType){
        return "Local";
    }

    @Override
    public MediaType getPlayingCategory() {
        return LocalPlayerManager.getInstance().getPlayingCategory();
    }

    @Override
    public ArrayList<MediaFile> getPlaylist(MediaType mediaType) {
        // The manager's list is copied, so callers can change the result without altering the
        // local player's playlist. A null from the manager is passed on as null, whereas the
        // remote version returns an empty list.
        ArrayList<MediaFile> localPlaylist = LocalPlayerManager.getInstance().getPlaylist(mediaType);
        if (localPlaylist != null) {
            return new ArrayList<MediaFile>(localPlaylist);
        } else {
            return null;
        }
    }

    @Override
    public int getDuration(){
        int duration = 0;
        // Duration is reported in the Playing, Paused and Stopped states; any other state reports
        // 0.
        switch (LocalPlayerManager.getInstance().getState()) {
            case Playing:
            case Paused:
            case Stopped:
                duration = LocalPlayerManager.getInstance().getDuration();
            break;
            default:
                duration = 0;
            break;
        }
        return duration;
    }

    @Override
    public int getPlaylistIndex(MediaType mediaType){
        return LocalPlayerManager.getInstance().getPlaylistIndex(mediaType);
    }

    @Override
    public int getPosition(){
        int position = 0;
        // Unlike duration, position is read only while Playing or Paused, so a Stopped player
        // reports 0.
        switch (LocalPlayerManager.getInstance().getState()) {
            case Playing:
            case Paused:
                position = LocalPlayerManager.getInstance().getPosition();
            break;
            default:
                position = 0;
            break;
        }
        return position;
    }

    @Override
    public TransportState getState(){
        return LocalPlayerManager.getInstance().getState();
    }

    @Override
    public int getVolume(){
        return LocalPlayerManager.getInstance().getVolume();
    }

    @Override
    public boolean getMute(){
        return LocalPlayerManager.getInstance().getMute();
    }

    @Override
    public boolean getRepeat() {
        return LocalPlayerManager.getInstance().getRepeat();
    }

    @Override
    public boolean getShuffle() {
        return LocalPlayerManager.getInstance().getShuffle();
    }

    @Override
    public boolean isRemote(){
        return false;
    }

    @Override
    public String toString() {
        return "";
    }
}
