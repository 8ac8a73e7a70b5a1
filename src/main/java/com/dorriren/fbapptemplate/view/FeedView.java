/*
 * Shows one feed post in a list row and turns its buttons into social actions on that post.
 * onFinishInflate looks up the child views once and wires the listeners, and showFeed then fills
 * them from an item. showFeed sets every view on each call because rows are reused for other
 * items. Each button click builds a new FBSocialActions for the item shown last, which requires
 * the view's context to be a MainActivity. Whether the comments are open is kept in the item
 * itself, so that state follows the post when a row is recycled.
 */
package com.dorriren.fbapptemplate.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBSocialActions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One feed row (root of list_fb_feed). Rows are recycled, so every call to showFeed sets each
 * view from the item it is given.
 */
public class FeedView extends LinearLayout {

    /**
     * The item from the last showFeed call. The click listeners read it at the time of the click,
     * not when they are wired.
     */
    private FeedItem _item;
    private TextView _tvProfileName;
    private ImageView _ivProfileImage;
    private TextView _tvPhotoTitle;
    private ImageView _ivDogPhoto;
    private ImageView _ivPlay;
    private TextView _tvLinkDescription;
    private TextView _tvLikes;
    private TextView _tvTopComments;
    private TextView _tvComments;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
        _ivProfileImage = (ImageView) findViewById(R.id.iv_profile_image);
        _tvPhotoTitle = (TextView) findViewById(R.id.tv_photo_title);
        _ivDogPhoto = (ImageView) findViewById(R.id.iv_dog_photo);
        _ivPlay = (ImageView) findViewById(R.id.iv_play);
        _tvLinkDescription = (TextView) findViewById(R.id.tv_link_description);
        _tvLikes = (TextView) findViewById(R.id.tv_likes);
        _tvTopComments = (TextView) findViewById(R.id.tv_top_comments);
        _tvComments = (TextView) findViewById(R.id.tv_comments);

        // Lets the user tap links in the HTML description.
        _tvLinkDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // The shown/hidden state lives in the item, so a recycled row shows it right.
        _tvTopComments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between VISIBLE and GONE. Any other stored value, such as INVISIBLE,
                // opens to VISIBLE.
                _item._commentsVisibility = _item._commentsVisibility == View.VISIBLE ? View.GONE : View.VISIBLE;
                _tvComments.setVisibility(_item._commentsVisibility);
            }
        });

        findViewById(R.id.btn_like).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocialActions().like();
            }
        });
        findViewById(R.id.btn_comment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocialActions().comment();
            }
        });
        findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocialActions().share5();
            }
        });
        findViewById(R.id.btn_share2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocialActions().share();
            }
        });
    }

    private FBSocialActions getSocialActions() {
        // A new object is built for each click, so it always acts on the current item.
        return new FBSocialActions((MainActivity) getContext(), _item);
    }

    public void showFeed(FeedItem item) {
        _item = item;
        ImageLoader imageLoader = ImageLoader.getInstance();

        _tvProfileName.setText(item._profileName);
        imageLoader.displayImage(item._profileImage, _ivProfileImage);

        _tvPhotoTitle.setText(item.getShortMessage());

        String feedImage = item.getFeedImage();
        if (feedImage == null) {
            // Cancelling stops an earlier load for this reused view from filling in an old picture
            // after the row shows a post without one.
            imageLoader.cancelDisplayTask(_ivDogPhoto);
            _ivDogPhoto.setImageDrawable(null);
            _ivDogPhoto.setVisibility(View.GONE);
        } else {
            // Made visible again because a reused row may have been hidden for an earlier post.
            _ivDogPhoto.setVisibility(View.VISIBLE);
            imageLoader.displayImage(feedImage, _ivDogPhoto);
        }
        _ivPlay.setVisibility(item.getPlayIconVisibility());

        // The description is HTML, so its markup and links are rendered instead of shown as plain
        // text.
        _tvLinkDescription.setText(Html.fromHtml(item.getFeedDescriptionForLink()));
        _tvLinkDescription.setVisibility(item.getFeedDescriptionVisibility());

        _tvLikes.setText(item._likesNo);

        String comments = item.getCommentsString();
        _tvComments.setText(Html.fromHtml(comments));
        _tvComments.setVisibility(item._commentsVisibility);
        // The toggle shows only when there is comment text. TextUtils.isEmpty also treats null as
        // empty.
        _tvTopComments.setVisibility(TextUtils.isEmpty(comments) ? View.GONE : View.VISIBLE);
    }
}
