/*
 * Drives the receiver with the same broadcast the alarm sends, against the local test server, and
 * checks the notification flow. The first check only records the newest post. A post uploaded
 * afterwards gives one notification that opens SplashActivity. A repeat check on the same post
 * gives none.
 */
package com.dorriren.fbapptemplate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorriren.fbapptemplate.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNotificationManager;

/** The alarm's broadcast checks the newest post and tells of a new one. */
@RunWith(RobolectricTestRunner.class)
public class FeedReceiverTest {

	private FBAppTemplateApplication app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = (FBAppTemplateApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Reloads the server's data so that each test starts from the same newest post.
		TestSupport.stub("reset", "{}");
	}

	/** Sends the broadcast the alarm sends and waits until the receiver has finished. */
	private void check() throws Exception {
		// Uses the action from the app's settings so that the broadcast reaches the receiver
		// registered for it, which is taken from the first match.
		Intent intent = new Intent(app, FeedReceiver.class).setAction(app.getFB_CHECK_ACTION());
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(intent).get(0);
		app.sendBroadcast(intent);
		// Running the main looper delivers the broadcast. The fetch then finishes on other
		// threads, so the wait below polls until finish has been called on goAsync's result.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
		TestSupport.waitFor(() -> result.getFuture().isDone());
	}

	@Test
	public void aNewPostGivesOneNotificationThatOpensTheApp() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		check();
		assertEquals(0, notifications.size());

		TestSupport.uploadPhoto("A new pup joined the pack!");
		check();
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Funny Dogs", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new pup joined the pack!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// After the notifications are cleared, a third check on the same newest post must post
		// nothing, since its id is already stored.
		manager.cancelAll();
		check();
		assertEquals(0, notifications.size());
	}
}
