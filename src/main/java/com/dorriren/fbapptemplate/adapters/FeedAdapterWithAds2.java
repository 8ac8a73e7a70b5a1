/*
 * Interleaves ad rows with the posts loaded by FeedAdapter, based on three shared preferences read
 * once at construction. Every position the list sees is an ad-inclusive position. isItemAnAd picks
 * out the ad slots, and getOffsetPosition maps every other position to an index in the underlying
 * post list. getItem, isEnabled and getItemViewType all route through this mapping. Ad rows get
 * their own view type and show the cached first post.
 */
package com.dorriren.fbapptemplate.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.view.FeedAdsView;

public class FeedAdapterWithAds2 extends FeedAdapter {
    
    private static final String LOGTAG = FeedAdapterWithAds2.class.getName();
    private boolean _showPostAds;
    private int _adsRepeat;
    private boolean _firstItemAd;

    public FeedAdapterWithAds2(Activity activity, Listener listener) {
        super(activity, listener);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        _showPostAds = pref.getBoolean("show_post_ads", true);
        // Must be above one; positions are divided by it and the row count by it minus one.
        _adsRepeat = pref.getInt("ads_between_posts", 5);
        _firstItemAd = pref.getBoolean("show_first_ad", true);
    }

    @Override
    public int getCount() {
        // Posts plus the ads up to the last post plus the leading ad. Ads sit at every _adsRepeat-th
        // position, so each ad after the first rows comes with _adsRepeat - 1 posts. 12 posts,
        // repeat 5, first ad on: 12 + 2 + 1 = 15.
        return !_showPostAds ? super.getCount() :  super.getCount() + (Math.max(0, super.getCount() - (_firstItemAd ? 1 : 2)) / (_adsRepeat - 1)) + ((_firstItemAd && super.getCount() > 0 ) ? 1 : 0);
    }

    @Override
    public FeedItem getItem(int position)
    {
        // Ad slots return null. Because FeedAdapter.getView calls this overridden getItem, a post
        // row passes its ad-inclusive position straight through.
        return isItemAnAd(position) ? null : super.getItem(getOffsetPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        Log.d(LOGTAG, "POSITION View=" + position);
        if (isItemAnAd(position)) {
            FeedAdsView feedAdsView;
            if (convertView == null) {
                // The ad layout's root must be a FeedAdsView. getItemViewType gives ads a separate
                // type, so a recycled convertView here is always an ad view.
                feedAdsView = (FeedAdsView) _inflater.inflate(R.layout.list_simple_ads, parent, false);
                view = feedAdsView;
            }
            else {

                feedAdsView = ((FeedAdsView) convertView);
                view = feedAdsView;
            }

            FeedItem item = getFirstItem();

            feedAdsView.showFeed(item);

        }
        else {
            // FeedAdapter.getView resolves the post through the overridden getItem.
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    @Override
    protected boolean isItemAlreadyInAdapter(FeedItem item)
    {
        boolean result = false;
        // Scans the raw post list through super, because the overridden getCount and getItem would
        // add ad slots and return null for them.
        for (int i = 0; i < super.getCount(); i++)
        {
            FeedItem oldItem = super.getItem(i);
            if (oldItem != null && oldItem._id.equals(item._id))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public FeedItem getFirstItem(){
        if (_item == null && super.getCount() > 0)
        {
            // Walks the ad-inclusive positions and skips the null ad slots, so the result is the
            // first post. Like the base version, it is cached once.
            for ( int i = 0; i < getCount(); i++ ) {
                _item = getItem(i);
                if ( _item != null ) {
                    break;
                }
            }
        }
        return _item;
    }
    
    @Override
    public boolean areAllItemsEnabled() { return false; }

    @Override
    public boolean isEnabled(int position) { return !isItemAnAd(position) && super.isEnabled(getOffsetPosition(position)); }

    @Override
    public long getItemId(int position) { return position; }
    
    /**
     * With repeat 5 and the first ad on, ads sit at 0, 5, 10. With the first ad off, they sit at
     * 5, 10.
     */
    private boolean isItemAnAd(int position) {
        boolean ad = false;
        if ( _showPostAds ) {
            if ( _firstItemAd ) {
                ad = position >= 0 && position % _adsRepeat == 0;
            } else {
                ad = position > 0 && position % _adsRepeat == 0;
            }
        }
        return ad;
    }

    /**
     * Example with repeat 5 and the first ad on: position 6 gives 6 - 1 - 1 = 4, the fifth post.
     * With the first ad off, it gives 6 - 1 - 0 = 5.
     */
    private int getOffsetPosition(int position) {
        return _showPostAds ? position - (position / _adsRepeat) - ((_firstItemAd)?1:0) : position;
    }

    @Override
    public int getViewTypeCount() { return !_showPostAds ? super.getViewTypeCount() :  super.getViewTypeCount() + 1; }

    @Override
    public int getItemViewType(int position) {
        // The ad type id is one past the base adapter's highest type, which matches the extra type
        // counted in getViewTypeCount.
        return isItemAnAd(position) ? super.getViewTypeCount() : super.getItemViewType(getOffsetPosition(position));
    }
    
    
}
