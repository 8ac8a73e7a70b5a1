/*
 * Reads the app's settings once, in onCreate, from the meta-data of its own manifest entry, turns
 * each into text, and keeps them in fields that the getters return for the rest of the process.
 * onCreate also hands the Facebook app id to the SDK's batch requests and initializes the shared
 * ImageLoader, so both are ready before other components use them. Two Analytics trackers, one for
 * each tracking-id string resource, are built on first use, and the event methods send through one
 * or the other. canPost is the only exposed value that can change after start, and it lives only
 * in memory.
 */
package com.dorriren.fbapptemplate;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.mellevio.aappfb.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's settings, read once from the manifest's meta-data, and its two Analytics trackers.
 */
public class FBAppTemplateApplication extends Application {

	private static final String TAG = FBAppTemplateApplication.class.getSimpleName();

	/**
	 * Each string is null when its key is missing from the meta-data, and all of them are written
	 * only in onCreate.
	 */
	private String _fbCheckAction;
	private String _tapJoyAppId;
	private String _tapJoySecretKey;
	private String _fbAppId;
	private String _backendUrl;
	private String _configUrl;
	private String _applicationGuid;
	private String _fbPageId;
	private boolean _showFromCommunity;
	private String _profileName;
	private String _pageLink;
	private String _profilePhotoUrl;
	private String _applicationNameForMail;
	private String _shareViaThisApp;

	/**
	 * Starts true on every process start, and only setCanPost changes it.
	 */
	private boolean _canPost = true;

	private Tracker _gaTracker;
	private Tracker _gaTrackerAlternate;

	@Override
	public void onCreate() {
		super.onCreate();

		// Stays null if the lookup fails or the manifest has no meta-data. Both cases fall back to
		// an empty Bundle, so every setting reads as null instead of throwing.
		Bundle metaData = null;
		try {
			metaData = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Cannot read the manifest's meta-data", e);
		}
		if (metaData == null) {
			metaData = new Bundle();
		}

		_fbAppId = getSetting(metaData, "com.facebook.sdk.ApplicationId");
		_fbPageId = getSetting(metaData, "fb_page_id");
		_backendUrl = getSetting(metaData, "backend_url");
		_configUrl = getSetting(metaData, "config_url");
		_applicationGuid = getSetting(metaData, "application_guid");
		_fbCheckAction = getSetting(metaData, "fb_check_action");
		// parseBoolean is true only for "true" in any letter case, so a missing key gives false. A
		// Boolean true stored in the meta-data comes through getSetting as "true".
		_showFromCommunity = Boolean.parseBoolean(getSetting(metaData, "show_from_community"));
		_profileName = getSetting(metaData, "profile_name");
		_pageLink = getSetting(metaData, "page_link");
		_profilePhotoUrl = getSetting(metaData, "profile_photo_url");
		_applicationNameForMail = getSetting(metaData, "application_name_for_mail");
		_shareViaThisApp = getSetting(metaData, "share_via_this_app");
		_tapJoyAppId = getSetting(metaData, "tapjoy_app_id");
		_tapJoySecretKey = getSetting(metaData, "tapjoy_secret_key");

		// Requests sent without a session (the feed's photo requests) need the app id in a batch.
		Request.setDefaultBatchApplicationId(_fbAppId);
		// The feed rows and the new-post notification load their pictures through it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * A meta-data value as text. The manifest's values may be stored as Boolean, Integer or
	 * String, so the value is read as an Object.
	 */
	private static String getSetting(Bundle metaData, String key) {
		Object value = metaData.get(key);
		// String.valueOf turns a stored Integer 42 into "42" and a Boolean false into "false". A
		// missing key stays null rather than becoming "null".
		return value == null ? null : String.valueOf(value);
	}

	public String getFB_CHECK_ACTION() {
		return _fbCheckAction;
	}

	public String getTapJoyAppId() {
		return _tapJoyAppId;
	}

	public String getTapJoySecretKey() {
		return _tapJoySecretKey;
	}

	public String getFBAppId() {
		return _fbAppId;
	}

	public String getBackendUrl() {
		return _backendUrl;
	}

	public String getConfigUrl() {
		return _configUrl;
	}

	public String getApplicationGuid() {
		return _applicationGuid;
	}

	public String getFBPageID() {
		return _fbPageId;
	}

	public boolean showFromCommunity() {
		return _showFromCommunity;
	}

	public String getProfileNameString() {
		return _profileName;
	}

	public String getPageLinkString() {
		return _pageLink;
	}

	public String getProfilePhotoUrlString() {
		return _profilePhotoUrl;
	}

	public String getApplicationNameForMail() {
		return _applicationNameForMail;
	}

	public String getShareViaThisAppString() {
		return _shareViaThisApp;
	}

	public boolean canPost() {
		return _canPost;
	}

	public void setCanPost(boolean canPost) {
		_canPost = canPost;
	}

	/** The tracker for ga_trackingId. */
	public synchronized Tracker getGaTracker() {
		// Built on the first call. The method is synchronized so that concurrent first calls share
		// one instance.
		if (_gaTracker == null) {
			_gaTracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		}
		return _gaTracker;
	}

	/** The tracker for ga_trackingIdAlternate, used by the *2 methods. */
	private synchronized Tracker getGaTrackerAlternate() {
		if (_gaTrackerAlternate == null) {
			_gaTrackerAlternate = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingIdAlternate));
		}
		return _gaTrackerAlternate;
	}

	public void gaTrackEvent(String category, String action, String label, Long value) {
		// value may be null, as the button-click methods pass it.
		getGaTracker().send(MapBuilder.createEvent(category, action, label, value).build());
	}

	public void gaTrackButtonClick(String name) {
		// A click is sent as an event with category ui_action, action button_press and the given
		// name as its label.
		gaTrackEvent("ui_action", "button_press", name, null);
	}

	public void gaTrackEvent2(String category, String action, String label, Long value) {
		getGaTrackerAlternate().send(MapBuilder.createEvent(category, action, label, value).build());
	}

	public void gaTrackButtonClick2(String name) {
		gaTrackEvent2("ui_action", "button_press", name, null);
	}
}
