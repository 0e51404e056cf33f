/*
 * The README's start command: opens the app under Robolectric (its host here) with the stand-ins
 * of stubs/, as a user opens it from the launcher. Settings (system properties, set by Maven from
 * -Dfolders and -Dseconds): mediacenter.folders, the folders that the UPnP stand-in serves as the
 * network's media servers; mediacenter.seconds, how long the app runs. It then prints what the
 * screen shows and writes a screenshot to target/screen.png.
 */
package fr.belvivel.mediacenter.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.belvivel.mediacenter.MainActivity;
import fr.belvivel.mediacenter.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		MainActivity activity = host.launch();
		host.run(1000L * Integer.parseInt(System.getProperty("mediacenter.seconds", "5")));

		System.out.println("== Screen ==");
		System.out.println("Server:   " + texts(activity.findViewById(R.id.dmsSelector)));
		System.out.println("Renderer: " + texts(activity.findViewById(R.id.dmrSelector)));
		System.out.println("Folder:   " + texts(activity.findViewById(R.id.folderLabel)));
		// The popups show the lists that the app holds when they open.
		activity.findViewById(R.id.dmsButton).performClick();
		activity.findViewById(R.id.dmrButton).performClick();
		host.idle();
		System.out.println("Servers in the popup:");
		printRows((ListView) field(activity, "dmsList"));
		System.out.println("Renderers in the popup:");
		printRows((ListView) field(activity, "dmrList"));
		System.out.println("Files (" + fr.belvivel.mediacenter.Model.getInstance().currentFolderContent.size() + "):");
		printRows((ListView) activity.findViewById(R.id.filesList));
		System.out.println("Playlist " + texts(activity.findViewById(R.id.nb_tracks)) + ":");
		printRows((ListView) activity.findViewById(R.id.playlistList));
		System.out.println("Player:   " + texts(activity.findViewById(R.id.titleText)) + " | "
				+ texts(activity.findViewById(R.id.artistText)) + " | " + texts(activity.findViewById(R.id.albumText))
				+ " | " + texts(activity.findViewById(R.id.currentTime)) + " / "
				+ texts(activity.findViewById(R.id.totalTime)));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		host.mainController().pause().stop().destroy();
	}

	private static void printRows(ListView list) {
		if (list == null)
			return;
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			System.out.println("  " + texts(adapter.getView(i, null, list)));
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * The visible texts of a view and its children, joined.
	 */
	static String texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return String.join(" ", out);
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
