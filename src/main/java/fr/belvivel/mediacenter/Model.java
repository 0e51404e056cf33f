/*
 * Holds app-wide browsing and playback state in a single lazily created instance: servers and
 * renderers, the browsed folder and its contents, per-category history and saved scroll positions.
 * The current playlist and its index depend on both the current category and the current renderer,
 * and setting either one re-reads the playlist from the renderer. For a remote renderer, indices
 * come from a local per-category map, and the playlist is a local copy that the fake* methods
 * edit, which marks the view out of sync until the next refresh. For a local renderer, both the
 * playlist and the index are read directly from the renderer. hasSamePlaylistThan reports false
 * while the view is out of sync.
 */
package fr.belvivel.mediacenter;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Stack;

public class Model {
	
	private static Model instance = null;
	public UPnPRenderer localRenderer;
	private UPnPRenderer currentRenderer;
	public ArrayList<UPnPRenderer> renderers;
	public ArrayList<UPnPDevice> servers;
	public UPnPDevice currentServer;
	public MediaFile currentFolder;
	/**
	 * The total number of items reported for the folder; it is compared with the size of
	 * currentFolderContent to decide whether more items can be fetched.
	 */
	public int currentFolderTotalElements;
	private ArrayList<MediaFile> currentPlaylist;
	private MediaType currentCategory;
	/**
	 * Saved list positions keyed by string, each holding the first visible index and its top
	 * offset.
	 */
	public HashMap<String, ScrollPosition> foldersScrolls;
	public String folderScrollsCurrent;
	public boolean minimizedPlayControls;
	public boolean swipeModePlaylist;
	public String deviceName;
	public int startIndex = 0;
	/**
	 * The per-category index used for remote renderers; getCurrentIndex returns -1 for a category
	 * without an entry.
	 */
	private EnumMap<MediaType, Integer> playlistIndexes;
	public boolean gridMode;
	public boolean uiBlocked = false;
	/**
	 * Set to true after a fake* edit changes the local playlist and cleared by
	 * refreshCurrentPlaylist; while it is true, hasSamePlaylistThan returns false.
	 */
	private boolean desyncPlaylistView;
	
	public ArrayList<MediaFile> currentFolderContent;
	
	public Stack<MediaFile> audioHistory;
	public Stack<MediaFile> photoHistory;
	public Stack<MediaFile> videoHistory;
	
	public static String MODULE = "MDC:Model";
	public Context context;
	
	static public class ScrollPosition {
		public int index;
		public int top;
		public ScrollPosition(int index, int top) {
			this.index = index;
			this.top = top;
		}
	}
	
	/**
	 * Private Constructor
	 */
	private Model() {
		// Play controls start minimized, and every collection starts empty so callers can use them
		// before any browsing happens.
		minimizedPlayControls = true;
		deviceName = AndroidDevices.getDeviceName();
		foldersScrolls = new HashMap<String, ScrollPosition>();
		playlistIndexes = new EnumMap<MediaType, Integer>(MediaType.class);
		currentFolderContent = new ArrayList<MediaFile>();
		audioHistory = new Stack<MediaFile>();
		photoHistory = new Stack<MediaFile>();
		videoHistory = new Stack<MediaFile>();
	}
	
	/**
	* Static to get the single instance of this class
	*/
	public static Model getInstance() {
		if (instance == null) {
			instance = new Model();
		}
		return instance;
	}
	
	public boolean isThereMoreFilesAvailable() {
		// For example, 50 of 120 reported items loaded gives true, and 120 of 120 gives false.
		if (currentFolderContent.size() < currentFolderTotalElements)  {
			return true;
		}
		return false;
	}
	
	public void setCategory(MediaType cat) {
		// Folder and Other are ignored, so the previous category and playlist stay in place.
		if ((cat == MediaType.Audio) || (cat == MediaType.Photo) || (cat == MediaType.Video)) {
			currentCategory = cat;
			refreshCurrentPlaylist();
		}
	}
	
	public MediaType getCurrentCategory() {
		return currentCategory;
	}
	
	public UPnPRenderer getCurrentRenderer() {
		return currentRenderer;
	}
	
	public void setCurrentRenderer(UPnPRenderer value) {
		currentRenderer = value;
		// The refresh runs first so the playlist and index for the current category are loaded.
		// The index is then set again from the renderer, and the playing index is copied unless
		// the renderer is playing Other.
		refreshCurrentPlaylist();
		if(currentRenderer != null)
		{
			if(currentCategory != null) {
				setCurrentIndex(currentRenderer.getPlaylistIndex(currentCategory));
			}
			if (value.getPlayingCategory() != MediaType.Other) {
					setPlayingIndex(currentRenderer.getPlaylistIndex(value.getPlayingCategory()));
			}
		}
	}

	private void refreshCurrentPlaylist() {
		// With no renderer, the previous local playlist stays, but the desync flag is still
		// cleared.
		if (currentRenderer != null)	{
			currentPlaylist = currentRenderer.getPlaylist(currentCategory);
			setCurrentIndex(currentRenderer.getPlaylistIndex(currentCategory));
		}
		//Resyncing the playlist
		desyncPlaylistView = false;
	}
	
	public ArrayList<MediaFile> getCurrentPlaylist() {
		if ((currentRenderer == null) || (currentRenderer.isRemote())) {
			return currentPlaylist;
		}
		return currentRenderer.getPlaylist(currentCategory);
	}

	public MediaFile getPlayingMedia() {
		MediaFile result = null;

		if (currentRenderer != null) {
			MediaType category = currentRenderer.getPlayingCategory();
			// Uses the renderer's playing category, not the browsing category, so the playing item
			// can come from another tab; an empty list or an out-of-range index gives null.
			ArrayList<MediaFile> currentPlaylist = currentRenderer.getPlaylist(category);
			if ((currentPlaylist != null) && (!currentPlaylist.isEmpty())) {
				int currentIndex = currentRenderer.getPlaylistIndex(category);
				if ((currentIndex >= 0) && (currentIndex < currentPlaylist.size())) {
					result = currentPlaylist.get(currentIndex);
				}
			}
		}
		
		return result;
	}

	/**
	 * Appends only to the local copy and returns the new item's index, for example 4 for a list
	 * that held 4 items.
	 */
	public int fakeAddToCurrentPlaylist(MediaFile file) {
		// We only update model's playlist
		currentPlaylist.add(file);
		
		// desync view
		desyncPlaylistView = true;

		return currentPlaylist.size() - 1; // positioned at the end
	}
	
	public void fakeRemoveFromCurrentPlaylist(int index) {
		// Update current index if needed
		int currentIndex = getCurrentIndex();
		// Removing an item before the current one shifts the index down: with current 5, removing
		// 2 gives 4. Removing the current item or a later one leaves the index unchanged.
		if (index < currentIndex) {
			playlistIndexes.put(currentCategory, currentIndex-1);
		}
		currentPlaylist.remove(index);
		
		// desync view
		desyncPlaylistView = true;
	}
	
	public void fakeClearCurrentPlaylist() {
		// Reset current index
		playlistIndexes.put(currentCategory, 0);
		currentPlaylist.clear();
		
		// desync view
		desyncPlaylistView = true;
	}
	
	public void fakeMoveInCurrentPlaylist(int oldPosition, int newPosition) {
		// Update current index if needed
		int currentIndex = getCurrentIndex();
		// Moving the current item makes the target position its new index. Moving an earlier item
		// to or past it shifts the index down, and moving a later item to or before it shifts it
		// up: with current 3, a move from 1 to 5 gives 2 and a move from 6 to 0 gives 4.
		if ((oldPosition == currentIndex)) {
			playlistIndexes.put(currentCategory, newPosition);
		} else if ((oldPosition < currentIndex) && (currentIndex <= newPosition)) {
			playlistIndexes.put(currentCategory, currentIndex-1);
		} else if ((newPosition <= currentIndex) && (currentIndex < oldPosition)) {
			playlistIndexes.put(currentCategory, currentIndex+1);
		}
		
		// desync view
		desyncPlaylistView = true;
	}

	public int getCurrentIndex() {
		// Needs a current renderer: a remote one reads the locally tracked index, and a local one
		// is asked directly.
		if (currentRenderer.isRemote()) {
			return playlistIndexes.containsKey(currentCategory) ? playlistIndexes.get(currentCategory) : -1;
		} else {
			return currentRenderer.getPlaylistIndex(currentCategory);
		}
	}
	
	public void setCurrentIndex(int value) {
		playlistIndexes.put(currentCategory, value);
	}

	public int getPlayingIndex() {
		if (currentRenderer.isRemote()) {
			return playlistIndexes.containsKey(currentRenderer.getPlayingCategory()) ? playlistIndexes.get(currentRenderer.getPlayingCategory()) : -1;
		} else {
			return currentRenderer.getPlaylistIndex(currentRenderer.getPlayingCategory());
		}
	}	
	
	public void setPlayingIndex(int value) {
		// Keyed by the renderer's playing category, which can differ from the current browsing
		// category.
		playlistIndexes.put(currentRenderer.getPlayingCategory(), value);
	}

	/*
	 * boolean hasSamePlaylistThan(UPnPRenderer renderer)
	 *
	 * We compare the current playlist with the one of the renderer passed as a parameter using their hashes
	 */
	public boolean hasSamePlaylistThan(UPnPRenderer renderer) {
		if(desyncPlaylistView || currentRenderer == null)
			return false;
		// Compares the playlist hashes of the current category only.
		return currentRenderer.getPlaylistHash(currentCategory).equals(renderer.getPlaylistHash(currentCategory));
	}
	
	public Stack<MediaFile> getCurrentHistory() {
		// Returns the history stack for the current browsing category; Folder or Other logs a
		// warning and returns null.
		switch(getCurrentCategory()) {
		case Audio:
			return audioHistory;
		case Photo:
			return photoHistory;
		case Video:
			return videoHistory;
		default:
			Log.w(MODULE, "No category selected!");
		}
		return null;
	}
	
	public void clearHistory() {
		audioHistory.clear();
		photoHistory.clear();
		videoHistory.clear();
	}
}
