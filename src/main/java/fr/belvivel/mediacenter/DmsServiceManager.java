/*
 * Starts the in-app media server by binding to DmsService and stops it by unbinding, with Model's
 * context used for both. Two flags make repeated calls harmless: one records whether the server
 * was requested and the other whether a bind was issued. Once Android delivers the connection, the
 * manager registers its listener and starts the server under a name built from the app and device
 * names. On a lost connection it stops the server and drops the binder. Model's context must be
 * set before startInternalDMS is called.
 */
package fr.belvivel.mediacenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import fr.belvivel.mediacenter.dms.DmsService;
import fr.belvivel.mediacenter.dms.IDmsService;
import fr.belvivel.mediacenter.dms.IDmsServiceListener;

/**
 * DmsServiceManager
 */
public class DmsServiceManager {

    private static String MODULE = "MDC:" + DmsServiceManager.class.getSimpleName();

    /*
     * Attributes
     */
    private static DmsServiceManager instance;
    private IDmsService m_dmsServiceBinder;

    /**
     * Records whether the server was requested, so a second start or stop in a row does nothing.
     */
    private boolean bindService;

    /**
     * Records whether bindService was issued, so unbindService is called only after a matching
     * bind.
     */
    private boolean mIsBound;

    /*
     * Constructor
     */
    private DmsServiceManager() {

    }

    /**
     * Get instance.
     */
    public static DmsServiceManager getInstance() {
        if (instance == null) {
            instance = new DmsServiceManager();
        }

        return instance;
    }

    public void startInternalDMS() {
        checkExternalStorage();

        // DMS Server bind if not already bound
        if (! bindService) {
            bindService = true;
            doBindService();
        }
    }

    public void stopInternalDMS() {
        // Unbind DMS if bound
        if (bindService) {
            bindService = false;
            doUnbindService();
        }
    }

    private void checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        // The storage state is checked but not acted upon
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        }
    }

    private void doBindService() {
        if (!mIsBound) {
            // BIND_AUTO_CREATE makes Android create the service if it is not already running. The
            // connection callback arrives later, asynchronously.
            Model.getInstance().context.bindService(new Intent(Model.getInstance().context, DmsService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    private void doUnbindService() {
        if (mIsBound) {
            Model.getInstance().context.unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the service runs in this process and hands back its own
            // binder object. DmsServiceBinder must implement IDmsService for this assignment to
            // compile.
            m_dmsServiceBinder = ((DmsService.DmsServiceBinder)service);
            m_dmsServiceBinder.addListener(m_DmsListener);
            // Combines the app name and the device name; for example, app name "A" and device "B"
            // give "A (B)".
            m_dmsServiceBinder.StartServer(Model.getInstance().context.getString(R.string.app_name) + " (" + Model.getInstance().deviceName + ")");
        }
        // Android calls this when the connection to the service is lost, not after unbindService.
        public void onServiceDisconnected(ComponentName className) {
            m_dmsServiceBinder.StopServer();
            m_dmsServiceBinder.removeListener(m_DmsListener);
            m_dmsServiceBinder = null;
            Toast.makeText(Model.getInstance().context, " DMS Service DisConnected", Toast.LENGTH_SHORT).show();
        }
    };

    private IDmsServiceListener m_DmsListener = new IDmsServiceListener() {
        @Override
        public void dataChanged(Object data) {

        }
    };
}
