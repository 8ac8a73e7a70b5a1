/*
 * Launches MainActivity against the local test server, waits for its feed ListView, and checks the
 * rows the adapter builds for posts found by id. The row helper scrolls the list to a post and
 * returns the laid-out child, so each view is looked up afresh after a scroll. The last part calls
 * the adapter's getView with a recycled row to show that the comments toggle is kept on the
 * FeedItem rather than on the view.
 */
package com.dorriren.fbapptemplate.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedViewTest {

	/**
	 * Set once the feed has loaded; position and row both read it.
	 */
	private ListView _list;

	@After
	public void tearDown() {
		// Session's active session is static, so resetting it keeps one test's login state out of
		// the next.
		Session.setActiveSession(null);
	}

	@Test
	public void rowsShowEachKindOfPostAndToggleComments() throws Exception {
		TestSupport.startServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		_list = TestSupport.waitForFeed(activity);

		View status = row("100200300_3");
		assertEquals("Funny Dogs", text(status, R.id.tv_profile_name));
		assertEquals("Who else has a dog that snores louder than a human?", text(status, R.id.tv_photo_title));
		assertEquals(View.GONE, status.findViewById(R.id.iv_dog_photo).getVisibility());
		assertEquals(View.GONE, status.findViewById(R.id.iv_play).getVisibility());
		assertEquals(View.GONE, status.findViewById(R.id.tv_link_description).getVisibility());

		View photo = row("100200300_1");
		assertEquals("Morning zoomies!", text(photo, R.id.tv_photo_title));
		assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_dog_photo).getVisibility());
		assertEquals(View.GONE, photo.findViewById(R.id.iv_play).getVisibility());
		// A count of 1536 likes is shown with a grouping separator.
		assertEquals("1,536", text(photo, R.id.tv_likes));

		View link = row("100200300_2");
		TextView linkBlock = (TextView) link.findViewById(R.id.tv_link_description);
		assertEquals(View.VISIBLE, linkBlock.getVisibility());
		assertEquals("Your dog is the boss\nSpoiler: it is number 7.", linkBlock.getText().toString());
		URLSpan[] spans = ((Spanned) linkBlock.getText()).getSpans(0, linkBlock.length(), URLSpan.class);
		// The link text is clickable through a URLSpan that carries the post's link.
		assertEquals("https://www.example.com/dogs/1", spans[0].getURL());

		View video = row("100200300_4");
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_dog_photo).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_play).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.tv_top_comments).getVisibility()); // no comments

		// Comments: a tap on "Top comments" shows them; the state stays with the post when the row is reused.
		photo = row("100200300_1");
		TextView comments = (TextView) photo.findViewById(R.id.tv_comments);
		assertEquals(View.GONE, comments.getVisibility());
		photo.findViewById(R.id.tv_top_comments).performClick();
		assertEquals(View.VISIBLE, comments.getVisibility());
		// The commenter's name and the message are joined by a non-breaking space; trim removes
		// the surrounding whitespace.
		assertEquals("Dan Evans:\u00a0So cute <3", comments.getText().toString().trim());
		int photoPosition = position("100200300_1");
		// Passing the photo row as convertView for the link post mimics ListView recycling; the
		// link post's own state hides the comments again.
		View reused = _list.getAdapter().getView(position("100200300_2"), photo, _list);
		assertEquals(View.GONE, reused.findViewById(R.id.tv_comments).getVisibility());
		// Binding the same view back to the photo post brings its comments back, so the toggle
		// state lives with the item.
		reused = _list.getAdapter().getView(photoPosition, reused, _list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_comments).getVisibility());
		reused.findViewById(R.id.tv_top_comments).performClick();
		// The second tap hides the comments and is written to the item's _commentsVisibility.
		assertEquals(View.GONE, ((FeedItem) _list.getItemAtPosition(photoPosition))._commentsVisibility);
	}

	/**
	 * A linear scan over adapter positions; null items are skipped, and an id with no row fails
	 * the test.
	 */
	private int position(String id) {
		for (int p = 0; p < _list.getCount(); p++) {
			FeedItem item = (FeedItem) _list.getItemAtPosition(p);
			if (item != null && item._id.equals(id)) {
				return p;
			}
		}
		throw new AssertionError("no row for " + id);
	}

	/** Scrolls the list to the post's row and returns it. */
	private View row(String id) {
		int p = position(id);
		_list.setSelection(p);
		// Idling the main looper lets the layout triggered by setSelection run before the children
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible position, so the post's child sits at p
		// minus that position.
		return _list.getChildAt(p - _list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
