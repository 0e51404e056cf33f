package fr.belvivel.mediacenter;

/**
 * 
 * This class is a wrapper to call functions in the native librairies.
 */
public class NativeLibs
{
	
	
	static {
		// Runs once, when the class is first used. gnustl_shared is the shared C++ runtime and
		// loads first, so that libraries linked against it can load after it.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("platinum");
		System.loadLibrary("sqlite3");
		System.loadLibrary("exifDms");
		System.loadLibrary("tag");
		System.loadLibrary("mediainfo"); 
		System.loadLibrary("jsoncpp"); 
		System.loadLibrary("upnphttpserver"); 
		System.loadLibrary("dms"); 
	}
	
	/**
	 * Set the path of the http server configuration
	 */
	public static void init(String httpServerConfPath) {
		SetPrefsPath(httpServerConfPath);
	}
	
	/**
	 * Create the static instance of the http media server
	 */
	public static void createHttpServer() {
		CreateHttpServer();
	}
	
	/**
	 * Delete the static instance of the http media server
	 */
	public static void deleteHttpServer() {
		DeleteHttpServer();
	}

	/**
	 * Call dmsProcess
	 */
	public static int dmsProcess(String sharedPath, String workingPath, String iconsPath, String friendlyName) {
		return DmsProcess(sharedPath, workingPath, iconsPath, friendlyName);
	}
	
	/**
	 * Stop the current dmsProcess
	 */
	public static int dmsStop() {
		return DmsStop();
	}

	/**
	 * The JNI lookup binds these exact names and signatures; renaming one makes the call fail with
	 * UnsatisfiedLinkError.
	 */
	private static native void SetPrefsPath(String path);
	private static native void CreateHttpServer();
	private static native void DeleteHttpServer();
	private static native int DmsProcess(String sharedPath, String workingPath, String iconsPath, String friendlyName);
	private static native int DmsStop();
}
