/*
 * Wraps one discovered UPnP device's JSON description and presents it as a list item, reading the
 * uuid, friendly name and icon URL from the JSON on every call. A missing key never throws: the
 * getter logs a warning and returns an empty string, so callers must treat "" as absent. The short
 * and full names are both the friendly name, and the fallback icon is the server drawable.
 */
package fr.belvivel.mediacenter;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe de base pour gérer les équipements UPNP distants
 */
/**
 * @brief Generic class to store remote UPnP devices
 */
public class UPnPDevice implements ListItem {

    /**
     * Read by the subclass getters as well; it may be null in a subclass that overrides every
     * getter reading it.
     */
    protected JSONObject jsonObject;

    private static final String MODULE = "MDC:UPnPDevice";

    public UPnPDevice(JSONObject jsonObject){
        this.jsonObject = jsonObject;
    }

    @Override
    public String getId(){
        String uuid = "";
        try {
            uuid = jsonObject.getString(Consts.UPNP_UUID);
        } catch (JSONException e) {
            Log.w(MODULE, "uuid indisponible.");
        }
        return uuid;
    }

    public String getFriendlyName() {
        String friendlyName = "";
        try {
            friendlyName = jsonObject.getString(Consts.UPNP_FRIENDLY_NAME);
        } catch (JSONException e) {
            Log.w(MODULE, "friendlyName indisponible.");
        }
        return friendlyName;
    }

    @Override
    public String getShortName() {
        return getFriendlyName();
    }

    @Override
    public String getFullName() {
        return getFriendlyName();
    }

    @Override
    public String getIconUrl() {
        String iconUrl = "";
        try {
            iconUrl = jsonObject.getString(Consts.UPNP_DEVICE_ICON_URL);
        } catch (JSONException e) {
            Log.w(MODULE, "iconUrl indisponible.");
        }
        return iconUrl;
    }

    @Override
    public int getFallbackIconResource() {
        return R.drawable.server;
    }

    @Override
    public ArrayList<String> getMetadata() {
        // A new empty list is built on each call, so a caller can change it without affecting any
        // other caller.
        return new ArrayList<String>();
    }

    @Override
    public boolean hasActionBtn(){
        return false;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

}
