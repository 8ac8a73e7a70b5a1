package com.dorriren.fbapptemplate;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.activities.SplashActivity;
import com.dorriren.fbapptemplate.model.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): runs the stand-in server, launches SplashActivity under Robolectric,
 * opens the activity it starts, and prints what the main screen shows once the feed is in. Not part
 * of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		Robolectric.buildActivity(SplashActivity.class).setup();
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		ListView list = TestSupport.waitForFeed(main);

		ActionBar actionBar = main.getActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			System.out.println("[tab] " + actionBar.getTabAt(i).getText());
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FeedItem item = (FeedItem) list.getAdapter().getItem(i);
			if (item == null) {
				TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_ad_title);
				System.out.println(i + " [ad] " + title.getText());
			} else {
				System.out.println(i + " " + item._profileName + " | " + item._type + " | " + item._message + " | likes " + item._likesNo);
			}
		}
	}
}
