/*
 * Exercises the feed list's two loading gestures on a main screen whose first page has already
 * loaded. Pulling down from the top fetches newer posts, and scrolling to the last row fetches the
 * next older page until the feed runs out. Each gesture's outcome is read from the toast it shows.
 * The helpers therefore count the shown toasts before acting and wait for that count to grow. The
 * session is cleared and the server stubs are reset after each test, because the photo upload
 * changes what the server serves.
 */
package com.dorriren.fbapptemplate.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

	private ListView _list;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		_list = TestSupport.waitForFeed(activity);
	}

	@After
	public void tearDown() throws Exception {
		Session.setActiveSession(null);
		TestSupport.stub("reset", "{}");
	}

	@Test
	public void pullAddsOnlyTheUnseenPost() throws Exception {
		int rows = _list.getCount();
		// The upload adds one post that the list does not hold yet.
		TestSupport.uploadPhoto("A brand new dog");
		pullAndWaitForToast();
		assertEquals("1 items loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(rows + 2, _list.getCount()); // the new post and the ad at position 15
		assertEquals("A brand new dog", lastPost()._message);

		// A second pull finds nothing new, so the row count stays the same.
		pullAndWaitForToast();
		assertEquals("No new items.", ShadowToast.getTextOfLatestToast());
		assertEquals(rows + 2, _list.getCount());
	}

	@Test
	public void scrollingNearTheEndLoadsTheNextPage() throws Exception {
		scrollToEndAndWaitForToast();
		// Worked numbers: the second page adds 13 posts ending with post 30, and the third adds 4
		// ending with post 35.
		assertEquals("Next 13 items loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("100200300_30", lastPost()._id);

		scrollToEndAndWaitForToast();
		assertEquals("Next 4 items loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("100200300_35", lastPost()._id);

		// Once the last page is in, a further scroll only reports the end and adds no rows.
		int rows = _list.getCount();
		scrollToEndAndWaitForToast();
		assertEquals("You have reached the end of the feed.", ShadowToast.getTextOfLatestToast());
		assertEquals(rows, _list.getCount());
	}

	private FeedItem lastPost() {
		return (FeedItem) _list.getItemAtPosition(_list.getCount() - 1);
	}

	/** A drag from the top of the list down to its bottom, as a finger pulls it. */
	private void pullAndWaitForToast() throws Exception {
		// Counting before the gesture lets the wait detect this pull's toast even when its text
		// matches an earlier one.
		final int toasts = ShadowToast.shownToastCount();
		long t = SystemClock.uptimeMillis();
		// The drag runs down the list's horizontal centre, from 5 pixels below the top, through
		// the middle, to the last pixel row.
		float x = _list.getWidth() / 2f, bottom = _list.getHeight() - 1;
		// All four events share the down time t and are spaced 50 ms apart, with no meta keys
		// held.
		_list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		_list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, bottom / 2, 0));
		_list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, bottom, 0));
		_list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, bottom, 0));
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	private void scrollToEndAndWaitForToast() throws Exception {
		final int toasts = ShadowToast.shownToastCount();
		// Selecting the last row scrolls the list to its end; idling the main looper runs the
		// scroll handling posted there before the wait starts.
		_list.setSelection(_list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}
}
