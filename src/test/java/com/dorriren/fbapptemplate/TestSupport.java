package com.dorriren.fbapptemplate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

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
