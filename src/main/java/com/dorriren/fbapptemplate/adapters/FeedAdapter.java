/*
 * Loads posts from FBFeedGetter into this list adapter and shows each row as a FeedView. The
 * constructor starts the first load itself, and later loads go through loadFeed. The getter
 * replies through a callback, and each reply is posted to the UI thread before the adapter
 * changes, because ArrayAdapter contents must only be changed there. The caller's Listener is told
 * the result after the rows change and the toast is shown.
 */
package com.dorriren.fbapptemplate.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBFeedGetter;
import com.dorriren.fbapptemplate.view.FeedView;

import java.util.List;

public class FeedAdapter extends ArrayAdapter<FeedItem>
{

    /**
     * Subclasses use these directly.
     */
    protected Activity _activity;
    protected LayoutInflater _inflater;
    /**
     * Cached first item, filled lazily by getFirstItem.
     */
    protected FeedItem _item;
    private Listener _listener;

    private FBFeedGetter fb;

    public FeedAdapter(Activity activity, Listener listener)
    {
        super(activity, android.R.layout.simple_list_item_2);
        _inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _activity = activity;
        _listener = listener;
        // The getter is created before loadFeed runs, because loadFeed uses it.
        fb = new FBFeedGetter(activity);
        // The first page is requested at construction, so a Listener must be ready before the
        // adapter is built.
        loadFeed(false);
    }

    public interface Listener
    {
        public void onFeedSuccess(boolean loadNext);
        public void onFeedError();
    }

    public void loadFeed(final boolean loadNext)
    {

        // The last argument is true only for a refresh (loadNext false).
        fb.getFeed(loadNext, false, new FBFeedGetter.Listener() {
			
			@Override
			public void onFeedGet(final List<FeedItem> feed) {
				// A null or empty reply counts as an error for both refresh and next-page loads,
				// so the rows stay as they are.
				if (feed == null || feed.isEmpty()) {
					_activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							_listener.onFeedError();
						}
					});
				} else {
					_activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							 int size = 0;
	                            // A refresh into a non-empty list keeps only items whose _id is
	                            // not present yet. They are appended after the existing rows. A
	                            // first load or a next page adds every item without checking.
	                            if (getCount() > 0 && !loadNext) {
	                                for (FeedItem item : feed) {
	                                    if (!isItemAlreadyInAdapter(item)) {
	                                        FeedAdapter.this.add(item);
	                                        size++;
	                                    }
	                                }
	                            } else {
	                                for (FeedItem item : feed){
	                                    FeedAdapter.this.add(item);
	                                    size++;
	                                }
	                            }

	                            // size counts only the rows added. For example, a refresh that
	                            // returns 10 items, of which 7 are already shown, reports "3 items
	                            // loaded".
	                            if (size > 0) {
	                                if (loadNext) {
	                                    Toast.makeText(_activity, String.format("Next %s items loaded", size), Toast.LENGTH_SHORT).show();
	                                } else {
	                                    Toast.makeText(_activity, String.format("%s items loaded", size), Toast.LENGTH_SHORT).show();
	                                }
	                            } else {
	                                if (loadNext) {
	                                    Toast.makeText(_activity, R.string.you_have_reached_end_of_feed, Toast.LENGTH_SHORT).show();
	                                } else {
	                                    Toast.makeText(_activity, R.string.no_new_items, Toast.LENGTH_SHORT).show();
	                                }
	                            }

	                            // Runs on the UI thread after the rows are added.
	                            _listener.onFeedSuccess(loadNext);
	                        }
						
						});
				}
				
			}
		}, !loadNext);

    }

    /**
     * Linear scan that matches on _id with equals() and skips null rows, so each check costs one
     * pass over the list.
     */
    protected boolean isItemAlreadyInAdapter(FeedItem item)
    {
        boolean result = false;
        for (int i = 0; i < getCount(); i++)
        {
            FeedItem oldItem = getItem(i);
            if (oldItem != null && oldItem._id.equals(item._id))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FeedView view;

        // A recycled row is reused as it is. R.layout.list_fb_feed must therefore have a FeedView
        // as its root.
        if (convertView == null)
        {
            view = (FeedView) _inflater.inflate(R.layout.list_fb_feed, parent, false);
        }
        else
        {
            view = (FeedView) convertView;
        }

        FeedItem item = getItem(position);

        view.showFeed(item);

        return view;
    }

    /**
     * Once set, the value is never refreshed, even if the rows change later.
     */
    public FeedItem getFirstItem()
    {
        if (_item == null && getCount() > 0)
        {
            _item = getItem(0);
        }
        return _item;
    }
}
