/*
 * Loads folder listings from the current media server page by page and hands them to a
 * BrowseManagerCallbackInterface, through one shared instance from getInstance. Each public entry
 * point wraps the caller's callback in a private LoadFolderCallbackInterface. loadFolderContent
 * then chooses between the page cache and a fresh request, and loadFolderContentWithoutCache sends
 * the browse request through RequestManager and parses the JSON reply. Pages are cached under
 * server id, container id and start index, and a background ConfineCache trims the cache by file
 * count. Starting any load cancels the request still held in refreshTask.
 */
package fr.belvivel.mediacenter;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseManager {
	
	private static BrowseManager instance;

	/**
	 * Values for the folderAction argument of folderLoaded: reload in place, step into a child, or
	 * return to the parent.
	 */
	public static int SAME_FOLDER = 0;
	public static int TO_CHILD_FOLDER = 1;
	public static int TO_PARENT_FOLDER = 2;

	private static String MODULE = "MDC:BrowseManager";

	/**
	 * Request of the latest load, cancelled when a new load starts and set to null when its
	 * response or error arrives.
	 */
	private RequestManager.AsyncHTTPRequest refreshTask;
	private int start = 0;
	private boolean enableCache = true;

	/**
	 * Counts MediaFile objects across all cached pages, not keys; ConfineCache brings it back to
	 * 5000 or below.
	 */
	public int totalCacheSize = 0;

	private Model model;

	/**
	 * Insertion-ordered, so ConfineCache evicts the page added first; replacing an existing key
	 * keeps its position.
	 */
	public LinkedHashMap<String, ArrayList<MediaFile>> browseCache;
	/**
	 * Server-reported folder total per cache key, used to decide whether a cached page can be
	 * topped up.
	 */
	public LinkedHashMap<String, Integer> browseCacheSizes;

	/**
	 * Title words that mark a root-level folder as belonging to a category; only Audio, Video and
	 * Photo have a list.
	 */
	private EnumMap<MediaType, ArrayList<String>> mediaWords;

	private BrowseManager() {
		browseCache = new LinkedHashMap<String, ArrayList<MediaFile>>();
		browseCacheSizes = new LinkedHashMap<String, Integer>();
		model = Model.getInstance();

		ArrayList<String> audioWords = new ArrayList<String>(
				Arrays.asList(Consts.AUDIO_WORDS));
		ArrayList<String> videoWords = new ArrayList<String>(
				Arrays.asList(Consts.VIDEO_WORDS));
		ArrayList<String> photoWords = new ArrayList<String>(
				Arrays.asList(Consts.PHOTO_WORDS));

		mediaWords = new EnumMap<MediaType, ArrayList<String>>(MediaType.class);
		mediaWords.put(MediaType.Audio, audioWords);
		mediaWords.put(MediaType.Video, videoWords);
		mediaWords.put(MediaType.Photo, photoWords);
	}

	public static BrowseManager getInstance() {
		if (instance == null) {
			instance = new BrowseManager();
		}

		return instance;
	}

	
	// OPEN FOLDERS
	
	public void openFolder(MediaFile folder, boolean addToHistory,
			final BrowseManagerCallbackInterface callback) {
		// With no folder, the server root is searched for the category folder, which is opened as
		// root and added to history.
		MediaFile folderToLoad = folder;
		if (folderToLoad == null) {
			LoadFolderCallbackInterface openFolderCallbackAction = new LoadFolderCallbackInterface() {
				@Override
				public void folderContentLoaded(
						ArrayList<MediaFile> content, int totalItems) {
					if (!content.isEmpty() && content.get(0) != null) {
						openFolderNoMediaCheck(content.get(0), true,
								true, callback);
					} else {
						// No matching folder gives the caller an empty root listing with
						// SAME_FOLDER.
						callback.folderLoaded(true,
								SAME_FOLDER, null,
								new ArrayList<MediaFile>(), 0);
					}
				}

				@Override
				public void folderContentLoadingError(
						ArrayList<MediaFile> content,
						int totalItems, Exception e) {
					// A failed search is reported the same way, as an empty root listing rather
					// than an error.
					callback.folderLoaded(true, SAME_FOLDER, null, new ArrayList<MediaFile>(), totalItems);
				}
			};
			findFolderMatchingCategory(Consts.REQUEST_ROOT_FOLDER_ID, openFolderCallbackAction);

		} else if (isFolderMatchingCategory(folderToLoad, true)) {
			// A folder matching the category, exactly or by substring, is opened as a root folder.
			openFolderNoMediaCheck(folderToLoad, true, addToHistory, callback);
		} else {
			openFolderNoMediaCheck(folderToLoad, false, addToHistory, callback);
		}
	}

	public void openFolderNoMediaCheck(final MediaFile folder,
			final boolean isRootFolder, final boolean addToHistory,
			final BrowseManagerCallbackInterface callback) {
		String containerId;
		boolean isAlbum;
		// A null folder means the server root, which is never treated as an album.
		if (folder == null) {
			containerId = Consts.REQUEST_ROOT_FOLDER_ID;
			isAlbum = false;
		} else {
			containerId = folder.getId();
			isAlbum = folder.isAlbum();
		}

		LoadFolderCallbackInterface openFolderCallbackAction = new LoadFolderCallbackInterface() {
			@Override
			public void folderContentLoaded(ArrayList<MediaFile> content,
					int totalItems) {
				int folderAction;
				if (addToHistory) {
					folderAction = TO_CHILD_FOLDER;
				} else {
					folderAction = SAME_FOLDER;
				}
				callback.folderLoaded(isRootFolder, folderAction, folder, content, totalItems);
			}

			@Override
			public void folderContentLoadingError(
					ArrayList<MediaFile> content,
					int totalItems, Exception e) {
				// A failed load is delivered as a normal folderLoaded with whatever content
				// arrived, so navigation still happens.
				folderContentLoaded(content, totalItems);
			}
		};

		// Only the first page is requested; the five-argument overload never reads the cache.
		loadFolderContent(containerId, 0, Consts.BROWSE_FIRST_PAGINATION_SIZE, isAlbum, openFolderCallbackAction);
	}

	
	// BACK TO PARENT FOLDER

	public void goBackInHistory(Stack<MediaFile> history,
			final BrowseManagerCallbackInterface callback) {
		// The top of history is the folder now shown; nothing happens when history is empty or
		// that folder is the category root.
		if (history != null && !history.isEmpty()
				&& !isFolderMatchingCategory(history.peek(), true)) {

			MediaFile parentFolder = null;
			boolean isRootFolder = true;
			boolean isAlbum = false;
			String folderId = Consts.REQUEST_ROOT_FOLDER_ID;
			// The parent is the entry below the top: history [A, B] reloads A, while history [A]
			// reloads the server root.
			if (history.size() > 1) {
				parentFolder = history.elementAt(history.size() - 2);
				isRootFolder = isFolderMatchingCategory(
						parentFolder, true);
				isAlbum = parentFolder.isAlbum();
				folderId = parentFolder.getId();
			}
			final MediaFile backFolder = parentFolder;
			final boolean backIsRoot = isRootFolder;

			LoadFolderCallbackInterface backAction = new LoadFolderCallbackInterface() {
				@Override
				public void folderContentLoaded(ArrayList<MediaFile> content,
						int totalItems) {
					callback.folderLoaded(backIsRoot, TO_PARENT_FOLDER, backFolder,
							content, totalItems);
				}

				@Override
				public void folderContentLoadingError(
						ArrayList<MediaFile> content,
						int totalItems, Exception e) {
					folderContentLoaded(content, totalItems);
				}
			};

			// Only back navigation reads the cache, so returning to a folder reuses the page
			// stored when it was opened.
			loadFolderContent(folderId, 0, Consts.BROWSE_PAGINATION_SIZE, isAlbum, backAction, true);
		}
	}

	
	// LOAD MORE

	public void loadMoreElements(MediaFile folder,
			int startIndex, int nbElements,
			final BrowseManagerCallbackInterface callback) {
		boolean isAlbum = false;
		String folderId;
		if (folder == null) {
			folderId = Consts.REQUEST_ROOT_FOLDER_ID;
		} else {
			folderId = folder.getId();
			isAlbum = folder.isAlbum();
		}

		LoadFolderCallbackInterface openFolderCallbackAction = new LoadFolderCallbackInterface() {
			@Override
			public void folderContentLoaded(ArrayList<MediaFile> content,
					int totalItems) {
				callback.folderRefreshed(content, totalItems, false);
			}

			@Override
			public void folderContentLoadingError(
					ArrayList<MediaFile> content,
					int totalItems, Exception e) {
				// isError is true only on this path; the partial content is still passed on.
				callback.folderRefreshed(content, totalItems, true);
			}
		};

		loadFolderContent(folderId, startIndex, nbElements, isAlbum, openFolderCallbackAction);
	}

	
	// HELPERS

	private MediaFile findFolderMatchingCategory(String containerId, 
			final LoadFolderCallbackInterface callbackAction) {

		// The result arrives only through callbackAction, as one folder with total 1 or an empty
		// list with total 0; the method itself returns null.
		LoadFolderCallbackInterface findFolderAction = new LoadFolderCallbackInterface() {
			@Override
			public void folderContentLoaded(ArrayList<MediaFile> content,
					int totalItems) {
				ArrayList<MediaFile> result = new ArrayList<MediaFile>();
				Iterator<MediaFile> it = content.iterator();
				// First pass takes a root-level folder whose title is a category word, or contains
				// one unless it contains LIVRE.
				while (it.hasNext()) {
					MediaFile file = it.next();
					if (file.type() == MediaType.Folder
							&& isFolderMatchingCategory(file, true)) {
						result.add(file);
						callbackAction.folderContentLoaded(result, 1);
						return;
					}
				}
				// Second pass also accepts titles containing LIVRE, so those are chosen only when
				// nothing else matched.
				it = content.iterator();
				while (it.hasNext()) {
					MediaFile file = it.next();
					if (file.type() == MediaType.Folder
							&& isFolderMatchingPartialCategory(file)) {
						result.add(file);
						callbackAction.folderContentLoaded(result, 1);
						return;
					}
				}
				callbackAction.folderContentLoaded(result, 0);
			}

			@Override
			public void folderContentLoadingError(
					ArrayList<MediaFile> content,
					int totalItems, Exception e) {
				// Errors reach the caller with a null list and total -1.
				callbackAction.folderContentLoadingError(null, -1, e);
			}
		};

		loadFolderContent(containerId, 0, Consts.FIND_MEDIA_FOLDER_REQUEST_SIZE, false, findFolderAction);

		return null;
	}

	private boolean isFolderMatchingCategory(MediaFile folder, boolean checkAll) {
		// Exact match needs the server root as parent and the lower-cased title equal to a list
		// word; list words are not lower-cased here.
		if (Consts.REQUEST_ROOT_FOLDER_ID.equals(folder.parentId()) 
				&& mediaWords.get(model.getCurrentCategory()).contains(folder.title().toLowerCase(Locale.FRENCH))) {
			return true;
		} else {
			if (folder.title().toLowerCase(Locale.FRENCH).contains(Consts.LIVRE)) {
				// folders whose title contains "livre" never match
				return false;
			} else {
				// checkAll falls back to substring matching; every call in this class passes true.
				if (checkAll) {
					return isFolderMatchingPartialCategory(folder);
				} else {
					return false;
				}
			}
		}
	}

	private boolean isFolderMatchingPartialCategory(MediaFile folder) {
		// Both sides are lower-cased with the French locale, so a word "musique" matches a root
		// folder titled "Ma Musique".
		if (Consts.REQUEST_ROOT_FOLDER_ID.equals(folder.parentId())) {
			Iterator<String> it = mediaWords.get(model.getCurrentCategory()).iterator();
			String title = folder.title().toLowerCase(Locale.FRENCH);
			while (it.hasNext()) {
				String word = it.next();
				if (title.contains(word.toLowerCase(Locale.FRENCH))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	
	// LOAD FOLDER CONTENT
	
	private class ConfineCache extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Locks the manager, as the cache writes in loadFolderContent do, so eviction and
			// insertion do not interleave.
			synchronized (BrowseManager.this) {
				try {
					while (totalCacheSize > 5000) {
						String keyToRemove = browseCache.keySet().iterator().next();
						totalCacheSize -= browseCache.get(keyToRemove).size();
						browseCache.remove(keyToRemove);
						browseCacheSizes.remove(keyToRemove);
					}
				} catch (OutOfMemoryError e) {
					// Running out of memory while trimming drops the whole cache.
					clearCache();
				}

				return null;
			}
		}
	}

	/**
	 * nbFilesTotal is the server's total for the folder; some error paths pass 0 or -1 instead.
	 */
	private interface LoadFolderCallbackInterface {
		public void folderContentLoaded(ArrayList<MediaFile> mediaList,
				int nbFilesTotal);

		public void folderContentLoadingError(ArrayList<MediaFile> mediaList,
				int nbFilesTotal, Exception e);
	}

	private void loadFolderContent(String containerId, int startIndex,
			int requestCount, boolean isAlbum,
			LoadFolderCallbackInterface callbackAction)
	{
		// Results may still be written to the cache here, but it is never read.
		loadFolderContent(containerId, startIndex, requestCount, isAlbum, callbackAction, false);
	}

	private void loadFolderContent(String containerId, int startIndex,
			int requestCount, boolean isAlbum,
			final LoadFolderCallbackInterface callbackAction, boolean enableCache)
	{
		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
		}

		// Without a server the caller gets an error with an empty list, total 0 and no exception.
		if (this.model.currentServer == null) {
			callbackAction.folderContentLoadingError(new ArrayList<MediaFile>(),
					0, null);
			return;
		}

		final String cacheKey = model.currentServer.getId() + containerId + "_" + startIndex;
		// A hit needs the key in both maps and a stored total at least as large as the cached
		// count.
		if (enableCache && browseCache.containsKey(cacheKey) 
				&& browseCacheSizes.containsKey(cacheKey)
				&& browseCacheSizes.get(cacheKey) >= browseCache.get(cacheKey).size()) {
			final ArrayList<MediaFile> mediaFilesList = browseCache.get(cacheKey);
			int oldSize = mediaFilesList.size();
			int totalSize = browseCacheSizes.get(cacheKey);
			// Top up when more is wanted than cached and the server has more: 20 cached, 50
			// requested and 100 total fetches 30 items from index 20.
			if (requestCount>oldSize && totalSize>oldSize){
				LoadFolderCallbackInterface callbackWithoutCacheAction = new LoadFolderCallbackInterface() {
					@Override
					public void folderContentLoaded(ArrayList<MediaFile> content,
							int nbFilesTotal) {
						// Appends in place, so the list object handed out earlier for this key
						// grows too.
						mediaFilesList.addAll(content);
						synchronized (BrowseManager.this) {
							browseCache.put(cacheKey, mediaFilesList);
							browseCacheSizes.put(cacheKey, nbFilesTotal);
							totalCacheSize += content.size();
						}
						callbackAction.folderContentLoaded(mediaFilesList, nbFilesTotal);
						new ConfineCache().execute();
					}

					@Override
					public void folderContentLoadingError(
							ArrayList<MediaFile> content,
							int nbFilesTotal, Exception e) {
						// The cached part is still delivered, with the failed request's total,
						// which may be -1.
						callbackAction.folderContentLoadingError(mediaFilesList, nbFilesTotal, e);
					}
				};

				loadFolderContentWithoutCache(containerId, startIndex + oldSize, requestCount - oldSize,
						isAlbum, callbackWithoutCacheAction);
			} else {
				callbackAction.folderContentLoaded(mediaFilesList, totalSize);
			}
		} else {
			LoadFolderCallbackInterface callbackWithoutCacheAction = new LoadFolderCallbackInterface() {
				@Override
				public void folderContentLoaded(ArrayList<MediaFile> content,
						int nbFilesTotal) {
					// The caller is served before the page is cached.
					callbackAction.folderContentLoaded(content, nbFilesTotal);
					try {
						// Only listings whose first item is a folder are cached; a positive total
						// with an empty page throws, and the catch skips caching.
						if (nbFilesTotal > 0 && MediaType.Folder.equals(content.get(0).type())) {
							synchronized (BrowseManager.this) {
								if (browseCache.containsKey(cacheKey)) {
									// Subtracting the replaced page keeps each key counted once in
									// totalCacheSize.
									totalCacheSize -= browseCache.get(cacheKey).size();
								}
								totalCacheSize += content.size();

								browseCache.put(cacheKey, content);
								browseCacheSizes.put(cacheKey, nbFilesTotal);
							}
						}
						new ConfineCache().execute();
					} catch (IndexOutOfBoundsException e) {}
				}

				@Override
				public void folderContentLoadingError(
						ArrayList<MediaFile> content,
						int nbFilesTotal, Exception e) {
					callbackAction.folderContentLoadingError(content, nbFilesTotal, e);
				}
			};

			loadFolderContentWithoutCache(containerId, startIndex, requestCount,
					isAlbum, callbackWithoutCacheAction);
		}
	}

	public void clearCache() {
		browseCache.clear();
		browseCacheSizes.clear();
		totalCacheSize = 0;
	}

	private void loadFolderContentWithoutCache(String containerId, int startIndex,
			int requestCount, boolean isAlbum,
			final LoadFolderCallbackInterface callbackAction)
	{
		HashMap<String, String> arguments = new HashMap<String, String>();
		arguments.put(Consts.REQUEST_ARGUMENT_SERVER_ID, model.currentServer.getId());
		arguments.put(Consts.REQUEST_ARGUMENT_START_INDEX, String.valueOf(startIndex));
		arguments.put(Consts.REQUEST_ARGUMENT_REQUESTED_COUNT, String.valueOf(requestCount));
		arguments.put(Consts.REQUEST_ARGUMENT_CONTAINER_ID, containerId);
		// Albums are sorted by track number; other folders send an empty sort criterion.
		arguments.put(Consts.REQUEST_ARGUMENT_SORT_CRITERIA, (isAlbum ? Consts.REQUEST_VALUE_SORT_BY_TRACK_NUMBER : ""));

		final ArrayList<MediaFile> mediaFilesList = new ArrayList<MediaFile>();
		RequestManagerCallbackInterface requestCallback = new RequestManagerCallbackInterface()
		{
			@Override
			public void requestResponse(JSONObject jsonResponse)
			{
				refreshTask = null;
				int nbFilesTotal = 0;
				try
				{
					// A non-success result is an error with total -1 and no exception.
					if (Consts.RESPONSE_SUCCESS.equals(jsonResponse.getString(Consts.RESPONSE_RESULT)))
					{
						// The total may exceed the number of files in this page.
						nbFilesTotal = jsonResponse.getInt(Consts.RESPONSE_TOTAL_MATCHES);

						JSONArray jsonFilesList = jsonResponse
								.getJSONArray(Consts.RESPONSE_TYPE_FILES);
						for (int i = 0; i < jsonFilesList.length(); i++)
						{
							MediaFile file = new MediaFile(
									jsonFilesList.getJSONObject(i));
							mediaFilesList.add(file);
						}

						callbackAction.folderContentLoaded(mediaFilesList,
								nbFilesTotal);
					} else
					{
						callbackAction.folderContentLoadingError(
								mediaFilesList, -1, null);
					}
				} catch (JSONException e) {
					Toast.makeText(model.context, "Failed loading files", Toast.LENGTH_SHORT).show();
					// The caller gets the files parsed so far and the total, 0 if it was not yet
					// read.
					callbackAction.folderContentLoadingError(mediaFilesList,
							nbFilesTotal, e);
				}
			}

			@Override
			public void requestError(Exception exception)
			{
				refreshTask = null;
				Toast.makeText(model.context, "Failed loading files", Toast.LENGTH_SHORT).show();
				callbackAction.folderContentLoadingError(mediaFilesList, -1,
						exception);
			}
		};

		refreshTask = RequestManager.getInstance().sendRequest(Consts.REQUEST_BROWSE, arguments,
				requestCallback);
	}
}
