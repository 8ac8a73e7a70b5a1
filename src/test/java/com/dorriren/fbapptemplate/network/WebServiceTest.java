/*
 * Exercises WebService against the local test server, started before each test. Every request goes
 * through the private get helper, which starts getModelFromUrlAsync and blocks until the listener
 * has appended a {model, exception} pair to the shared results list. The tests check caching
 * driven by the server's Cache-Control header, and reading the Cached model from XML or JSON. They
 * also check the dialogs and toast shown when there is no network, an error reply or a connect
 * timeout. Finally they check the Content-Type and UTF-8 encoding of form and JSON POST bodies,
 * which a throwaway echo server records.
 */
package com.dorriren.fbapptemplate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** WebService against the stand-in's /api/Cached hit counter. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	/**
	 * Base URL of the server's hit counter: kind=json or kind=xml picks the reply format, and the
	 * count grows by one for each request that reaches the server.
	 */
	private static final String CACHED = "http://localhost:8089/api/Cached?kind=";

	/**
	 * Simple XML maps the Count and Kind elements of an XML reply onto these fields; the JSON test
	 * reads Kind through the same field.
	 */
	@Root(name = "Cached")
	public static class Cached {
		@Element(name = "Count")
		public long Count;
		@Element(name = "Kind")
		public String Kind;
	}

	private Context app;
	/**
	 * Each listener call appends one pair; the helpers note the size before a call and read the
	 * entry at that index, so pairs from earlier calls are never mistaken for the new one.
	 */
	private final List<Object[]> results = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** Calls the service as Api does, without a progress dialog, and waits for the listener. */
	private Cached get(WebService ws, Context ctx, String url) throws Exception {
		int before = results.size();
		ws.getModelFromUrlAsync(ctx, url, Cached.class, false, false, true,
				(Cached model, Exception e) -> results.add(new Object[] {model, e}));
		TestSupport.waitFor(() -> results.size() > before);
		// Only the model is returned; a test that needs the exception reads the last pair of
		// results itself.
		return (Cached) results.get(before)[0];
	}

	/**
	 * Switches the instance to JSON replies and returns it, so a new WebService can be built and
	 * configured in one expression.
	 */
	private static WebService json(WebService ws) {
		ws.setIsJson(true);
		return ws;
	}

	@Test
	public void cacheControlKeepsAModelWithinMaxAgeOnlyWhenAsked() throws Exception {
		// The nanoTime parameter makes the URL new to this run, so nothing cached earlier is
		// reused; the server ignores it.
		String url = CACHED + "json&maxage=60&t=" + System.nanoTime();
		WebService cached = json(new WebService(true));
		Cached first = get(cached, app, url);
		// With max-age=60 the caching instance answers the second call from its cache: the very
		// same object comes back and the server's counter does not move.
		assertSame(first, get(cached, app, url));
		// Non-caching instances reach the server every time. Because the cached call never did,
		// the count has grown by exactly one: for example, first.Count 5 gives 6 here and 7 on the
		// next line.
		assertEquals(first.Count + 1, get(json(new WebService(false)), app, url).Count);
		assertEquals(first.Count + 2, get(json(new WebService(false)), app, url).Count);

		String noCache = CACHED + "json&maxage=0&t=" + System.nanoTime();
		// maxage=0 makes the server send no-cache, so even the caching instance fetches twice and
		// receives two different counts.
		assertNotEquals(get(cached, app, noCache).Count, get(cached, app, noCache).Count);
	}

	@Test
	public void modelsAreReadFromXmlOrFromJson() throws Exception {
		assertEquals("xml", get(new WebService(false), app, CACHED + "xml").Kind);
		assertEquals("json", get(json(new WebService(false)), app, CACHED + "json").Kind);
	}

	@Test
	public void offlineNoResultAndTimeoutAreShownToTheUser() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		// With no active network the request ends with a null model and the no-network dialog; the
		// original info is kept so it can be restored afterwards.
		network.setActiveNetworkInfo(null);
		// The launch's config request (run before the next one) keeps the stored settings.
		new Api(activity).getAppConfig();
		assertNull(get(new WebService(false), activity, CACHED + "xml"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ads_between_posts"));
		assertEquals(activity.getString(R.string.MSG_NO_NETWORK), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		network.setActiveNetworkInfo(online);

		WebService failing = new WebService(false);
		failing.setNoResultDialogTitle("Feed");
		failing.setNoResultDialogMessage("Nothing to show.");
		// No handler matches /api/Missing, so the server answers 404. The listener then gets a
		// null model together with an exception, and the dialog uses the title and message set on
		// this instance.
		assertNull(get(failing, activity, "http://localhost:8089/api/Missing"));
		assertNotNull(results.get(results.size() - 1)[1]);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Feed", shadowOf(dialog).getTitle());
		assertEquals("Nothing to show.", shadowOf(dialog).getMessage());

		// A listening socket whose backlog is full drops new connections, so connecting times out.
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<>();
			try {
				// Connections are opened until one times out after 200 ms, up to ten of them,
				// which leaves the backlog full for the request below.
				for (int i = 0; i < 10; i++) {
					queued.add(new Socket());
					queued.get(i).connect(full.getLocalSocketAddress(), 200);
				}
			} catch (SocketTimeoutException backlogFull) {
			}
			// This request cannot get a connection, so the test expects a null model and the
			// timeout toast.
			assertNull(get(new WebService(300), activity, "http://localhost:" + full.getLocalPort() + "/"));
			assertEquals(activity.getString(R.string.MSG_TIMEOUT), ShadowToast.getTextOfLatestToast());
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}

	@Test
	public void formAndJsonPostsSayWhatTheySendInUtf8() throws Exception {
		final List<String> received = new ArrayList<>();
		// Port 0 picks a free port. The handler records each request as its Content-Type, a space,
		// and the body decoded as UTF-8.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", exchange -> {
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends no response body; only the request matters here.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		echo.start();
		try {
			// One form-encoded pass, then one JSON pass; each waits for its listener, so received
			// keeps that order.
			for (boolean postJson : new boolean[] {false, true}) {
				WebService ws = json(new WebService(false));
				ws.setIsPostMethod(true);
				ws.setIsPostJson(postJson);
				// A Cyrillic value shows whether the body is encoded as UTF-8.
				ws.postEntityAdd("name", "Шарик");
				int before = results.size();
				ws.getResponseFromUrlAsync("http://localhost:" + echo.getAddress().getPort() + "/",
						(String response, Exception e) -> results.add(new Object[] {response, e}));
				TestSupport.waitFor(() -> results.size() > before);
			}
		} finally {
			echo.stop(0);
		}
		// The form body percent-encodes the value's UTF-8 bytes and its header names the charset,
		// while the JSON body carries the raw UTF-8 characters and a header without a charset.
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8 name=%D0%A8%D0%B0%D1%80%D0%B8%D0%BA", received.get(0));
		assertEquals("application/json {\"name\":\"Шарик\"}", received.get(1));
	}
}
