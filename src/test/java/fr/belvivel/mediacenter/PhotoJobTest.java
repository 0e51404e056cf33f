package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import fr.belvivel.mediacenter.player.FullScreenImageAdapter;
import fr.belvivel.mediacenter.player.LocalPhotoActivity;

/**
 * A photo started on the phone opens the photo screen: pages, slideshow, repeat, random,
 * more photos loaded near the end, the shown photo sent to a remote renderer, close.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobTest {

	private Fixture fixture;
	private LocalPhotoActivity photo;
	private List<Runnable> mainScreenRequests;

	@Test
	public void photoScreenTurnsPagesRunsSlideshowLoadsMoreAndSends() throws Exception {
		// More photos than the main screen's first pages (20, then 150), in a sub-folder. The photo
		// opens while the main screen still loads the folder's later pages: as on a slow network,
		// the app's requests wait from the folder's first page until the photo screen is up.
		final ViewPager pager = open(320, 1);
		assertEquals(20, Model.getInstance().currentFolderContent.size());
		release(mainScreenRequests);
		assertEquals(1, pager.getCurrentItem());

		// The renderer popup sends the shown photo, then each photo shown.
		photo.findViewById(R.id.photoDmrButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.devicesList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		awaitSent("p001");
		click(R.id.btnForward);
		awaitSent("p002");
		click(R.id.btnRewind);
		click(R.id.btnRewind);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(photo.findViewById(R.id.btnRewind).isEnabled());

		// The slideshow interval runs from 1 to 999 seconds.
		TextView time = (TextView) photo.findViewById(R.id.textTime);
		assertEquals("3 secondes", time.getText().toString());
		click(R.id.btnLessTime);
		click(R.id.btnLessTime);
		assertEquals("1 seconde", time.getText().toString());
		assertFalse(photo.findViewById(R.id.btnLessTime).isEnabled());
		for (int i = 1; i < 999; i++)
			click(R.id.btnMoreTime);
		assertEquals("999 secondes", time.getText().toString());
		assertFalse(photo.findViewById(R.id.btnMoreTime).isEnabled());
		for (int i = 1; i < 999; i++)
			click(R.id.btnLessTime);
		click(R.id.btnPlay);
		assertTrue("two pages in a second each", fixture.host.runUntil(() -> pager.getCurrentItem() == 2, 3500));
		click(R.id.btnPlay);
		fixture.host.run(1500);
		assertEquals(2, pager.getCurrentItem());

		// With repeat, the first page goes back to the last one, where more photos are loaded.
		click(R.id.btnRewind);
		click(R.id.btnRewind);
		click(R.id.btnRepeat);
		click(R.id.btnRewind);
		assertEquals(19, pager.getCurrentItem());
		fixture.await("more photos loaded", () -> pager.getAdapter().getCount() == 320);
		click(R.id.btnForward);
		assertEquals(20, pager.getCurrentItem());
		awaitSent("p020");

		// Random starts from the shown photo; leaving it comes back to that photo's page.
		click(R.id.btnRandom);
		assertEquals(0, pager.getCurrentItem());
		ArrayList<?> random = (ArrayList<?>) Fixture.field(photo, "photosRandom");
		ArrayList<?> photos = (ArrayList<?>) Fixture.field(photo, "photos");
		assertEquals(photos.get(20), random.get(0));
		assertEquals(new HashSet<Object>(photos), new HashSet<Object>(random));
		assertNotEquals(photos, random);
		click(R.id.btnForward);
		MediaFile shown = (MediaFile) random.get(1);
		awaitSent(shown.title());
		click(R.id.btnRandom);
		assertEquals(photos.indexOf(shown), pager.getCurrentItem());

		click(R.id.btnClose);
		assertTrue(photo.isFinishing());
	}

	@Test
	public void forwardWhileMorePhotosLoadDoesNothing() throws Exception {
		ViewPager pager = open(40, 17);
		List<Runnable> held = hold();
		click(R.id.btnForward);
		click(R.id.btnForward);
		letGo(held, pager);
		assertEquals(18, pager.getCurrentItem());
	}

	@Test
	public void slideshowWhileMorePhotosLoadGoesOnToTheNextPage() throws Exception {
		ViewPager pager = open(40, 17);
		click(R.id.btnLessTime);
		click(R.id.btnLessTime);
		List<Runnable> held = hold();
		click(R.id.btnForward);
		click(R.id.btnRewind);
		click(R.id.btnPlay);
		fixture.await("the slideshow waits for the load", () -> Fixture.field(photo, "swipeTimer") == null);
		click(R.id.btnPlay);
		letGo(held, pager);
		assertEquals(18, pager.getCurrentItem());
	}

	@Test
	public void failedLoadLetsForwardGoOn() throws Exception {
		ViewPager pager = open(40, 17);
		// The folder is gone from the server, so loading more of it fails.
		new File(fixture.root, "Music/Holiday").renameTo(new File(fixture.root, "Music/Trip"));
		click(R.id.btnForward);
		View progress = photo.findViewById(R.id.progressBarHolderForPagination);
		fixture.await("the load ends", () -> progress.getVisibility() == View.GONE);
		click(R.id.btnForward);
		assertEquals(19, pager.getCurrentItem());
	}

	@Test
	public void randomOffAfterMorePhotosLoadedKeepsThePhoto() throws Exception {
		ViewPager pager = open(40, 0);
		click(R.id.btnRandom);
		List<Runnable> held = hold();
		for (int i = 0; i < 18; i++)
			click(R.id.btnForward);
		String shown = shown(pager);
		letGo(held, pager);
		assertEquals(shown, shown(pager));
		click(R.id.btnRandom);
		assertEquals(shown, shown(pager));
	}

	@Test
	public void backInFrontShowsTheFirstPageAndTheSlideshowGoesOn() throws Exception {
		ViewPager pager = open(40, 5);
		click(R.id.btnLessTime);
		click(R.id.btnLessTime);
		click(R.id.btnPlay);
		@SuppressWarnings("unchecked")
		ActivityController<?> screen = ((Map<Class<?>, ActivityController<?>>) Fixture.field(fixture.host, "activities"))
				.get(LocalPhotoActivity.class);
		screen.pause().stop();
		screen.restart().resume();
		fixture.host.idle();
		assertEquals(0, pager.getCurrentItem());
		assertTrue("the slideshow goes on", fixture.host.runUntil(() -> pager.getCurrentItem() == 1, 3500));
		click(R.id.btnPlay);
	}

	/**
	 * Opens the photo screen on a page of a folder of photos, of which the main screen has loaded
	 * its first 20: its requests for the later pages stay in mainScreenRequests.
	 */
	private ViewPager open(int count, int page) throws Exception {
		String[] names = new String[count];
		for (int i = 0; i < names.length; i++)
			names[i] = String.format("Holiday/p%03d.jpg", i);
		fixture = new Fixture("Home", names);
		fixture.start();
		final Model model = Model.getInstance();
		fixture.await("the renderers are listed", () -> model.renderers != null && model.renderers.size() == 2);
		ListView files = (ListView) fixture.activity.findViewById(R.id.filesList);
		fixture.row(files, "Holiday");
		final List<Runnable> held = mainScreenRequests = hold();
		fixture.tap(files, "Holiday");
		fixture.await("the folder's first page", () -> {
			if (!model.currentFolderContent.isEmpty())
				return true;
			release(held);
			return false;
		});
		PlayerManager.getInstance().openFile(model.currentFolderContent.get(page), page, model.getCurrentRenderer());
		fixture.host.idle();
		photo = fixture.host.activity(LocalPhotoActivity.class);
		ShadowPausedAsyncTask.overrideExecutor(null);
		return (ViewPager) photo.findViewById(R.id.pager);
	}

	/**
	 * Holds the app's requests from now until they are released.
	 */
	private static List<Runnable> hold() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/**
	 * Lets the held requests go and waits until the pager holds the whole folder.
	 */
	private void letGo(List<Runnable> held, ViewPager pager) {
		ShadowPausedAsyncTask.overrideExecutor(null);
		release(held);
		fixture.await("more photos loaded", () -> pager.getAdapter().getCount() == 40);
	}

	private static String shown(ViewPager pager) {
		return ((FullScreenImageAdapter) pager.getAdapter()).getPhoto(pager.getCurrentItem()).title();
	}

	/**
	 * Lets the held requests go.
	 */
	private static void release(List<Runnable> held) {
		for (Runnable task : held)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		held.clear();
	}

	private void click(int id) {
		View button = photo.findViewById(id);
		button.performClick();
		fixture.host.idle();
	}

	/**
	 * Waits until the remote renderer, as the app reads it at its next poll, shows this photo.
	 */
	private void awaitSent(final String title) {
		fixture.await("the renderer shows " + title, () -> {
			UPnPRenderer remote = Model.getInstance().renderers.get(1);
			ArrayList<MediaFile> playlist = remote.getPlaylist(MediaType.Photo);
			return remote.getState() == TransportState.Playing && remote.getPlayingCategory() == MediaType.Photo
					&& playlist.size() == 1 && title.equals(playlist.get(0).title());
		});
	}
}
