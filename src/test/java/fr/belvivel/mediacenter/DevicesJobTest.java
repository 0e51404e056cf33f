/*
 * Tests of the server and renderer popups. Each test starts the app through Fixture, opens a
 * selector's popup, picks a row by its shown text, checks what the app then browses or plays on,
 * and restarts the app to see the pick restored. Remote renderers come from the
 * mediacenter.renderers system property, which tearDown clears so that no later test sees them.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 2 and 3: the server and renderer selectors, their popups, and the favourites kept for the
 * next start.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobTest {

	@After
	public void tearDown() {
		System.clearProperty("mediacenter.renderers");
	}

	@Test
	public void firstServerBrowsedPickedServerBrowsedAndKept() throws Exception {
		Fixture home = new Fixture("Home", "Abba/Gold/01 Waterloo.wav");
		Fixture other = new Fixture("Other", "Beatles/Help/01 Help.wav");
		MainActivity activity = home.start(other);
		// The first server, Home, is browsed without any pick.
		home.await("the first server is browsed", () -> Fixture.rows(files(home)).contains("Abba"));
		assertEquals("Home", Fixture.text(activity.findViewById(R.id.dmsSelector)));

		final ListView servers = popup(home, R.id.dmsButton);
		// The phone's own server is shown as the app's name, with the device name in brackets.
		final String own = activity.getString(R.string.app_name) + " (" + Model.getInstance().deviceName + ")";
		// Comparing sets ignores the popup's order, which this test leaves open.
		home.await("the popup lists both folders and the phone's server",
				() -> new HashSet<String>(Fixture.rows(servers)).equals(new HashSet<String>(Arrays.asList("Home", "Other", own))));
		pick(home, servers, "Other");
		home.await("the picked server is browsed", () -> Fixture.rows(files(home)).contains("Beatles"));
		assertEquals("Other", Fixture.text(activity.findViewById(R.id.dmsSelector)));

		// Other is passed again, since start rebuilds the list of served folders from the fixtures
		// it is given.
		restart(home, other);
		home.await("the saved server is browsed", () -> Fixture.rows(files(home)).contains("Beatles"));
		assertEquals("Other", Fixture.text(home.activity.findViewById(R.id.dmsSelector)));
	}

	@Test
	public void phoneAndRemoteRenderersListedPickedOneCurrentAndKept() throws Exception {
		System.setProperty("mediacenter.renderers", "Living Room,Kitchen");
		Fixture home = new Fixture("Home", "Abba/Gold/01 Waterloo.wav");
		MainActivity activity = home.start();
		// The phone renderer is shown as the device name, with the local label in brackets.
		final String phone = Model.getInstance().deviceName + " (" + activity.getString(R.string.local) + ")";
		final ListView renderers = popup(home, R.id.dmrButton);
		home.await("the phone and the remote renderers are listed",
				() -> Fixture.rows(renderers).equals(Arrays.asList(phone, "Living Room", "Kitchen")));
		assertEquals(phone, Fixture.text(activity.findViewById(R.id.dmrSelector)));

		pick(home, renderers, "Kitchen");
		assertEquals("Kitchen", Model.getInstance().getCurrentRenderer().getFriendlyName());
		assertEquals("Kitchen", Fixture.text(activity.findViewById(R.id.dmrSelector)));

		restart(home);
		home.await("the saved renderer is current", () -> Model.getInstance().getCurrentRenderer() != null
				&& "Kitchen".equals(Model.getInstance().getCurrentRenderer().getFriendlyName()));
		assertEquals("Kitchen", Fixture.text(home.activity.findViewById(R.id.dmrSelector)));
	}

	private static ListView files(Fixture fixture) {
		return (ListView) fixture.activity.findViewById(R.id.filesList);
	}

	/**
	 * Opens a selector's popup and returns its list.
	 */
	private static ListView popup(Fixture fixture, int button) {
		fixture.activity.findViewById(button).performClick();
		fixture.host.idle();
		// Robolectric's latest popup window is taken as the one this click opened.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.devicesList);
	}

	private static void pick(Fixture fixture, ListView list, String name) {
		int position = Fixture.rows(list).indexOf(name);
		// The row comes from the adapter rather than from the screen, and its position doubles as
		// its id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		fixture.host.idle();
	}

	/**
	 * Closes the app and starts it again on the same folders; the preferences stay.
	 */
	private static void restart(Fixture fixture, Fixture... others) {
		// Drives the activity through pause, stop and destroy before a fresh launch.
		fixture.host.mainController().pause().stop().destroy();
		fixture.host.idle();
		fixture.start(others);
	}
}
