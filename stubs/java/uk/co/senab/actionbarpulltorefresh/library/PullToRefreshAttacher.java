/*
 * Stand-in for ActionBar-PullToRefresh's
 * uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher, which no registry serves. A
 * small pull-down detector with no header view and no animation: a drag that starts with the
 * refreshable view scrolled to its top and ends, on release, more than a third of the view's height
 * lower starts a refresh and calls the view's OnRefreshListener. While refreshing, further pulls do
 * nothing; setRefreshComplete ends the refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.Map;
import java.util.WeakHashMap;

public class PullToRefreshAttacher implements View.OnTouchListener {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	private final Map<View, OnRefreshListener> _refreshableViews = new WeakHashMap<View, OnRefreshListener>();
	private boolean _refreshing = false;
	private boolean _pulling = false;
	private float _pullStartY;

	/**
	 * The real library puts its header in the activity's window; this stand-in shows none.
	 */
	public PullToRefreshAttacher(Activity activity) {
	}

	/**
	 * Sets this attacher as the view's OnTouchListener.
	 */
	public void addRefreshableView(View view, OnRefreshListener refreshListener) {
		_refreshableViews.put(view, refreshListener);
		view.setOnTouchListener(this);
	}

	public boolean isRefreshing() {
		return _refreshing;
	}

	public void setRefreshComplete() {
		_refreshing = false;
	}

	/**
	 * Watches the touches only; returns false so the view still scrolls as usual.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// A pull starts where the view is first seen at its top during the drag.
			if (!_pulling && !_refreshing && isAtTop(view)) {
				_pulling = true;
				_pullStartY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (_pulling && !_refreshing && event.getY() - _pullStartY > view.getHeight() / 3f) {
				OnRefreshListener listener = _refreshableViews.get(view);
				_refreshing = true;
				if (listener != null) {
					listener.onRefreshStarted(view);
				}
			}
			_pulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			_pulling = false;
			break;
		}
		return false;
	}

	private static boolean isAtTop(View view) {
		if (!(view instanceof AbsListView)) {
			return view.getScrollY() <= 0;
		}
		AbsListView list = (AbsListView) view;
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}
}
