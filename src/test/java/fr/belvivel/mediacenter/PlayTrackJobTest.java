/*
 * Two Robolectric tests launch MainActivity through a Fixture built from a server name and file
 * paths, then tap rows of the files list: first the folder, then the track. The assertions read
 * the Model singleton's current renderer and the title view. The first test picks the Living Room
 * renderer and waits until its audio playlist holds the track before checking the state, the index
 * and the title. The second test stays on the phone: it expects the photo and the video to be
 * refused with dialogs, the track to start LocalAudioService, and the duration to appear.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.belvivel.mediacenter.player.LocalAudioService;

/**
 * A tap on a track plays it on the current renderer, remote or the phone; a photo or a
 * video is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackJobTest {

	@Test
	public void tapPlaysTrackOnRemoteRenderer() throws Exception {
		// The track lies in folder Gold, so one tap opens the folder and a second reaches the row,
		// found by the title Waterloo rather than by the file name.
		Fixture fixture = new Fixture("Home", "Gold/01 Waterloo.wav");
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);
		// The renderer is picked before the taps, so the track goes to Living Room rather than to
		// the phone.
		fixture.pickRenderer("Living Room");
		fixture.tap(files, "Gold");
		fixture.tap(files, "Waterloo");

		Model model = Model.getInstance();
		// The asserts below run only once the renderer's playlist holds the single entry, since
		// reading it straight after the tap could see it empty.
		fixture.await("the renderer's playlist holds the track",
				() -> model.getCurrentRenderer().getPlaylist(MediaType.Audio).size() == 1);
		UPnPRenderer renderer = model.getCurrentRenderer();
		assertEquals("Living Room", renderer.getFriendlyName());
		assertEquals("Waterloo", renderer.getPlaylist(MediaType.Audio).get(0).title());
		assertEquals(TransportState.Playing, renderer.getState());
		assertEquals(0, renderer.getPlaylistIndex(MediaType.Audio));
		assertEquals("Waterloo", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void tapPlaysTrackOnPhoneAndRefusesPhotoAndVideo() throws Exception {
		Fixture fixture = new Fixture("Home", "Gold/01 Waterloo.wav", "holiday.jpg", "clip.mp4");
		MainActivity activity = fixture.start();
		ListView files = (ListView) activity.findViewById(R.id.filesList);

		// No renderer is picked, so the taps go to the phone, and each refusal must show its own
		// message.
		fixture.tap(files, "holiday");
		assertEquals(activity.getString(R.string.media_photo_incompatible), latestDialogMessage());
		fixture.tap(files, "clip");
		assertEquals(activity.getString(R.string.media_video_incompatible), latestDialogMessage());

		fixture.tap(files, "Gold");
		fixture.tap(files, "Waterloo");
		// The host must hold a LocalAudioService once the track is tapped.
		assertNotNull("the audio service runs", fixture.host.service(LocalAudioService.class));
		TextView total = (TextView) activity.findViewById(R.id.totalTime);
		// The state is checked only after the duration shows, so the player has read the file
		// first.
		fixture.await("the player shows the duration", () -> "0:02".equals(total.getText().toString()));
		assertEquals(TransportState.Playing, Model.getInstance().getCurrentRenderer().getState());
		assertEquals("Waterloo", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
	}

	/**
	 * Reads the message of the latest AlertDialog that Robolectric recorded; called right after
	 * each tap, it sees that tap's dialog.
	 */
	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
