/*
 * Polls two device lists, media servers and renderers, through RequestManager, replaces
 * Model.servers and Model.renderers with each parsed reply, and then notifies every registered
 * listener. Polling is counted by starter objects: the first start sends both requests at once and
 * creates two repeating timers, and the stop that removes the last starter cancels both timers and
 * the latest requests. A timer tick sends a new request only when the canSend flag for that list
 * is true. Each send clears its flag and both reply callbacks set it again, so at most one request
 * per list is pending at a time.
 */
package fr.belvivel.mediacenter;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceObserver
 */
public class DeviceObserver {

    private static String MODULE = "MDC:" + DeviceObserver.class.getSimpleName();

    /*
     * Attributes
     */
    private static DeviceObserver   instance;
    private boolean                 isStopped = true;
    /**
     * Holds the most recent request of each kind so that stop can cancel it; every new send
     * overwrites it.
     */
    private RequestManager.AsyncHTTPRequest dmsRequest;
    private RequestManager.AsyncHTTPRequest dmrRequest;
    private TimerTask               dmsTimerTask;
    private TimerTask               dmrTimerTask;
    /**
     * A non-null timer means polling is running. start checks only dmsTimer to decide whether to
     * create both timers, and stop sets both back to null.
     */
    private Timer                   dmsTimer;
    private Timer                   dmrTimer;
    /**
     * Both flags start false, since the first send happens directly from start rather than from a
     * timer tick.
     */
    private boolean                 canSendDmsRequest = false;
    private boolean                 canSendDmrRequest = false;
    /**
     * Listeners notified after each list update; addListener keeps entries unique using equals.
     */
    private ArrayList<DeviceObserverCallbackInterface> callbacks = new ArrayList<DeviceObserverCallbackInterface>();
    /**
     * Holds one entry per start call, and polling continues while the list is non-empty. An object
     * added twice needs two stop calls, because remove takes out one occurrence.
     */
    private ArrayList<Object>       starters = new ArrayList<Object>();

    /*
     * Constructor
     */
    private DeviceObserver() {

    }

    /**
     * Get instance.
     */
    public static DeviceObserver getInstance() {
        if (instance == null) {
            instance = new DeviceObserver();
        }
        return instance;
    }

    /**
     * Add a listener.
     */
    public void addListener(DeviceObserverCallbackInterface listener) {
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    /**
     * Remove a listener.
     */
    public void removeListener(DeviceObserverCallbackInterface listener) {
        callbacks.remove(listener);
    }

    /**
     * Create a task timer.
     */
    private void createTimers() {
        // DMS timer initialization
        dmsTimerTask = new TimerTask()
        {
            public void run()
            {
                // Runs on the Timer's own background thread. While a server reply is still pending
                // the flag is false, so the tick does nothing.
                if (canSendDmsRequest)
                {
                    scheduleNextDMSRequest();
                }
            }
        };
        dmsTimer = new Timer();
        // The first delay and the period are both DMS_CHECK_INTERVAL. With 5000, the first tick
        // comes five seconds after creation and then every five seconds.
        dmsTimer.schedule(dmsTimerTask, Consts.DMS_CHECK_INTERVAL, Consts.DMS_CHECK_INTERVAL);

        // DMR timer initialization
        dmrTimerTask = new TimerTask() {
            public void run() {
                if (canSendDmrRequest)
                {
                    scheduleNextDMRRequest();
                }
            }
        };
        dmrTimer = new Timer();
        // The same pattern as the server timer, using the shorter renderer interval.
        dmrTimer.schedule(dmrTimerTask, Consts.DMR_CHECK_INTERVAL, Consts.DMR_CHECK_INTERVAL);
    }

    /**
     * Start timer.
     */
    public void start(Object starter) {
        isStopped = false;

        // Only the first starter triggers an immediate send of both lists, so data arrives without
        // waiting a full timer interval. Later starters just join the running poll.
        if (starters.isEmpty()) {
            // Start polling
            scheduleNextDMSRequest();
            scheduleNextDMRRequest();
        }

        // Add starter to list of started objects
        starters.add(starter);

        // Create timers once; they are shared by all starters
        if (dmsTimer == null) {
            // The timers are created after the first requests go out, so their first tick comes
            // one interval later. By then the flags show whether those replies have returned.
            createTimers();
        }
    }

    /**********************************************************************************************/
    /*  DMS timer task                                                                            */
    /**********************************************************************************************/

    /**
     * Execute request.
     */
    private void scheduleNextDMSRequest() {
        // Define le listener pour obtenir la liste des DMS
        final ArrayList<DeviceObserverCallbackInterface> deviceObserverCallbacks = callbacks;
        // The captured list is the live callbacks list, not a copy, so listeners added or removed
        // before the reply arrives are taken into account.
        final Model model = Model.getInstance();
        RequestManagerCallbackInterface requestCallback = new RequestManagerCallbackInterface() {

            public void requestResponse(JSONObject jsonResponse) {

                try {
                    // A result other than SUCCESS leaves model.servers and the listeners
                    // untouched; only the flag is reset below.
                    if ((Consts.RESPONSE_SUCCESS).equals(jsonResponse.getString(Consts.RESPONSE_RESULT))) {
                        // Get server list
                        ArrayList<UPnPDevice> serversList = new ArrayList<UPnPDevice>();
                        JSONArray jsonServers = jsonResponse.getJSONArray(Consts.RESPONSE_TYPE_DEVICES);

                        for (int i=0; i < jsonServers.length(); i++) {
                            UPnPDevice server = new UPnPDevice(jsonServers.getJSONObject(i));
                            serversList.add(server);
                        }

                        // True only when the model held no servers and this reply has some. Empty
                        // then 2 servers gives true; 2 then 2 gives false; a drop to 0 followed by
                        // 1 gives true again.
                        boolean firstLoad = ((model.servers == null || model.servers.size() == 0) && serversList.size() > 0);

                        // Update server content
                        model.servers = serversList;

                        // Callback du listener
                        for (DeviceObserverCallbackInterface deviceObserverCallback : deviceObserverCallbacks) {
                            deviceObserverCallback.dmsListUpdated(firstLoad);
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON, any servers parsed before the error are discarded,
                    // because model.servers is assigned only after the loop finishes.
                    Toast.makeText(model.context, "Erreur dans la récupération des DMS", Toast.LENGTH_SHORT).show();
                }

                // Reset after every outcome so that the next timer tick can poll again.
                canSendDmsRequest = true;
            }

            public void requestError(Exception exception) {
                canSendDmsRequest = true;
                Toast.makeText(model.context, "Erreur dans la récupération des DMS", Toast.LENGTH_SHORT).show();
            }
        };
        // Cleared before sending, so timer ticks that arrive during the request are skipped.
        canSendDmsRequest = false;
        dmsRequest = RequestManager.getInstance().sendRequest(Consts.REQUEST_LIST_SERVERS, requestCallback);
    }

    /**********************************************************************************************/
    /*  DMR timer task                                                                            */
    /**********************************************************************************************/

    /**
     * Execute request.
     */
    private void scheduleNextDMRRequest() {
        // Define le listener de la liste des DMR
        final ArrayList<DeviceObserverCallbackInterface> deviceObserverCallbacks = callbacks;
        final Model model = Model.getInstance();
        RequestManagerCallbackInterface requestCallback = new RequestManagerCallbackInterface() {

            public void requestResponse(JSONObject jsonResponse) {
                try {
                    // Starts empty, so when the reply is not SUCCESS the loop still runs once and
                    // the list holds only the local renderer.
                    JSONArray jsonRenderers = new JSONArray();
                    ArrayList<UPnPRenderer> renderersList = new ArrayList<UPnPRenderer>();
                    boolean playlistChanged = false;

                    // Get renderer list if success
                    if ((Consts.RESPONSE_SUCCESS).equals(jsonResponse.getString(Consts.RESPONSE_RESULT))) {
                        // Get renderer list
                        jsonRenderers = jsonResponse.getJSONArray(Consts.RESPONSE_TYPE_DEVICES);
                    }

                    // Makes one extra pass for the local renderer. Index 0 is always the local one
                    // and index i maps to JSON entry i-1, so 2 remote renderers produce a list of
                    // 3.
                    for (int i = 0; i < jsonRenderers.length() + 1; i++) {

                        UPnPRenderer renderer;
                        if (i == 0) { // Add local renderer to the renderer list
                            // A new local renderer object is created on every poll and replaces
                            // the one held in the model.
                            renderer = new UPnPLocalRenderer();
                            model.localRenderer = renderer;
                        } else {
                            renderer = new UPnPRenderer(jsonRenderers.getJSONObject(i-1));
                        }

                        // Update current renderer
                        if (model.getCurrentRenderer() != null && model.getCurrentRenderer().getId().equals(renderer.getId())) {
                            if (!model.hasSamePlaylistThan(renderer)) {
                                playlistChanged = true;
                            }
                            model.setCurrentRenderer(renderer);
                        }

                        renderersList.add(renderer);
                    }

                    // Since the local renderer is always added, the new list is never empty. The
                    // flag is therefore true exactly when the model previously had no renderers.
                    boolean firstLoad = ((model.renderers == null || model.renderers.size() == 0) && renderersList.size() > 0);

                    // Update renderer content
                    model.renderers = renderersList;

                    // Callback du listener
                    for (DeviceObserverCallbackInterface deviceObserverCallback : deviceObserverCallbacks) {
                        // playlistChanged reflects only the current renderer; playlist changes on
                        // other renderers do not set it.
                        deviceObserverCallback.dmrListUpdated(firstLoad, playlistChanged);
                    }

                } catch (JSONException e) {
                    Toast.makeText(model.context, "Erreur dans la récupération des DMR", Toast.LENGTH_SHORT).show();
                }

                // Reset after every outcome, as for servers.
                canSendDmrRequest = true;
            }

            public void requestError(Exception exception) {
                Toast.makeText(model.context, "Erreur dans la récupération des DMR", Toast.LENGTH_SHORT).show();
                canSendDmrRequest = true;
            }
        };
        canSendDmrRequest = false;
        dmrRequest = RequestManager.getInstance().sendRequest(Consts.REQUEST_LIST_RENDERERS, requestCallback);
    }

    /**********************************************************************************************/
    /*  Stop timer task                                                                           */
    /**********************************************************************************************/

    /**
     * Stop timer.
     */
    public void stop(Object starter) {
        isStopped = true;
        // remove returns false for an object that never called start, and in that case nothing is
        // cancelled.
        boolean removed = starters.remove(starter);

        // If object polling was enabled (contains in starters list) and no more objects have started
        // polling
        if (removed && starters.isEmpty()) {
            // Setting the timers to null lets the next first start recreate them. The latest
            // request of each kind is also cancelled.
            if (dmsTimer != null) {
                dmsTimer.cancel();
                dmsTimer = null;
            }
            if (dmsRequest != null) {
                dmsRequest.cancel(true);
            }
            if (dmrTimer != null) {
                dmrTimer.cancel();
                dmrTimer = null;
            }
            if (dmrRequest != null) {
                dmrRequest.cancel(true);
            }
        }
    }

    public boolean isStopped() {
        return isStopped;
    }
}
