/*
 * Extends a device with renderer status (position, duration, volume, mute, repeat, shuffle,
 * transport state and playing category) and with per-media-type playlists, hashes and indexes
 * taken from the same JSON snapshot. Scalar status values are loaded lazily: each field starts at
 * a marker value, is filled from the JSON on the first get, and from then on returns the cached or
 * set value, so the setters let callers update the status without building a new JSON object.
 * Playlist data is not cached and is re-read from the JSON on every call. isRemote returns true,
 * which sets these apart from the local renderer subclass.
 */
package fr.belvivel.mediacenter;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe de base pour gérer les équipements UPNP distants
 */
/**
 * @brief Generic class holding UPnP renderers informations
 */
public class UPnPRenderer extends UPnPDevice {

    private static final String MODULE = "MDC:UPnPRenderer";

    /**
     * -1 means the value has not yet been read from the JSON. Each getter caches its result,
     * including 0 when the key is missing, so a missing key is logged only once.
     */
    protected int position = -1;
    protected int duration = -1;
    protected int volume = -1;
    /**
     * These booleans are kept as ints so that -1 can mean unread: 1 is true, and any other value
     * read, such as 0 or 2, is false.
     */
    protected int mute = -1;
    protected int repeat = -1;
    protected int shuffle = -1;
    /**
     * Undefined and Other serve as the unread markers for these two fields.
     */
    protected TransportState state = TransportState.Undefined;
    protected MediaType playingCategory = MediaType.Other;

    public UPnPRenderer(JSONObject jsonObject){
        super(jsonObject);
    }

    public int getPosition() {
        if (position == -1){
            try {
                position = jsonObject.getInt(Consts.UPNP_POSITION);
            } catch (JSONException e) {
                Log.w(MODULE, "position indisponible.");
                position = 0;
            }
        }
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public int getDuration() {
        if (duration == -1) {
            try {
                duration = jsonObject.getInt(Consts.UPNP_DURATION);
            } catch (JSONException e) {
                Log.w(MODULE, "duration indisponible.");
                duration = 0;
            }
        }
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getVolume() {
        // While muted, 0 is returned without loading the volume, so the cached volume is first
        // read only once unmuted. For example, JSON mute 1 with volume 40 gives 0, and after
        // setMute(false) it gives 40.
        int volume = 0;
        if (getMute() == false) {
            if (this.volume == -1){
                try {
                    this.volume = jsonObject.getInt(Consts.UPNP_VOLUME);
                } catch (JSONException e) {
                    Log.w(MODULE, e.getStackTrace()[0].toString() + " indisponible.");
                    this.volume = 0;
                }
            }
            volume = this.volume;
        }
        return volume;
    }
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean getMute() {
        if (mute == -1){
            try {
                mute = jsonObject.getInt(Consts.UPNP_MUTE);
            } catch (JSONException e) {
                Log.w(MODULE, "mute indisponible.");
                mute = 0;
            }
        }

        return mute == 1;
    }
    public void setMute(boolean mute) {
        this.mute = (mute == true) ? 1 : 0;
    }

    public boolean getRepeat() {
        if (repeat == -1){
            try {
                repeat = jsonObject.getInt(Consts.UPNP_REPEAT);
            } catch (JSONException e) {
                Log.w(MODULE, "repeat indisponible");
                repeat = 0;
            }
        }

        return repeat == 1;
    }
    public void setRepeat(boolean repeat) {
        this.repeat = (repeat == true) ? 1 : 0;
    }

    public boolean getShuffle() {
        if (shuffle == -1){
            try {
                shuffle = jsonObject.getInt(Consts.UPNP_SHUFFLE);
            } catch (JSONException e) {
                Log.w(MODULE, "shuffle indisponible");
                shuffle = 0;
            }
        }

        return shuffle == 1;
    }
    public void setShuffle(boolean shuffle) {
        this.shuffle = (shuffle == true) ? 1 : 0;
    }

    public TransportState getState() {
        if (state == TransportState.Undefined){
            try {
                // The JSON holds the enum ordinal, so 0 maps to the first TransportState constant.
                // A missing key caches Error, and because Error is not Undefined it is never
                // retried; setState(Undefined) forces a fresh read.
                state =  TransportState.values()[jsonObject.getInt(Consts.UPNP_STATE)];
            } catch (JSONException e) {
                Log.w(MODULE, "state indisponible.");
                state = TransportState.Error;
            }
        }
        return state;
    }
    public void setState(TransportState state) {
        this.state = state;
    }

    public MediaType getPlayingCategory() {
        // Other doubles as the unread marker, so a renderer whose category resolves to Other
        // re-reads the JSON on every call.
        if (playingCategory == MediaType.Other) {
            try {
                playingCategory =  MediaType.values()[jsonObject.getInt(Consts.UPNP_PLAYING_CATEGORY)];
            } catch (JSONException e) {
                Log.w(MODULE, "playingCategory indisponible.");
                playingCategory = MediaType.Other;
            }
        }
        // Any category other than Audio, Video and Photo is collapsed to Other, so the result is
        // always one of those four.
        if (playingCategory != MediaType.Audio && playingCategory != MediaType.Video && playingCategory != MediaType.Photo){
            playingCategory = MediaType.Other;
        }
        return playingCategory;
    }
    public void setPlayingCategory(MediaType playingCategory) {
        this.playingCategory = playingCategory;
    }

    public String getPlaylistHash(MediaType mediaType) {
        String playlistHash = "";
        try {
            // The hash is the text stored under that type's playlist key. Another media type, a
            // missing key or running out of memory all give an empty string.
            switch(mediaType) {
                case Audio:
                    playlistHash += jsonObject.getString(Consts.UPNP_AUDIO_PLAYLIST);
                break;
                case Photo:
                    playlistHash += jsonObject.getString(Consts.UPNP_PHOTO_PLAYLIST);
                break;
                case Video:
                    playlistHash += jsonObject.getString(Consts.UPNP_VIDEO_PLAYLIST);
                break;
                default:
                    Log.w(MODULE, "Type incorrect.");
                break;
            }
        } catch (JSONException e) {
            Log.w(MODULE, "playlist indisponible.");
        } catch (OutOfMemoryError e){
            Log.w(MODULE, "memoire du smartphone indisponible pour charger la playlist");
        }
        return playlistHash;
    }

    public ArrayList<MediaFile> getPlaylist(MediaType mediaType) {
        ArrayList<MediaFile> playlist = new ArrayList<MediaFile>();
        try {
            JSONArray playlistJson;
            switch(mediaType) {
                case Audio:
                    playlistJson = jsonObject.getJSONArray(Consts.UPNP_AUDIO_PLAYLIST);
                    break;
                case Photo:
                    playlistJson = jsonObject.getJSONArray(Consts.UPNP_PHOTO_PLAYLIST);
                    break;
                case Video:
                    playlistJson = jsonObject.getJSONArray(Consts.UPNP_VIDEO_PLAYLIST);
                    break;
                default:
                    Log.w(MODULE, "Type incorrect.");
                    return playlist;
            }
            for(int i = 0; i < playlistJson.length(); i++){
                // Each array element is read as a string and parsed as its own JSON object; if
                // element k fails, the returned list holds only the k entries before it.
                playlist.add(new MediaFile(new JSONObject(playlistJson.getString(i))));
            }
        } catch (JSONException e) {
            Log.w(MODULE, "playlist indisponible.");
        }

        return playlist;
    }

    public int getPlaylistIndex(MediaType mediaType){
        // -1 is returned for media types other than Audio, Photo and Video, and also when the
        // index key is missing; that exception is swallowed without logging.
        int index = -1;
        try {
            switch(mediaType) {
                case Audio:
                    index = jsonObject.getInt(Consts.UPNP_AUDIO_PLAYLIST_INDEX);
                break;
                case Photo:
                    index = jsonObject.getInt(Consts.UPNP_PHOTO_PLAYLIST_INDEX);
                break;
                case Video:
                    index = jsonObject.getInt(Consts.UPNP_VIDEO_PLAYLIST_INDEX);
                break;
                default:
                break;
            }
        } catch (JSONException e) {
        }
        return index;
    }

    public boolean isRemote(){
        return true;
    }

}
