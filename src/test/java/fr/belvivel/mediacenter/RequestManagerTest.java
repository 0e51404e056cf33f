package fr.belvivel.mediacenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.belvivel.mediacenter.host.AndroidHost;

/**
 * A request to a JSON API that is down, or that answers with an error status or with what is not
 * JSON, ends in the callback's requestError on the UI thread, with the cause.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	private Exception error;
	private boolean answered;
	private boolean failed;

	@Test
	public void aServerDownOrAnsweringAnErrorReachesRequestError() throws Exception {
		// As a new process: the app's singletons cleared and the API stand-in not serving.
		new AndroidHost();
		send("devices/servers");
		assertTrue("down: " + error, error instanceof IOException);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 26100), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html>busy</html>".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("play") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			send("renderer/play");
			assertTrue("error status: " + error, error instanceof RequestManager.RequestException);
			send("devices/servers");
			assertTrue("not JSON: " + error, error instanceof JSONException);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Sends a request and runs the UI thread until its callback came.
	 */
	private void send(String path) throws InterruptedException {
		answered = failed = false;
		error = null;
		RequestManager.getInstance().sendRequest(path, new RequestManagerCallbackInterface() {
			@Override
			public void requestResponse(JSONObject response) {
				answered = true;
			}

			@Override
			public void requestError(Exception exception) {
				error = exception;
				failed = true;
			}
		});
		for (int i = 0; i < 500 && !answered && !failed; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(path + " answered", answered);
		assertTrue(path + " failed", failed);
	}
}
