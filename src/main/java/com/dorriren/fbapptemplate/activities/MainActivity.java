package com.dorriren.fbapptemplate.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.adapters.FeedAdapter;
import com.dorriren.fbapptemplate.adapters.FeedAdapterWithAds2;
import com.dorriren.fbapptemplate.adapters.MainPagerAdapter;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The main screen: the pages of MainPagerAdapter as action-bar tabs over the ViewPager. It holds
 * the feed adapter shared with FeedFragment and routes Facebook session changes to the callback
 * last set by FBSocialActions.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener, FeedAdapter.Listener {

    private ViewPager _viewPager;
    private FeedAdapterWithAds2 _adapter;
    private PullToRefreshAttacher _pullToRefreshAttacher;
    private UiLifecycleHelper _uiHelper;
    private Session.StatusCallback _fbSessionStatusCallback;

    private Session.StatusCallback _sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (_fbSessionStatusCallback != null) {
                _fbSessionStatusCallback.call(session, state, exception);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        _uiHelper = new UiLifecycleHelper(this, _sessionCallback);
        _uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        _pullToRefreshAttacher = new PullToRefreshAttacher(this);

        final MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        _viewPager = (ViewPager) findViewById(R.id.pager);
        _viewPager.setAdapter(pagerAdapter);
        // A swipe selects the page's tab; a tab selects its page in onTabSelected.
        _viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setIcon(pagerAdapter.getPageIcon(i))
                    .setTabListener(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _uiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _uiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands results of fragment requests (SubmitFragment) to the fragment; the Facebook
        // login and permission results go to the active session.
        super.onActivityResult(requestCode, resultCode, data);
        _uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Session state changes and login results go to the callback set last.
     */
    public void setFBSessionStatusCallback(Session.StatusCallback callback) {
        _fbSessionStatusCallback = callback;
    }

    /**
     * The feed adapter, made on the first call; it starts loading the first page at once.
     */
    public FeedAdapterWithAds2 getAdapter() {
        if (_adapter == null) {
            _adapter = new FeedAdapterWithAds2(this, this);
        }
        return _adapter;
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return _pullToRefreshAttacher;
    }

    public void setProgressVisible(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void onFeedSuccess(boolean loadNext) {
        setProgressVisible(false);
        _pullToRefreshAttacher.setRefreshComplete();
    }

    @Override
    public void onFeedError() {
        setProgressVisible(false);
        _pullToRefreshAttacher.setRefreshComplete();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        _viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
