/*
 * Builds thumbnail files for media. The video and picture variants write nothing. The music
 * variant reads the cover art embedded in the audio file, scales it to the requested size and
 * saves it as a JPEG at ThumbFilename. Every failure is swallowed, so a caller sees only whether
 * the thumbnail file exists.
 */
package fr.belvivel.mediacenter.dms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DmsThumbMaker {
	private static String MODULE							= "MDC:DmsThumbMaker";

	public static void videoToThumb(int ThumbWidth, int ThumbHeight, String VideoFilename, String ThumbFilename){
		// An offset of -1 is passed when the caller gives none.
		videoToThumb(ThumbWidth, ThumbHeight, VideoFilename, ThumbFilename, -1);
	}
	
	public static void videoToThumb(int ThumbWidth, int ThumbHeight, String VideoFilename, String ThumbFilename, double dOffset){
		// No thumbnail is generated for videos
	}
	
	public static void pictureToThumb(int ThumbWidth, int ThumbHeight, String pPictureFilename, String ThumbFilename){
		// No thumbnail is generated for pictures
	}
	
	public static void musicToThumb(int ThumbWidth, int ThumbHeight, String pMusicFilename, String ThumbFilename){
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(pMusicFilename);
        	byte [] rawArt;
    		Bitmap art = null;
        	// getEmbeddedPicture yields null when the file carries no cover art, and the check
        	// below then skips writing.
        	rawArt = mmr.getEmbeddedPicture();

        	// if rawArt is null then no cover art is embedded in the file
        	if(null != rawArt) {
            	try {
	            	art = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
	            	// Scales to exactly ThumbWidth by ThumbHeight, so the aspect ratio is not
	            	// kept; the false flag turns off bilinear filtering.
	            	Bitmap artThumb = Bitmap.createScaledBitmap(art, ThumbWidth, ThumbHeight, false);
	            	
	        		// Write Thumb file
	                File file = new File(ThumbFilename);
	    			OutputStream fOut=null;
	                try {
	                	fOut=new FileOutputStream(file);
	                	// JPEG quality 80 on the 0–100 scale.
	                	artThumb.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
	 					fOut.flush();
	 					fOut.close();
	                } catch(IOException e) {
	                	try { fOut.close(); } catch(Exception e2) {}
	                }
        		} catch(NullPointerException e) {

        		}
        	}
		} catch(Exception e)
		{
		} finally {
			// Release runs in finally, so the retriever's native resources are freed on every
			// path, including when setDataSource throws.
			try { mmr.release(); } catch(Exception e) {}
		}
	}
}
