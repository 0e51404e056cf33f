/*
 * The test launches MainActivity through a Fixture and checks that the files list exists and the
 * wifi alert is invisible. It then waits until the Model's server list holds the app's own server,
 * named from the app name and the device name.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher opens the main screen; the internal media server starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void startShowsMainScreenAndStartsInternalServer() throws Exception {
		final Fixture fixture = new Fixture("Home", "Abba/Gold/01 Waterloo.wav");
		MainActivity activity = fixture.start();

		assertNotNull(activity.findViewById(R.id.filesList));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifi_alert_area).getVisibility());
		// The internal server's friendly name is the app name followed by the device name in
		// parentheses.
		final String own = activity.getString(R.string.app_name) + " (" + Model.getInstance().deviceName + ")";
		fixture.await("the internal server is listed", () -> {
			// The server list is null until the first listing arrives, so false keeps the wait
			// going.
			if (Model.getInstance().servers == null)
				return false;
			for (UPnPDevice server : Model.getInstance().servers)
				if (own.equals(server.getFriendlyName()))
					return true;
			return false;
		});
	}
}
