/*
 * Drives the splash screen against the test server. On launch it must store the fetched settings
 * in the default shared preferences, schedule an alarm whose broadcast carries the check action,
 * start the main screen and finish. A rotated splash must still start the main screen exactly
 * once. A third test calls Api.getAppConfig directly with a settings response that sets two keys
 * to null. Stubs are reset after each test so that a stubbed settings response does not reach
 * later tests.
 */
package com.dorriren.fbapptemplate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.network.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stub("reset", "{}");
	}

	@Test
	public void launchStoresConfigSchedulesAlarmAndOpensMain() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// Storing the settings and scheduling the alarm finish after setup returns, so the test
		// polls until both have happened before asserting.
		TestSupport.waitFor(() -> prefs.contains("ads_between_posts") && !alarms.getScheduledAlarms().isEmpty());
		assertEquals(5, prefs.getInt("ads_between_posts", 0));
		assertTrue(prefs.getBoolean("show_post_ads", false));

		// A one-element array lets the lambda, which may only capture effectively final locals,
		// hand back the intent it took from the queue.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowApp.getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		TestSupport.waitFor(splash::isFinishing);
		// The alarm's pending intent is read back through its shadow to get the broadcast intent
		// it wraps.
		Intent broadcast = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals("com.mellevio.aappfb.FB_CHECK", broadcast.getAction());
	}

	@Test
	public void aRotatedSplashOpensMainOnce() throws Exception {
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// recreate destroys and rebuilds the activity as a rotation does, so two splash instances
		// go through their start-up.
		Robolectric.buildActivity(SplashActivity.class).setup().recreate();
		// Waits up to six seconds on each thread named SplashThread, so any delayed start has
		// happened before the started-activity queue is read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SplashThread")) {
				thread.join(6000);
			}
		}
		assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		// A second queued start would mean both instances opened the main screen.
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void configLeavingOutASettingStoresTheRest() throws Exception {
		// The two keys sent as null must not reach the preferences, while the response's other
		// settings are still written.
		TestSupport.stub("settings", "{\"ads_between_posts\":null,\"show_first_ad\":null}");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		new Api(RuntimeEnvironment.getApplication()).getAppConfig();
		// show_post_ads appearing marks that the asynchronous write has finished.
		TestSupport.waitFor(() -> prefs.contains("show_post_ads"));
		assertFalse(prefs.contains("ads_between_posts"));
		assertFalse(prefs.contains("show_first_ad"));
		assertTrue(prefs.getBoolean("show_botom_ad", false));
	}
}
