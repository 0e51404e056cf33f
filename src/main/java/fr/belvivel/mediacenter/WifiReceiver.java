/*
 * Starts the embedded HTTP server and the internal DMS when the wifi link comes up and tears them
 * down when it drops, telling an optional callback at each change. The active flag and the last IP
 * are both static, so every receiver instance shares them and only a real change of state triggers
 * a start or a stop. When the link comes back with a different local IP, the local player's audio
 * playlist is cleared.
 */
package fr.belvivel.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Broadcast receiver starting/stopping the DMS and DMC when the wifi connection goes up/down
 */
public class WifiReceiver extends BroadcastReceiver {

    /**
     * Starts as true, so a connected broadcast right after launch does nothing and the first
     * disconnected broadcast performs the stop.
     */
    private static boolean isUpnpActive = true;
    private static int lastIp;

    private static String MODULE = "MDC:WifiReceiver";

    // Stop/restart asynchronous tasks
    private RequestManager.AsyncHTTPRequest stopTask;
    private RequestManager.AsyncHTTPRequest restartTask;

    private WifiReceiverCallbackInterface callback;

    public interface WifiReceiverCallbackInterface {
        public void onWifiStateChanged(boolean connected);
    }

    public WifiReceiver() {
    }

    /**
     * Constructeur
     * Mémorise l'adresse courante sur le réseau local.
     */
    public WifiReceiver(Context context, WifiReceiverCallbackInterface callback) {
        this.callback = callback;

        // Récupère notre adresse sur le réseau local
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // Saving the address at construction means that a later reconnect on the same address
        // keeps the audio playlist.
        int ip = wifiInfo.getIpAddress();
        if (ip != lastIp) {
            lastIp = ip;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Any other network info, including a missing extra, counts as disconnected.
            if (networkInfo != null && networkInfo.isConnected()){
                if (isUpnpActive == false) {
                    isUpnpActive = true;
                    // Get local IP address. If changed, clear the audio playlist
                    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();
                    boolean clearPlaylistNeeded = false;
                    // The address is compared with the one saved at the last reconnect or
                    // construction; a different address clears the audio playlist once the
                    // services restart.
                    if (ip != lastIp) {
                        lastIp = ip;
                        clearPlaylistNeeded = true;
                    }
                    startDmsAndDmc(clearPlaylistNeeded);
                    if (callback != null) {
                        callback.onWifiStateChanged(true);
                    }
                }
            } else {
                if (isUpnpActive == true) {
                    isUpnpActive = false;
                    stopDmsAndDmc();
                    if (callback != null) {
                        callback.onWifiStateChanged(false);
                    }
                }
            }
        }
    }

    private void startDmsAndDmc(boolean clearPlaylistNeeded){
        NativeLibs.createHttpServer();
        DmsServiceManager.getInstance().startInternalDMS();
        if (clearPlaylistNeeded) { LocalPlayerManager.getInstance().clearPlaylist(MediaType.Audio); }
    }

    /**
     * Shuts down in the reverse order of startDmsAndDmc, and also drops the browse cache before
     * the HTTP server is deleted.
     */
    private void stopDmsAndDmc(){
        DmsServiceManager.getInstance().stopInternalDMS();
        BrowseManager.getInstance().clearCache();
        NativeLibs.deleteHttpServer();
    }
}
