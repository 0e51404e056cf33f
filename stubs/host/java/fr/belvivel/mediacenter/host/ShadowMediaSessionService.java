/*
 * Host stand-in: the part of Android's media session service that Robolectric leaves out. A
 * controller's transport commands reach the session's callback stub, as the system's session
 * service hands them on; the session then runs its callback on its own handler.
 */
package fr.belvivel.mediacenter.host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ShadowMediaSessionService {

	/** The sessions of this process by their token, as the service knows them. */
	private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<MediaSession.Token, MediaSession>();

	@Implements(MediaSession.class)
	public static class Session extends ShadowMediaSession {
		@RealObject
		private MediaSession session;

		@Override
		@Implementation
		protected void __constructor__(Context context, String tag) {
			super.__constructor__(context, tag);
			sessions.put(session.getSessionToken(), session);
		}
	}

	@Implements(MediaController.TransportControls.class)
	public static class Controls {
		@RealObject
		private MediaController.TransportControls controls;

		@Implementation
		protected void play() {
			send("onPlay");
		}

		@Implementation
		protected void pause() {
			send("onPause");
		}

		@Implementation
		protected void stop() {
			send("onStop");
		}

		@Implementation
		protected void skipToNext() {
			send("onNext");
		}

		@Implementation
		protected void skipToPrevious() {
			send("onPrevious");
		}

		private void send(String command) {
			MediaController controller = ReflectionHelpers.getField(controls, "this$0");
			MediaSession session = sessions.get(controller.getSessionToken());
			if (session != null)
				ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
						ClassParameter.from(String.class, controller.getPackageName()),
						ClassParameter.from(int.class, Process.myPid()), ClassParameter.from(int.class, Process.myUid()));
		}
	}
}
