/*
 * Sends HTTP requests built from a fixed base URL on a background AsyncTask and parses each reply
 * body as one JSON object. sendRequest flattens the argument map into a string, then starts an
 * AsyncHTTPRequest with the request name, that string and an optional body, and returns the task.
 * The task uses GET when the body is null and POST otherwise. A non-200 status, an IO error or
 * invalid JSON all end with a null result. On completion, the caller's callback, if one was given,
 * receives either the JSON object or the saved exception.
 */
package fr.belvivel.mediacenter;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
	public static String MODULE = "MDC:RequestManager";

	private static RequestManager instance;
    static public RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    private RequestManager() {

    }

    /**
     * Runs one request off the main thread. Its three execute parameters are, in order, the
     * request name, the prebuilt argument string and an optional body.
     */
    public class AsyncHTTPRequest extends AsyncTask<String, Void, JSONObject> {
    	/**
    	 * Set by doInBackground when a caught failure ends the request, and read by onPostExecute.
    	 * An OutOfMemoryError leaves it null, so requestError can receive null.
    	 */
    	Exception exception;
       RequestManagerCallbackInterface callback;
      
       public AsyncHTTPRequest(RequestManagerCallbackInterface callback)
       {
             this.callback = callback;
       }
      
       @Override
       protected JSONObject doInBackground(String... params)
       {
             HttpURLConnection conn = null;

       try {
    	   
    	   // A null body selects GET; any body, even an empty one, selects POST.
    	   boolean isGetRequest = (params[2] == null);
    	   URL url;

    	   // The URL is plain concatenation: base URL, request name, the base-arguments constant,
    	   // then the argument string exactly as sendRequest built it.
    	   url = new URL(Consts.REQUEST_BASE_URL + params[0] + Consts.REQUEST_BASE_ARGUMENTS + params[1]);

    	   conn = (HttpURLConnection) url.openConnection();
             
             conn.setReadTimeout(Consts.SOCKET_TIMEOUT); 
             conn.setConnectTimeout(Consts.CONNECTION_TIMEOUT); 
             conn.setDoInput(true);
             conn.setUseCaches(false);
             
             if (isGetRequest)
             {
            	 conn.setDoOutput(false);
            	 conn.setRequestMethod("GET");
             }

             else {
                    conn.setDoOutput(true);
                    
                    conn.setRequestMethod("POST");
                   
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                
                    writer.write(params[2]);
                    writer.flush();
                    writer.close();
                    os.close();
             }
            
             // Checked after the body is written but before the status is read, so a cancel here
             // skips the reply entirely.
             if (isCancelled()) {
                    conn.disconnect();
                    return null;
             }
				
      	   	 // Any status other than 200 becomes a RequestException, which the catch below handles
      	   	 // like an IO failure.
      	   	 if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new RequestException("HTTP error " + conn.getResponseCode()); 
             }
             StringBuilder sb = new StringBuilder();
             // No charset is given, so the reply is decoded with the platform default.
             BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
             String line;
             // readLine drops line breaks, so the body is rebuilt as a single line; JSON parsing
             // does not need breaks between tokens.
             while ((line = br.readLine()) != null) {
                    if (isCancelled())
                    {
                           conn.disconnect();
                           return null;
                    }
                 try{
                	sb.append(line);
                 }
                 
                 catch (java.lang.OutOfMemoryError e){
                	 throw new RequestException("Request failed: out of memory");
                 }

             }
             br.close();
             conn.disconnect();
             // A body that is not a single JSON object, such as an array or empty text, throws
             // JSONException and yields null.
             return new JSONObject(sb.toString());
       } catch (IOException e) {
    	   Log.w(MODULE, "Error when sending request " + params[0] + ": " + e);
              exception = e;
       } catch (JSONException e) {
    	   Log.w(MODULE, "Error when sending request " + params[0] + ": " + e);
             exception = e;
       } catch (RequestException e) {
    	   Log.w(MODULE, "Error when sending request " + params[0] + ": " + e);
             exception = e;
       } catch (java.lang.OutOfMemoryError e){
    	  Log.w(MODULE, "Error OutOfMemory when sending request " + params[0] + ": " + e);
       }
       // Reached from every catch. The connection is released, and the null result tells
       // onPostExecute to report an error.
       if (conn != null)
              conn.disconnect();
       return null;
       }

	   @Override
	   protected void onPostExecute(JSONObject result) {
	              // Runs on the main thread after doInBackground; without a callback, the result
	              // is discarded.
	              if (callback != null)
	              {
	                     if (result == null)
	                           callback.requestError(exception);
	                     else
	                           callback.requestResponse(result);
	              }
	   }
      
       /**
        * A cancelled task gets this call instead of onPostExecute. Because it does nothing, a
        * cancelled request never reaches its callback.
        */
       @Override
       protected void onCancelled(JSONObject result) {
            
       }
    }
   public static class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestException(String msg) {
   	super(msg);
   }
}
     
      public AsyncHTTPRequest sendRequest(String requestString, RequestManagerCallbackInterface callback)
      {
    	  return sendRequest(requestString, null, null, callback);
      }
      
      public AsyncHTTPRequest sendRequest(String requestString, HashMap<String, String> arguments, RequestManagerCallbackInterface callback)
      {
    	  return sendRequest(requestString, arguments, null, callback);
      }
      
      /**
       * Each entry becomes the key, the set-argument constant, the value and the separator
       * constant, so a non-empty string always ends with a separator. Entry order follows HashMap
       * iteration and is not fixed. A null or empty map gives an empty string. The started task is
       * returned so the caller can cancel it.
       */
      public AsyncHTTPRequest sendRequest(String requestString, HashMap<String, String> arguments, String rawData, RequestManagerCallbackInterface callback)
      {
	    String parametersString = "";    
	          
	    if (arguments != null && arguments.isEmpty() == false)
	    {
	    	Iterator<Map.Entry<String, String>> it = arguments.entrySet().iterator();
	
	        while (it.hasNext()) {
	            	Map.Entry<String, String> argument = it.next();
	
	                 parametersString += argument.getKey();
	                 parametersString += Consts.REQUEST_BASE_SET_ARGUMENT;
	                 parametersString += argument.getValue();
	                 parametersString += Consts.REQUEST_BASE_SEPARATOR;
	           }
	      }
	      
	      AsyncHTTPRequest request = new AsyncHTTPRequest(callback);
	      // start task
	      request.execute(requestString, parametersString, rawData);
	      
	      return request;
      }
}
