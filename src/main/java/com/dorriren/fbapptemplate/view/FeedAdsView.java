package com.dorriren.fbapptemplate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.model.FeedItem;

/**
 * An ad row (root of list_simple_ads). Ads are a service that is not rebuilt here, so the ad slot
 * is a plain placeholder in the layout; only the title is set.
 */
public class FeedAdsView extends LinearLayout {

    public FeedAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * item is null until the list holds a post.
     */
    public void showFeed(FeedItem item) {
        TextView title = (TextView) findViewById(R.id.tv_ad_title);
        title.setText(item == null ? null : item._profileName);
    }
}
