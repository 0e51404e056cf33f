/*
 * Drives the video screen end to end under Robolectric: one 20 s WAV under an MP4 name goes into a
 * Fixture folder, the app opens it on the phone, and the tests then act on LocalVideoActivity's
 * views and listeners. After each action, fixture.await waits until the players' state follows.
 * AndroidHost, reached as fixture.host, builds that screen when its idle() hands on the activity
 * intent the app starts, and keeps its controller, which the rotation test reads back.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.belvivel.mediacenter.player.LocalVideoActivity;

/**
 * A video started on the phone opens the video screen, which plays it through LibVLC,
 * pauses, seeks, sets the volume, sends it to a remote renderer from its popup, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {

	@Test
	public void videoScreenPlaysPausesSeeksSendsAndCloses() throws Exception {
		final Fixture fixture = new Fixture("Home");
		// A WAV under a video name: a video for the server, of a length the LibVLC stand-in reads.
		Fixture.wav(fixture.add("Music/clip.mp4"), 20);
		fixture.start();
		final Model model = Model.getInstance();
		final LocalPlayerManager phone = LocalPlayerManager.getInstance();
		fixture.await("the clip is listed with the renderers", () -> model.currentFolderContent.size() == 1
				&& model.currentFolderContent.get(0).type() == MediaType.Video && model.renderers != null
				&& model.renderers.size() == 2);

		// The current renderer is the phone here, so the video goes to LocalPlayerManager, whose
		// state the next waits read.
		PlayerManager.getInstance().openFile(model.currentFolderContent.get(0), 0, model.getCurrentRenderer());
		// idle() hands the started activity intent to AndroidHost, which builds
		// LocalVideoActivity; without it host.activity would give null.
		fixture.host.idle();
		final LocalVideoActivity video = fixture.host.activity(LocalVideoActivity.class);
		fixture.await("the video plays, its length known", () -> phone.getState() == TransportState.Playing
				&& phone.getDuration() == 20);
		// While the phone plays, the title area names the phone's renderer; after the switch below
		// it names the remote one.
		assertEquals(model.localRenderer.getShortName(), ((TextView) video.findViewById(R.id.itemName)).getText().toString());

		video.findViewById(R.id.videoPlayButton).performClick();
		fixture.await("paused", () -> phone.getState() == TransportState.Paused);
		video.findViewById(R.id.videoPlayButton).performClick();
		fixture.await("playing again", () -> phone.getState() == TransportState.Playing);

		SeekBar timeLine = (SeekBar) video.findViewById(R.id.videoTimeLine);
		// fromUser is true, so the listener treats this as a user's seek; the test expects
		// progress 50 to land at half of the 20 s clip, 10 s.
		shadowOf(timeLine).getOnSeekBarChangeListener().onProgressChanged(timeLine, 50, true);
		final TextView currentTime = (TextView) video.findViewById(R.id.videoCurrentTime);
		// Playback goes on while waiting, so any position from 10 s up to, but not including, 15 s
		// is accepted, and the shown time must read 0:10 to 0:19, hence the "0:1" prefix.
		fixture.await("seeked to the middle", () -> phone.getPosition() >= 10 && phone.getPosition() < 15
				&& currentTime.getText().toString().startsWith("0:1"));

		SeekBar volume = (SeekBar) video.findViewById(R.id.videoVolumeBar);
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
		// Checked at once with no wait, so the volume must reach the phone's renderer within the
		// listener call itself.
		assertEquals(40, model.localRenderer.getVolume());

		video.findViewById(R.id.videoDmrButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.devicesList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		fixture.await("the remote renderer plays the clip", () -> {
			UPnPRenderer remote = model.renderers.get(1);
			return remote.getState() == TransportState.Playing && remote.getPlayingCategory() == MediaType.Video
					&& "clip".equals(remote.getPlaylist(MediaType.Video).get(0).title());
		});
		assertEquals("Living Room", ((TextView) video.findViewById(R.id.itemName)).getText().toString());
		// The play button now drives the remote renderer.
		video.findViewById(R.id.videoPlayButton).performClick();
		fixture.await("the remote renderer paused", () -> model.renderers.get(1).getState() == TransportState.Paused);
		video.findViewById(R.id.videoPlayButton).performClick();
		fixture.await("the remote renderer playing again", () -> model.renderers.get(1).getState() == TransportState.Playing);

		video.findViewById(R.id.btnClose).performClick();
		assertTrue(video.isFinishing());
	}

	@Test
	public void turnedScreenLaysTheVideoOutAgain() throws Exception {
		final Fixture fixture = new Fixture("Home");
		LocalVideoActivity video = open(fixture);
		// The player reports a 640x480 video, which fits the screen's width in portrait.
		video.setSurfaceLayout(640, 480, 640, 480, 1, 1);
		fixture.host.idle();
		ViewGroup.LayoutParams surface = video.findViewById(R.id.surface).getLayoutParams();
		// A 4:3 picture keeps width * 3 == height * 4, whatever size the surface is scaled to; for
		// 640x480, 1920 == 1920.
		assertEquals(surface.width * 3, surface.height * 4);
		int portrait = surface.height;
		RuntimeEnvironment.setQualifiers("+land");
		// Runs the configuration change on the video screen's own controller, so that screen lays
		// its surface out again for landscape.
		controller(fixture).configurationChange();
		fixture.host.idle();
		surface = video.findViewById(R.id.surface).getLayoutParams();
		// In landscape the height bounds the picture, so it must come out taller than in portrait.
		assertTrue("fits the height now: " + surface.width + "x" + surface.height, surface.height > portrait);
	}

	@Test
	public void commandsAfterStopAreIgnored() throws Exception {
		final Fixture fixture = new Fixture("Home");
		LocalVideoActivity video = open(fixture);
		UPnPRenderer phone = Model.getInstance().localRenderer;
		// Stops the phone first, so that every call below reaches a stopped player.
		PlayerManager.getInstance().stop(phone);
		fixture.host.idle();
		PlayerManager.getInstance().play(phone);
		PlayerManager.getInstance().pause(phone);
		PlayerManager.getInstance().setPosition(5, phone);
		fixture.host.idle();
		// Passes when those calls and the work idle() runs after them go through without an
		// exception and the video screen stays open.
		assertFalse(video.isFinishing());
	}

	/**
	 * Starts the app on a folder with a 20 s clip, and plays it on the phone.
	 */
	private static LocalVideoActivity open(final Fixture fixture) throws Exception {
		Fixture.wav(fixture.add("Music/clip.mp4"), 20);
		fixture.start();
		final Model model = Model.getInstance();
		fixture.await("the clip is listed with the renderers", () -> model.currentFolderContent.size() == 1
				&& model.renderers != null && model.renderers.size() == 2);
		PlayerManager.getInstance().openFile(model.currentFolderContent.get(0), 0, model.getCurrentRenderer());
		// AndroidHost builds LocalVideoActivity here from the intent the app started, so
		// host.activity can return it below.
		fixture.host.idle();
		fixture.await("the video plays", () -> LocalPlayerManager.getInstance().getState() == TransportState.Playing);
		return fixture.host.activity(LocalVideoActivity.class);
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<?> controller(Fixture fixture) throws ReflectiveOperationException {
		// AndroidHost exposes a controller only for MainActivity, so this one comes from its
		// activities map, where startActivity keeps one controller per activity class.
		return ((Map<Class<?>, ActivityController<?>>) Fixture.field(fixture.host, "activities")).get(LocalVideoActivity.class);
	}
}
