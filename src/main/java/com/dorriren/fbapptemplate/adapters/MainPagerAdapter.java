/*
 * Supplies the main screen's ViewPager tabs: a fragment, an upper-case title and an icon for each
 * position. FragmentPagerAdapter keeps a created fragment in the FragmentManager and calls getItem
 * only when none exists for that position. The number of pages comes from _tabCount alone.
 */
package com.dorriren.fbapptemplate.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.facebook.widget.UserSettingsFragment;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.fragments.FeedFragment;
import com.dorriren.fbapptemplate.fragments.SubmitFragment;

import java.util.Locale;

public class MainPagerAdapter extends FragmentPagerAdapter {
	/**
	 * The pager asks only for positions below this, so only the feed and share pages are shown.
	 */
	private int _tabCount = 2;
	private Context _context;
    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        _context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment. Any position other than 0 or 1 gets the user settings
        // fragment.
        Fragment fragment;
        if (position == 0) {
            fragment = new FeedFragment();
        } else if ( position == 1) {
            fragment = new SubmitFragment();
        } else {
        	fragment = new UserSettingsFragment();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return _tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are upper-cased with the device's default locale.
        Locale l = Locale.getDefault();
        String s = null;
        switch (position) {
            case 0:
                s = _context.getString(R.string.title_feed).toUpperCase(l);
                break;
            case 1:
                s = _context.getString(R.string.title_share).toUpperCase(l);
                break;
            case 2:
                s = _context.getString(R.string.title_settings).toUpperCase(l);
                break;
        }
        // Positions outside 0 to 2 give null.
        return s;
    }
    
    public int getPageIcon(int position) {
    	int icon = 0;
    	switch (position) {
    	case 0: icon = R.drawable.ic_action_smile01; break;
    	case 1: icon = R.drawable.ic_action_submit01; break;
    	case 2: icon = R.drawable.ic_action_submit01; break;
    	}
    	// Positions outside 0 to 2 give 0, which is not a resource.
    	return icon;
    }
}
