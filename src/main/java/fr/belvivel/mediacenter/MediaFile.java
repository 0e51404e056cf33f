/*
 * Wraps one JSON object that describes a media server item and exposes its fields for list display
 * and playback. Each accessor reads the JSON on every call. When a key is missing or has the wrong
 * type, it returns an empty string, zero or null instead of throwing, and every accessor except
 * the icon lookup logs a warning. The class string is read once in the constructor and drives
 * type(), which picks the fallback icons, decides whether an action button shows and shapes the
 * metadata. Two display methods also read the Model singleton's current category and current
 * folder, so their output depends on that shared state.
 */
package fr.belvivel.mediacenter;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFile implements ListItem {

	private static final String MODULE = "MDC:MediaFile";
	
	/**
	 * Backing data that asJson and toString expose; it is protected so subclasses can read it.
	 */
	protected JSONObject jsonObject;
	private String fileClass;
	/**
	 * Holds IS_LOADING or IS_NOT_LOADING as callers set it; it starts at 0, which matches neither
	 * constant until setLoadingState is called.
	 */
	private int loadingState;
	
	public final static int IS_LOADING = 1;
	public final static int IS_NOT_LOADING = 2;

	public MediaFile(JSONObject json) {
		jsonObject = json;
		try {
			// The empty-string fallback keeps fileClass non-null, so type() and isAlbum() can call
			// startsWith and equals without a null check.
			fileClass = jsonObject.getString(Consts.UPNP_CLASS);
		} catch (JSONException e) {
			fileClass = "";
		}
	}
	
	public JSONObject asJson()
	{
		return jsonObject;
	}
	
	public String title()
	{
		try {
			return jsonObject.getString(Consts.UPNP_TITLE);
		} catch (JSONException e) {
			Log.w(MODULE, "title indisponible.");
			return "";
		}
	}
	
	public int trackNumber()
	{
		try {
			return jsonObject.getInt(Consts.UPNP_TRACK_NUMBER);
		} catch (JSONException e) {
			Log.w(MODULE, "trackNumber indisponible.");
			return 0;
		}
	}
	
	public String album()
	{
		try {
			return jsonObject.getString(Consts.UPNP_ALBUM);
		} catch (JSONException e) {
			Log.w(MODULE, "album indisponible.");
			return "";
		}
	}
	
	public String artist()
	{
		try {
			return jsonObject.getString(Consts.UPNP_ARTIST);
		} catch (JSONException e) {
			Log.w(MODULE, "artist indisponible.");
			return "";
		}
	}
	
	public String creator()
	{
		try {
			return jsonObject.getString(Consts.UPNP_CREATOR);
		} catch (JSONException e) {
			Log.w(MODULE, "creator indisponible.");
			return "";
		}
	}
	
	public String date()
	{
		try {
			return jsonObject.getString(Consts.UPNP_DATE);
		} catch (JSONException e) {
			Log.w(MODULE, "date indisponible.");
			return "";
		}
	}
	
	@Override
	public String getIconUrl() {
		// Album art comes before the generic file icon. An entry that is absent or empty falls
		// through to the next one, and an empty result lets the list adapter's image options show
		// the fallback drawable.
		try {
			String url;
			if(jsonObject.has(Consts.UPNP_ALBUM_ART_URI)) {
				url = jsonObject.getString(Consts.UPNP_ALBUM_ART_URI);
				if(!"".equals(url)) {
					return url;
				}
			}
			if(jsonObject.has(Consts.UPNP_FILE_ICON_URL)) {
				url = jsonObject.getString(Consts.UPNP_FILE_ICON_URL);
				if(!"".equals(url)) {
					return url;
				}
			}
			return "";
		} catch (JSONException e) {
			return "";
		}
	}
	
	@Override
	public int getFallbackIconResource() {
		// Audio, Photo and Video items get a type icon. Folders and Other get a folder icon picked
		// by the Model's current category: for example, a folder browsed under Photo gets
		// folder_photo, and any other category gets folder_default.
		switch(type()) {
		case Audio:
			return R.drawable.music_default;
		case Photo:
			return R.drawable.photo_default;
		case Video:
			return R.drawable.video_default;
		default:
			switch(Model.getInstance().getCurrentCategory()) {
			case Audio:
				return R.drawable.folder_audio;
			case Photo:
				return R.drawable.folder_photo;
			case Video:
				return R.drawable.folder_video;
			default:
				return R.drawable.folder_default;
			}
		}
	}
	
	public int getFallbackBigIconResource() {
		// Unlike the small icon, non-media types fall back to the music icon here, not to a folder
		// icon.
		switch(type()) {
		case Audio:
			return R.drawable.music_default_big;
		case Photo:
			return R.drawable.photo_default;
		case Video:
			return R.drawable.video_default;
		default:
			return R.drawable.music_default;
		}
	}
	
	@Override
	public String getId()
	{
		try {
			// Spaces in ids are encoded
			return jsonObject.getString(Consts.UPNP_FILE_ID).replace(" ", "%20");
		} catch (JSONException e) {
			Log.w(MODULE, "id indisponible.");
			return "";
		}
	}
	
	public String parentId()
	{
		try {
			return jsonObject.getString(Consts.UPNP_PARENT_ID);
		} catch (JSONException e) {
			Log.w(MODULE, "parentId indisponible.");
			return "";
		}
	}
	
	public JSONArray resources()
	{
		try {
			return jsonObject.getJSONArray(Consts.UPNP_RESOURCES);
		} catch (JSONException e) {
			Log.w(MODULE, "resources indisponible.");
			// This returns null rather than an empty array, which is why duration and mediaUrl
			// also catch NullPointerException.
			return null;
		}
		
	}
	
	public int duration()
	{
		try {
			// Only the first resource entry is read. A missing array, an empty array or a missing
			// key all reach the catch and give 0.
			return resources().getJSONObject(0).getInt(Consts.UPNP_DURATION);
		} catch (JSONException | NullPointerException e) {
			Log.w(MODULE, "duration indisponible.");
			return 0;
		}
	}
	
	public String mediaUrl()
	{
		try {
			// Follows the same first-resource rule as duration; any failure gives an empty URL.
			return resources().getJSONObject(0).getString(Consts.UPNP_FILE_MEDIA_URI);
		} catch (JSONException | NullPointerException e) {
			Log.w(MODULE, "mediaUrl indisponible.");
			return "";
		}
	}
	
	public String serverId()
	{
		try {
			return jsonObject.getString(Consts.UPNP_SERVER_ID);
		} catch (JSONException e) {
			Log.w(MODULE, "serverId indisponible.");
			return "";
		}
	}
	
	public MediaType type()
	{
		// The prefix checks run in this order and the first match wins; a class that matches none
		// of them returns Other.
		if(fileClass.startsWith(Consts.MEDIA_CLASS_FOLDER))
			return MediaType.Folder;
		if(fileClass.startsWith(Consts.MEDIA_CLASS_AUDIO))
			return MediaType.Audio;
		if(fileClass.startsWith(Consts.MEDIA_CLASS_VIDEO))
			return MediaType.Video;
		if(fileClass.startsWith(Consts.MEDIA_CLASS_PHOTO))
			return  MediaType.Photo;
		else
			return MediaType.Other;
	}
	
	@Override
	public boolean hasActionBtn()
	{
		// Audio items always get the action button, folders get it only when their class equals
		// the album class exactly, and all other types get none.
		boolean result = false;
		switch(type())
		{
		case Audio:
			result  = true;
			break;
		case Folder:
			result = isAlbum();
			break;
		default:
			break;
		}
		
		return result;
	}
	
	public int getLoadingState()
	{
		return loadingState;
	}
	public void setLoadingState(int state)
	{
		loadingState = state;
	}

	@Override
	public ArrayList<String> getMetadata() {
		// Folders get an empty list. Other items get album then artist, with empty ones skipped
		// and blanks padded to two entries, so album "" and artist "B" gives ["B", ""]. Audio and
		// video then add a third entry: the formatted duration, or a blank when the duration is 0
		// or less.
		ArrayList<String> result = new ArrayList<String>();
		if(type() != MediaType.Folder) {
			String stringArtist = artist();
			String stringAlbum = album();
			if(!"".equals(stringAlbum))
				result.add(stringAlbum);
			if(!"".equals(stringArtist))
				result.add(stringArtist);
			while(result.size()<2){
				result.add("");
			}
			if((type() == MediaType.Audio) || (type() == MediaType.Video)) {
				int dur = duration();
				if (dur > 0) {
					result.add(Utils.getFormattedTime(dur));
				} else {
					result.add("");
				}
			}
		}
		return result;
	}

	public Boolean isAlbum()
	{
		// Uses exact equality, unlike the prefix test in type(), so a class that only starts with
		// the album class is not counted as an album here.
		return (fileClass.equals(Consts.MEDIA_CLASS_ALBUM));
	}
	
	@Override
	public String getShortName() {
		return title();
	}

	@Override
	public String getFullName() {
		// Inside an album folder (Model.currentFolder), the title gets a track prefix: track 3
		// gives 3 + TRACK_NUMBER_SUFFIX + title, and a missing or zero track gives
		// TRACK_NUMBER_UNDEFINED + title. Outside an album the plain title is returned.
		String res = title();
		MediaFile currentFolder = Model.getInstance().currentFolder;
		if(currentFolder != null && currentFolder.isAlbum()) {
			int track = trackNumber();
			if(track != 0) {
				res = track + Consts.TRACK_NUMBER_SUFFIX + res;
			} else {
				res = Consts.TRACK_NUMBER_UNDEFINED + res;
			}
		}
		return res;
	}
	
	@Override
	public String toString() {
		return jsonObject.toString();
	}
}
