package com.dorriren.fbapptemplate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowContentResolver;

import stubserver.StubServer;

/**
 * Starts the stand-in server and runs the main looper while background work (AsyncTask, the
 * Facebook SDK's requests) finishes.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void startServer() {
		StubServer.ensureStarted();
	}

	/**
	 * Posts to one of the stand-in's test endpoints: "reset" reloads its data file, "settings"
	 * changes its config and settings (see StubServer).
	 */
	public static String stub(String action, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/stub/" + action).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The main screen's feed list, once the first page has come in.
	 */
	public static ListView waitForFeed(Activity main) throws Exception {
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		waitFor(() -> list.getCount() > 0);
		return list;
	}

	/**
	 * Posts a photo to the page through the Graph API stand-in, as another device would: the page
	 * then has a new newest post.
	 */
	public static void uploadPhoto(String message) throws Exception {
		String boundary = "dogboundary";
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"https://graph.facebook.com/v2.2/100200300/photos?access_token=any").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n" + message
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"dog.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNG\r\n--" + boundary + "--\r\n";
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		if (connection.getResponseCode() != 200) {
			throw new AssertionError("upload refused: " + connection.getResponseCode());
		}
	}

	/**
	 * Registers a content provider for the authority that answers every query with one column,
	 * a row a value (a gallery, or the Facebook app's list of dialog versions).
	 */
	public static void registerProvider(String authority, final String column, final Object... values) {
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor rows = new MatrixCursor(new String[] {column});
				for (Object value : values) {
					rows.addRow(new Object[] {value});
				}
				return rows;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/**
	 * Runs the main looper until the condition holds; fails after about 20 s. (Robolectric's clock
	 * stands still here, so the bound counts rounds of real sleep.)
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}
}
