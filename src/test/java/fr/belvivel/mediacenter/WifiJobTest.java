package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Losing Wi-Fi covers the screen with the alert and stops polling; when it comes back
 * the alert goes and polling goes on; a new address clears the phone's audio playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJobTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void wifiLostAndBack() throws Exception {
		address("192.168.1.10");
		final Fixture fixture = new Fixture("Home", "01 One.wav");
		final MainActivity activity = fixture.start();
		final ListView files = (ListView) activity.findViewById(R.id.filesList);
		final View alert = activity.findViewById(R.id.wifi_alert_area);
		fixture.await("the phone", () -> Model.getInstance().getCurrentRenderer() != null);
		fixture.tap(files, "One");
		fixture.await("One on the phone's playlist", () -> Model.getInstance().getCurrentPlaylist().size() == 1);

		wifi(false);
		fixture.await("the alert", () -> alert.getVisibility() == View.VISIBLE);
		assertTrue(DeviceObserver.getInstance().isStopped());
		final ArrayList<UPnPRenderer> before = Model.getInstance().renderers;
		wifi(true);
		fixture.await("polled again", () -> alert.getVisibility() == View.INVISIBLE
				&& Model.getInstance().renderers != before);
		assertEquals(1, Model.getInstance().getCurrentPlaylist().size());

		wifi(false);
		fixture.await("the alert", () -> alert.getVisibility() == View.VISIBLE);
		address("10.0.0.7");
		wifi(true);
		fixture.await("a new address clears the playlist", () -> alert.getVisibility() == View.INVISIBLE
				&& Model.getInstance().getCurrentPlaylist().isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.nb_tracks).getVisibility());
	}

	/**
	 * The phone's address on the Wi-Fi network.
	 */
	private void address(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * The system's broadcast of the Wi-Fi network's new state. Android hands a broadcast that is
	 * not ordered to the receivers registered at run time (MainActivity's) before those of the
	 * manifest; Robolectric goes by the order of registration, the manifest's first, so the
	 * receivers get it here in the reverse of that order.
	 */
	private void wifi(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		List<BroadcastReceiver> receivers = shadowOf((Application) app).getReceiversForIntent(intent);
		Collections.reverse(receivers);
		for (BroadcastReceiver receiver : receivers)
			receiver.onReceive(app, intent);
	}
}
