/*
 * Checks that the main screen's action bar tabs and its view pager stay in step. After the feed
 * has loaded, it checks the two tabs' labels and icons. It then selects a tab and checks the
 * pager's page, and finally moves the pager and checks the selected tab. The active session is
 * cleared after each test, so the next test starts signed out.
 */
package com.dorriren.fbapptemplate.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		// The active session is held statically by the SDK, so clearing it keeps a session opened
		// here from carrying into later tests in the same run.
		Session.setActiveSession(null);
	}

	@Test
	public void tabsAndPagesFollowEachOther() throws Exception {
		// The server must be running before the activity is built, because setup starts the feed
		// load; waitForFeed then blocks until the list is filled.
		TestSupport.startServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitForFeed(activity);
		ActionBar bar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		assertEquals(2, bar.getTabCount());
		assertEquals("FEED", bar.getTabAt(0).getText());
		assertEquals("SHARE", bar.getTabAt(1).getText());
		assertEquals(R.drawable.ic_action_smile01, shadowOf(bar.getTabAt(0).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_action_submit01, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());

		bar.getTabAt(1).select();
		// Idling the main looper runs any work the tab selection posted, so the pager has moved
		// before its page is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, bar.getSelectedNavigationIndex());
	}
}
