/*
 * Opens an active session from a ready token that holds both publish permissions, then loads the
 * first feed page through FBFeedGetter. It checks which posts the page yields, that each photo
 * post's source differs from its picture, and which image files those sources name. The listener
 * appends each page to a list that the test polls. tearDown closes and clears the session so later
 * tests start signed out.
 */
package com.dorriren.fbapptemplate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With an open Facebook session, the first page comes from the Graph API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FBFeedGetterGraphTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	@Test
	public void firstPageWithOpenSessionComesFromGraphWithFullSizePhotoSources() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The token comes from a test user and carries both publish permissions; the two nulls
		// pass no expiry or refresh date.
		Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(
				"token", null, null, AccessTokenSource.TEST_USER, Arrays.asList("publish_actions", "publish_stream")), null);
		List<List<FeedItem>> got = new ArrayList<>();
		// false asks for the first page rather than the next, and true as the last argument checks
		// the kill switch, as any first-page load does.
		new FBFeedGetter(app).getFeed(false, false, got::add, true);
		TestSupport.waitFor(() -> !got.isEmpty());

		List<String> ids = new ArrayList<>();
		List<String> photoSources = new ArrayList<>();
		for (FeedItem item : got.get(0)) {
			ids.add(item._id.substring("100200300_".length()));
			if (item._type.equals("photo")) {
				// The full-size source must differ from the picture shown in the row.
				assertNotEquals(item._picture, item._source);
				photoSources.add(item._source);
			}
		}
		assertEquals(Arrays.asList("1", "2", "3", "4", "7", "9", "10", "11", "12", "13", "14", "15"), ids);
		// Only the four photo posts add a source, in feed order, each naming a file in the
		// server's images folder.
		String images = "http://localhost:8089/images/";
		assertEquals(Arrays.asList(images + "photo_4000000000001.png", images + "photo_4000000000002.png",
				images + "photo_4000000000004.png", images + "photo_4000000000005.png"), photoSources);
	}
}
