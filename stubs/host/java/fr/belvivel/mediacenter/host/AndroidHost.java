/*
 * Host stand-in: the small part of Android's own work that Robolectric leaves undone, shared by the
 * README's start command and the tests. A bound DmsService gets its real binder, started services
 * run as real instances that receive every later command, and started activities open for real (a
 * running one gets its new intent). It also clears the app's singletons between two starts in one
 * JVM, as a new process would, with the UPnP stand-in's renderers as new.
 */
package fr.belvivel.mediacenter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;

import fr.belvivel.mediacenter.MainActivity;
import fr.belvivel.mediacenter.dms.DmsService;

public class AndroidHost {

	private static final String[] SINGLETONS = { "Model", "PlayerManager", "LocalPlayerManager", "RemotePlayerManager",
			"DeviceObserver", "RequestManager", "DmsServiceManager", "BrowseManager" };

	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<Class<?>, ActivityController<? extends Activity>>();
	private ActivityController<MainActivity> main;
	private int startId;

	/**
	 * Prepares the application as a new process would find it, and gives DmsService its binder.
	 */
	public AndroidHost() {
		stopPlayer();
		clearSingletons();
		UpnpStandIn.reset();
		Application app = RuntimeEnvironment.getApplication();
		DmsService dms = Robolectric.buildService(DmsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DmsService.class),
				dms.onBind(new Intent(app, DmsService.class)));
	}

	/**
	 * Launches MainActivity as the launcher does, and lets the first work run.
	 */
	public MainActivity launch() {
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		idle();
		return main.get();
	}

	public ActivityController<MainActivity> mainController() {
		return main;
	}

	/**
	 * Runs the main looper and hands started services and activities on, until nothing is left.
	 */
	public void idle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				startService(intent);
				more = true;
			}
			while ((intent = app.getNextStartedActivity()) != null) {
				// An implicit intent (the store's page) names no activity of this app.
				if (intent.getComponent() != null)
					startActivity(intent);
				more = true;
			}
		}
	}

	/**
	 * Lets the app run for some time: its timers and requests run on their own threads, and what
	 * they post runs here.
	 */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		idle();
	}

	/**
	 * Runs until the condition holds, at most the given time; returns whether it held.
	 */
	public boolean runUntil(java.util.concurrent.Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				idle();
				if (condition.call())
					return true;
				if (System.currentTimeMillis() > end)
					return false;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : (T) controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> type) {
		ActivityController<? extends Activity> controller = activities.get(type);
		return controller == null ? null : (T) controller.get();
	}

	private void startService(Intent intent) {
		Class<?> type = classOf(intent);
		ServiceController<? extends Service> controller = services.get(type);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
			services.put(type, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void startActivity(Intent intent) {
		Class<?> type = classOf(intent);
		ActivityController<? extends Activity> controller = activities.get(type);
		if (controller != null && !controller.get().isFinishing()) {
			controller.newIntent(intent);
		} else {
			if (controller != null)
				controller.pause().stop().destroy();
			activities.put(type, Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The LibVLC stand-in is one per JVM: the player of an earlier start stops and forgets its
	 * handlers, and what it has sent already reaches that start's objects, not the new ones.
	 */
	private static void stopPlayer() {
		LibVLC.getInstance().destroy();
		synchronized (EventHandler.getInstance()) {
			try {
				Field handlers = EventHandler.class.getDeclaredField("handlers");
				handlers.setAccessible(true);
				((List<?>) handlers.get(EventHandler.getInstance())).clear();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The app keeps its state in singletons; a new process starts without them.
	 */
	private static void clearSingletons() {
		for (String name : SINGLETONS) {
			try {
				Field field = Class.forName("fr.belvivel.mediacenter." + name).getDeclaredField("instance");
				field.setAccessible(true);
				Object old = field.get(null);
				if (old != null)
					cancelWork(old);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Stops the timers of an earlier start, and its requests in flight, whose answers would
	 * otherwise reach the new start.
	 */
	private static void cancelWork(Object owner) throws IllegalAccessException {
		for (Field field : owner.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			Object value = field.get(owner);
			if (value instanceof Timer)
				((Timer) value).cancel();
			else if (value instanceof AsyncTask)
				((AsyncTask<?, ?, ?>) value).cancel(true);
		}
	}
}
