/*
 * Checks where the feed list places ad rows among posts, given the ad settings held in the default
 * shared preferences. It runs once with the defaults, then with no leading ad and a gap of three.
 * Each pass builds a fresh main screen, so the adapter reads the preferences again. Each pass also
 * checks that all twelve posts of the first page still appear, in order, between the ads.
 */
package com.dorriren.fbapptemplate.adapters;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.view.FeedAdsView;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedAdapterWithAds2Test {

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	@Test
	public void adRowsSitWhereTheStoredSettingsPutThem() throws Exception {
		TestSupport.startServer();
		// Defaults: an ad first and at every 5th row; the 12 posts of page 1 all get a row.
		assertEquals(Arrays.asList(0, 5, 10), adPositions());

		// commit writes synchronously, so the main screen built next reads the new values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("show_first_ad", false).putInt("ads_between_posts", 3).commit();
		// Worked example: ads sit at multiples of the gap, and 0 is left out when show_first_ad is
		// false. With a gap of 3 that gives 3, 6, 9, 12 and 15, and the twelve posts fill
		// positions 0 to 16 around them.
		assertEquals(Arrays.asList(3, 6, 9, 12, 15), adPositions());
	}

	/** Starts the main screen, checks every post has its row, and returns the ad rows' positions. */
	private static List<Integer> adPositions() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = TestSupport.waitForFeed(activity);
		List<Integer> ads = new ArrayList<Integer>();
		List<String> posts = new ArrayList<String>();
		for (int p = 0; p < list.getCount(); p++) {
			// Passing a null convertView builds a fresh row, so its class tells whether the
			// position holds an ad or a post.
			View row = list.getAdapter().getView(p, null, list);
			if (row instanceof FeedAdsView) {
				ads.add(p);
				assertEquals("Funny Dogs", ((TextView) row.findViewById(R.id.tv_ad_title)).getText().toString());
			} else {
				// Stripping the page prefix leaves the short post number compared below.
				posts.add(((FeedItem) list.getItemAtPosition(p))._id.replace("100200300_", ""));
			}
		}
		assertEquals(Arrays.asList("1", "2", "3", "4", "7", "9", "10", "11", "12", "13", "14", "15"), posts);
		return ads;
	}
}
