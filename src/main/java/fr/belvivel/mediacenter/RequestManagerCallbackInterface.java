/*
 * Receives a request's parsed JSON reply or the exception that ended it.
 */
package fr.belvivel.mediacenter;

import org.json.JSONObject;

public interface RequestManagerCallbackInterface {
	public void requestResponse(JSONObject response);
	public void requestError(Exception exception);
}
