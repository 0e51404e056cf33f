/*
 * Stand-in for the native side of NativeLibs (the Platinum UPnP control point and media server and
 * their HTTP server). A Robolectric shadow: its methods run instead of the JNI natives, skip the
 * System.loadLibrary calls and drive UpnpStandIn, which serves the JSON API on 127.0.0.1:26100.
 */
package fr.belvivel.mediacenter.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import fr.belvivel.mediacenter.NativeLibs;

@Implements(NativeLibs.class)
public class ShadowNativeLibs {

	/**
	 * The native libraries are not loaded.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/**
	 * Brings the HTTP server up when it is not up yet.
	 */
	@Implementation
	protected static void SetPrefsPath(String path) {
		UpnpStandIn.start();
	}

	@Implementation
	protected static void CreateHttpServer() {
		UpnpStandIn.start();
	}

	@Implementation
	protected static void DeleteHttpServer() {
		UpnpStandIn.stop();
	}

	/**
	 * Adds the phone's own media server, named friendlyName, serving sharedPath.
	 */
	@Implementation
	protected static int DmsProcess(String sharedPath, String workingPath, String iconsPath, String friendlyName) {
		UpnpStandIn.addOwnServer(sharedPath, workingPath, iconsPath, friendlyName);
		return 0;
	}

	@Implementation
	protected static int DmsStop() {
		UpnpStandIn.removeOwnServer();
		return 0;
	}
}
