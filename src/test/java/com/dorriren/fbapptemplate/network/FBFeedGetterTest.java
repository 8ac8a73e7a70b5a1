/*
 * Runs FBFeedGetter with no session open, so each page is fetched from the app's own backend on
 * the test server. The load helper calls getFeed, lets the listener append each result to the
 * shared results list, and waits for the list to grow. It then returns the new entry, which is
 * null once the feed has ended. Tests cover paging to the end and the kill switch that blocks the
 * feed for a listed application guid. They also cover turning a raw page into items and keeping or
 * clearing the stored next-page link.
 */
package com.dorriren.fbapptemplate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.model.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Without a Facebook session, the feed comes through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FBFeedGetterTest {

	private FBAppTemplateApplication app;
	private FBFeedGetter getter;
	/**
	 * Shared by every load in a test; load reads its size before a call to find the entry that
	 * call adds.
	 */
	private final List<List<FeedItem>> results = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = (FBAppTemplateApplication) RuntimeEnvironment.getApplication();
		getter = new FBFeedGetter(app);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stub("reset", "{}");
	}

	/** Loads as FeedAdapter does (the kill switch is checked for the first page) and waits for the listener. */
	private List<FeedItem> load(boolean loadNext) throws Exception {
		int before = results.size();
		// A first-page load checks the kill switch, and a next-page load does not.
		getter.getFeed(loadNext, false, results::add, !loadNext);
		TestSupport.waitFor(() -> results.size() > before);
		return results.get(before);
	}

	private static List<String> ids(List<FeedItem> items) {
		List<String> ids = new ArrayList<>();
		for (FeedItem item : items) {
			ids.add(item._id.replace("100200300_", ""));
		}
		return ids;
	}

	@Test
	public void pagesLoadThroughTheBackendUntilTheEnd() throws Exception {
		List<FeedItem> first = load(false);
		assertEquals(Arrays.asList("1", "2", "3", "4", "7", "9", "10", "11", "12", "13", "14", "15"), ids(first));
		assertEquals("Funny Dogs", first.get(0)._profileName);
		assertEquals("http://localhost:8089/images/page.png", first.get(0)._profileImage);
		for (FeedItem item : first) {
			if (item._type.equals("photo")) {
				// A photo post's feed image is built from its object id, under the server's images
				// folder.
				assertEquals("http://localhost:8089/images/photo_" + item._objectId + ".png", item.getFeedImage());
			}
		}

		// Worked count: the second page holds 13 posts and the third holds 4.
		assertEquals(Arrays.asList("16", "18", "19", "20", "21", "22", "23", "24", "26", "27", "28", "29", "30"), ids(load(true)));
		assertEquals(Arrays.asList("31", "33", "34", "35"), ids(load(true)));

		// With no next page left, the listener receives null and the end-of-feed string is shown
		// as a toast.
		assertNull(load(true));
		assertEquals(app.getString(R.string.you_have_reached_end_of_feed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void killSwitchShowsItsMessageAndNoFeed() throws Exception {
		// Listing this app's own guid in killed_guids makes the first-page check stop the load.
		TestSupport.stub("settings", "{\"killed_guids\":[\"" + app.getApplicationGuid() + "\"]}");
		getter.getFeed(false, false, results::add, true);

		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("This application is no longer available.", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// The listener was never called.
		assertTrue(results.isEmpty());
	}

	@Test
	public void emptyStatusesAndCommunityPostsAreDroppedAndPagingKeepsOrClearsTheNextPage() throws Exception {
		// Quotes are written as single quotes and swapped for double quotes to keep the JSON
		// readable here.
		JSONObject page = new JSONObject(("{'feed':{'data':["
				+ "{'id':'100200300_a','type':'status','from':{'id':'100200300'}},"
				+ "{'id':'100200300_b','type':'status','message':'Hi','from':{'id':'100200300'}},"
				+ "{'id':'100200300_c','type':'photo','message':'Mine','from':{'id':'3000000000001'}}],"
				+ "'paging':{'next':'https://graph.facebook.com/v2.2/100200300/feed?limit=15&offset=15'}}}").replace('\'', '"'));
		// a is a status with no message, and c comes from another sender id; both are dropped, so
		// only b remains.
		assertEquals(Arrays.asList("b"), ids(getter.convertFeedToFeedItems(page, false)));

		// Stores the page's next-page link, which asks for offset 15 with a limit of 15.
		getter.setNextPage(page, false);
		// A refresh keeps the stored next page; a response with no paging leaves it too.
		getter.setNextPage(page, false);
		getter.setNextPage(new JSONObject("{\"data\":[]}"), true);
		// The kept link fetches the backend's second page, which starts at post 16.
		assertEquals("16", ids(load(true)).get(0));

		// A paging block without a next link clears the stored page, so the following load ends
		// the feed.
		getter.setNextPage(new JSONObject("{\"data\":[],\"paging\":{\"previous\":\"p\"}}"), true);
		assertNull(load(true));
		assertEquals(app.getString(R.string.you_have_reached_end_of_feed), ShadowToast.getTextOfLatestToast());
	}
}
