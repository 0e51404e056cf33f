/*
 * Receives browse results: folderLoaded after navigating to a folder, folderRefreshed for extra
 * pages of the current listing.
 */
package fr.belvivel.mediacenter;

import java.util.ArrayList;

public interface BrowseManagerCallbackInterface {

	public void folderLoaded(boolean isRootFolder, int folderAction,
			MediaFile folder, ArrayList<MediaFile> mediaList,
			int nbFilesTotal);

	public void folderRefreshed(ArrayList<MediaFile> mediaList,
			int nbFilesTotal, boolean isError);

}
