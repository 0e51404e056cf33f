package fr.belvivel.mediacenter.dms;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import fr.belvivel.mediacenter.NativeLibs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the native media server. Clients bind and drive it through DmsServiceBinder. Every state
 * change is pushed to the listeners as a status string.
 */
public class DmsService extends Service {
	Boolean DMs_IsRunning;
	private static String MODULE  				= "MDC:DmsService";
	private List<IDmsServiceListener> listeners	= null;
	private final IBinder m_binder 				= new DmsServiceBinder();


	@Override
	public void onCreate() {
		super.onCreate();
		DMs_IsRunning	= false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the server before the listener list is cleared, so listeners still registered
		// receive "DMS Stopped".
		_onStop();
		
	  	if(listeners != null)
    		listeners.clear();
	}
	// ============================================================================
	/** This function allow to DMS Stopping
	/* Called by Client through the service binder
	// ============================================================================ */		
	public void _onStop() {
		// The guard makes repeated stops harmless. dmsStop is reached only after a start whose
		// native call returned 0, because a failed start clears the flag again.
		if(DMs_IsRunning){
			DMs_IsRunning	= false;
			NativeLibs.dmsStop();
			fireDataChanged(new String("DMS Stopped"));
		}
	}	
	// ============================================================================
	/** This function allow Starting DMS
	/* Called by Client through the service binder
	// ============================================================================*/		
	public void _onStart(String FriendlyName) {
		if(!DMs_IsRunning){
			if(FriendlyName == null)
				FriendlyName	= "BelviVel MediaServer Android";
				
			// Set before the setup work and cleared again below if the native call reports
			// failure, so a second start request is ignored while the flag is set.
			DMs_IsRunning	= true;

			// Create the private working folder
			String workingPath = getFilesDir().getAbsolutePath() + "/mcenter";
			File workingFolder = new File(workingPath);
			if (!workingFolder.exists()){
				workingFolder.mkdir();
			}
				
			// Copy icon files into the private icons folder
			String iconsPath = workingPath + "/icons";
			File iconsFolder = new File(iconsPath);
			// Icons are copied only when this call creates the folder. An existing folder is left
			// untouched, even if some of its files are missing.
			if (!iconsFolder.exists()){
			     if(iconsFolder.mkdir()){
	 				copyIconsAssetsToFolder("icons-dms/icon-dms-120.jpg", iconsPath + "/dms-120.jpg");
	 				copyIconsAssetsToFolder("icons-dms/icon-dms-120.png", iconsPath + "/dms-120.png");
	 				copyIconsAssetsToFolder("icons-dms/icon-dms-48.jpg", iconsPath + "/dms-48.jpg");
	 				copyIconsAssetsToFolder("icons-dms/icon-dms-48.png", iconsPath + "/dms-48.png");
			     }
			}
			
			// Start MediaServer via JNIs
			String sharedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			// 0 means the server started. Any other value leaves the service marked as not running
			// and reports the failure to listeners.
			int ret = NativeLibs.dmsProcess(sharedPath, workingPath, iconsPath, FriendlyName);
			if(ret != 0){
				DMs_IsRunning	= false;
				fireDataChanged(new String("DMS Failed to Start"));
			}else{
				fireDataChanged(new String("DMS Started Succesfully"));
			}
		}
	}

	// =====================================================================================================
	/** This function allow to Copy Asset Files into private Folder for DMS compliance
	 * @param fileAssets	: Name of file in Assets folders 
	 * @param fileDest		: Name of file in private folder
	/* Called by DmsService._onStart()
	// =====================================================================================================*/
	private void copyIconsAssetsToFolder(String fileAssets, String fileDest){
		// Copies in 4096-byte chunks. If either file cannot be opened, the error is logged and
		// nothing is copied. A read or write error can leave a partial file behind.
		InputStream from;
		OutputStream to;
		try {
			from = getAssets().open(fileAssets);
			to = new FileOutputStream(new File(fileDest));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		byte[] buffer = new byte[4096];
		int bytes_read;
		try {
			while ((bytes_read = from.read(buffer)) != -1) {
				to.write(buffer, 0, bytes_read);   
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (to != null) {
			try { to.close(); } catch(IOException e) { /* ignore */ }
		}

		if (from != null) {
			try { from.close(); } catch(IOException e) { /* ignore */ }
		}
	}

	
	@Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

	/**
	 * Returned from onBind. Every call runs directly on this service instance, on the caller's
	 * thread.
	 */
	public class DmsServiceBinder extends Binder implements IDmsService {
        public void addListener(IDmsServiceListener listener) {
        	DmsService.this.addListener(listener);
        }
        public void removeListener(IDmsServiceListener listener) {
        	DmsService.this.removeListener(listener);
        }
        public void StartServer(String FriendlyName) {
        	DmsService.this._onStart(FriendlyName);
        }
        public void StopServer() {
        	DmsService.this._onStop();
        }
    }

	
	/**
	 * Register a listener notified of server state changes.
	 * @param listener
	 */		
	public void addListener(IDmsServiceListener listener)
	{
		// The list is created lazily. Duplicates are kept, so a listener added twice is notified
		// twice, and each remove takes out one occurrence.
		if(listeners == null)
			listeners	= new ArrayList<IDmsServiceListener>();
		
		listeners.add(listener);
	}
	/**
	 * Remove a registered listener.
	 * @param listener
	 */		
	public void removeListener(IDmsServiceListener listener)
	{
		if(listeners != null)
			listeners.remove(listener);
	}
	/**
	 * Send an event to all registered listeners.
	 * @param data
	 */		
	private void fireDataChanged(Object data)
	{
		// Listeners are called synchronously, in registration order. Nothing happens before the
		// first listener is added.
		if(listeners != null)
			for(IDmsServiceListener listener : listeners)
				listener.dataChanged(data);
	}
}
