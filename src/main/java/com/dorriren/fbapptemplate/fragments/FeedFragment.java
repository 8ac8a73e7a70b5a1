/*
 * Shows a feed list whose adapter is owned by the host MainActivity, and asks that adapter for
 * more items on pull-to-refresh and when the user scrolls near the end. onCreateView must run
 * first because it creates the ListView that onActivityCreated then hands to the activity's
 * pull-to-refresh attacher, the adapter and the endless-scroll listener. Each load request first
 * switches on the activity's progress indicator. onResume reports a screen view to the
 * application's analytics tracker.
 */
package com.dorriren.fbapptemplate.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.adapters.FeedAdapter;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FeedFragment extends ListFragment {

	private final static String SCREEN_LABEL = "Feed Screen";
	private MainActivity _activity;
	private ListView _listView;
	private FeedAdapter _adapter;
	private PullToRefreshAttacher _pullToRefreshAttacher;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_activity = (MainActivity) getActivity();
		_pullToRefreshAttacher = _activity.getPullToRefreshAttacher();

		// Pull-to-refresh is optional: with no attacher from the activity the list only grows by
		// scrolling. The refresh callback runs later, by which time _adapter has been set below.
		if (_pullToRefreshAttacher != null && _listView != null) {

			_pullToRefreshAttacher.addRefreshableView(_listView,
					new PullToRefreshAttacher.OnRefreshListener() {
						@Override
						public void onRefreshStarted(View view) {
							_activity.setProgressVisible(true);
							_adapter.loadFeed(false);
						}
					});
		}

		_activity.setProgressVisible(true);
		_adapter = _activity.getAdapter();
		setListAdapter(_adapter);
		_listView.setOnScrollListener(new EndlessScrollListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		_listView = (ListView) inflater.inflate(R.layout.fragment_feed, parent,
				false);
		return _listView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker gaTracker = ((FBAppTemplateApplication) _activity
				.getApplication()).getGaTracker();
		gaTracker.set(Fields.SCREEN_NAME, SCREEN_LABEL);
		gaTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Requests the next page when the rows left below the visible ones are within the threshold,
	 * and then waits until the item count grows before it can request again.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int _visibleThreshold = 4;
		private int _previousTotal = 0;
		private boolean _loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			_visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A load counts as finished only once the total rises above the last recorded total,
			// so repeated scroll events during a load do not trigger duplicate requests.
			if (_loading) {
				if (totalItemCount > _previousTotal) {
					_loading = false;
					_previousTotal = totalItemCount;
				}
			}
			// Example with threshold 4: 20 items, 6 visible, first visible 10 gives 14 <= 14, so a
			// load starts. A list of exactly one item never triggers one.
			if (!_loading
					&& totalItemCount != 1
					&& (totalItemCount - visibleItemCount) <= (_visibleThreshold + firstVisibleItem)) {
				_activity.setProgressVisible(true);
				_adapter.loadFeed(true);
				_loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
