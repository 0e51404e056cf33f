/*
 * Turns playback, volume and playlist commands for a renderer into string argument maps and passes
 * each to the RequestManager singleton, which sends it in the background. Commands that carry
 * media files put a JSON array of file.asJson() in the request body, which makes RequestManager
 * use POST; the others send no body and go out as GET. The server id comes from the shared Model's
 * currentServer, and playlist edits without a renderer argument use the model's current renderer.
 * Most commands pass a null callback, so their replies and errors are dropped. openAlbumFiles
 * alone attaches a callback, which opens a playlist entry after a successful add.
 */
package fr.belvivel.mediacenter;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends playback and playlist commands to renderers.
 */

public class RemotePlayerManager {

	
	private static String MODULE = "MDC:RemotePlayerManager";
	
    /**
     * Created by the first getInstance call and returned by every later one; the private
     * constructor prevents any other instance.
     */
    private static RemotePlayerManager instance;
    private PlayerManagerCallbackInterface callback;

    /**
     * get singleton object
     * @return singleton object
     */
    public static RemotePlayerManager getInstance() {
        if (instance == null) {
            instance = new RemotePlayerManager();
        }

        return instance;
    }

    /**
     * Read once when the singleton is built. currentServer and the current renderer are looked up
     * on it at each call, so they must be set before a command that uses them; otherwise getId
     * throws NullPointerException.
     */
    private Model model = Model.getInstance();
    
    private RemotePlayerManager()
    {
    }
    
    public void setCallback(PlayerManagerCallbackInterface callback)
    {
    	this.callback = callback;
    }
    
    /**
     * Sends one file with the clear-playlist flag false. The null callback means RequestManager
     * discards both the reply and any error.
     */
    public void openFile(MediaFile file, UPnPRenderer renderer)
    {
    	JSONArray requestFiles = new JSONArray();
	    requestFiles.put(file.asJson());
    	
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_SERVER_ID, model.currentServer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_MEDIA_OBJECT_ID, file.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_CLEAR_PLAYLIST, String.valueOf(false));

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_OPEN_FILE, arguments, requestFiles.toString(), null);
    }
    
    /**
     * Adds every file to the renderer's playlist in one POST. It then opens the entry at index
     * only when wannaPlay is set, the list is non-empty and the reply's result equals the success
     * value. Unlike openFile, it sends no media object id.
     */
    public void openAlbumFiles(final List<MediaFile> files, final int index, UPnPRenderer renderer, final boolean wannaPlay)
    {
	    // The size is taken now because the callback runs later, when the reply arrives, and reads
	    // only this copy.
	    final int filesSize = files.size();
    	JSONArray requestFiles = new JSONArray();

		Iterator<MediaFile> iterator = files.iterator();

		while (iterator.hasNext()) {
			requestFiles.put(iterator.next().asJson());
		}
    	
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_SERVER_ID, model.currentServer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());

		arguments.put(Consts.REQUEST_ARGUMENT_CLEAR_PLAYLIST, String.valueOf(false));
    	
    	RequestManagerCallbackInterface requestCallback = new RequestManagerCallbackInterface() {
			
			@Override
			public void requestResponse(JSONObject jsonResponse) {
				try {
					// A reply without the result key makes getString throw JSONException. That
					// exception is caught below and ignored, so nothing is opened.
					if (Consts.RESPONSE_SUCCESS.equals(jsonResponse.getString(Consts.RESPONSE_RESULT))) {
				
						if (wannaPlay) {
							if (filesSize > 0) {
								
								// The first file's type stands for the category of the whole list.
								// openOnPlaylist targets model.getCurrentRenderer() as read when
								// the reply arrives, not the renderer argument.
								openOnPlaylist(index, files.get(0).type());
							}
						}	

					}
				} catch (JSONException e) {
					
				} catch (ConcurrentModificationException e) {
									
				} catch (java.lang.OutOfMemoryError e){
			
 				} catch (java.lang.UnsatisfiedLinkError e){
								
				}
			}
				
			// A failed add is ignored, so playback is never started.
			@Override
			public void requestError(Exception exception) {
			}
		};

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_ADD, arguments, requestFiles.toString(), requestCallback);
    }


    /**
     * Handles only remote renderers; for any other renderer the call does nothing. The request
     * matches openFile except that the clear-playlist flag is true.
     */
    public void playOnlyFile(MediaFile file, UPnPRenderer renderer)
    {
      
	        if (renderer.isRemote()) {
	        	
	                JSONArray requestFiles = new JSONArray();
	                requestFiles.put(file.asJson());

	                HashMap<String, String> arguments = new HashMap<String, String>();
	                arguments.put(Consts.REQUEST_ARGUMENT_SERVER_ID, model.currentServer.getId());
	                arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
	                arguments.put(Consts.REQUEST_ARGUMENT_MEDIA_OBJECT_ID, file.getId());
					arguments.put(Consts.REQUEST_ARGUMENT_CLEAR_PLAYLIST, String.valueOf(true));

	                RequestManager.getInstance().sendRequest(Consts.REQUEST_OPEN_FILE, arguments, requestFiles.toString(), null);
	                
	        }
    }


    /**
     * Targets the model's current renderer instead of taking a renderer argument, and leaves the
     * playlist uncleared.
     */
    public void addToPlaylist(MediaFile file) {
    	JSONArray requestFiles = new JSONArray();
    	requestFiles.put(file.asJson());
    	
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_SERVER_ID, model.currentServer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, model.getCurrentRenderer().getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_CLEAR_PLAYLIST, String.valueOf(false));
    	
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_ADD, arguments, requestFiles.toString(), null);
    }
    
    /**
     * The category is sent as its enum ordinal, so reordering the MediaType constants changes what
     * is sent. The same holds for clearPlaylist, moveInPlaylist and openOnPlaylist. No server id
     * and no body are sent, so this goes out as GET.
     */
    public void removeFromPlaylist(int index, MediaType category) {

    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, model.getCurrentRenderer().getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_INDEX, String.valueOf(index));
    	arguments.put(Consts.REQUEST_ARGUMENT_TYPE, String.valueOf(category.ordinal()));
    	
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_REMOVE, arguments, null);
    }
    
    public void clearPlaylist(MediaType category) {

    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, model.getCurrentRenderer().getId());
		arguments.put(Consts.REQUEST_ARGUMENT_TYPE, String.valueOf(category.ordinal()));
    	
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_CLEAR, arguments, null);
    }
    
    public void moveInPlaylist(int index, int destination, MediaType category) {

    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, model.getCurrentRenderer().getId());
		arguments.put(Consts.REQUEST_ARGUMENT_TYPE, String.valueOf(category.ordinal()));
    	// index goes into the at-index argument and destination into the with-index argument.
    	arguments.put(Consts.REQUEST_ARGUMENT_AT_INDEX, String.valueOf(index));
    	arguments.put(Consts.REQUEST_ARGUMENT_WITH_INDEX, String.valueOf(destination));
		
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_MOVE, arguments, null);
    }

    public void openOnPlaylist(int index, MediaType category) {

    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, model.getCurrentRenderer().getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_INDEX, String.valueOf(index));
    	arguments.put(Consts.REQUEST_ARGUMENT_TYPE, String.valueOf(category.ordinal()));
    	


    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_OPEN, arguments, null);
    }
    
    /**
     * The commands from here through stop send only the renderer id, with no body and no callback,
     * so each is a GET whose outcome is never reported.
     */
    public void previous(UPnPRenderer renderer) {
    	
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_PREVIOUS, arguments, null);
    }
    
    public void next(UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAYLIST_NEXT, arguments, null);
    }
    
    public void play(UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PLAY, arguments, null);
    }
    
    public void pause(UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_PAUSE, arguments, null);
    }
    
    public void stop(UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_STOP, arguments, null);
    }
    
    /**
     * The value is sent as its decimal string, so 90 becomes "90"; no range check is made here.
     */
    public void setPosition(int value, UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_VALUE, String.valueOf(value));
    	
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_POSITION_SET, arguments, null);
    }
    
    public void setVolume(int value, UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_VALUE, String.valueOf(value));
    	
    	RequestManager.getInstance().sendRequest(Consts.REQUEST_VOLUME_SET, arguments, null);
    	
    	// A positive volume also sends an unmute request; zero or a negative value leaves the mute
    	// state unchanged. The two requests are separate tasks, and no callback links them.
    	if (value > 0) {
    		setMute(false, renderer);
    	}
    }
    
    /**
     * The flag is sent through String.valueOf, as "true" or "false", unlike repeat and shuffle,
     * which send "1" or "0".
     */
    public void setMute(boolean value, UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_VALUE, String.valueOf(value));


    	RequestManager.getInstance().sendRequest(Consts.REQUEST_MUTE_SET, arguments, null);
    	
    } 	
    
    public void setRepeat(boolean value, UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	// true becomes "1" and false becomes "0".
    	arguments.put(Consts.REQUEST_ARGUMENT_VALUE, value ? "1" : "0");

       	RequestManager.getInstance().sendRequest(Consts.REQUEST_REPEAT_SET, arguments, null);
    }
    
    public void setShuffle(boolean value, UPnPRenderer renderer)
    {
    	HashMap<String,String> arguments = new HashMap<String, String>();
    	arguments.put(Consts.REQUEST_ARGUMENT_RENDERER_ID, renderer.getId());
    	arguments.put(Consts.REQUEST_ARGUMENT_VALUE, value ? "1" : "0");

    	RequestManager.getInstance().sendRequest(Consts.REQUEST_SHUFFLE_SET, arguments, null);
    }
}
