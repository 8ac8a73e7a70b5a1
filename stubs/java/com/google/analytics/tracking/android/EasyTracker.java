/*
 * Stand-in for Google Analytics for Android v3
 * (com.google.analytics.tracking.android.EasyTracker), which no registry serves. Like the real one
 * it takes its tracking id from the string resource ga_trackingId and sends an app-view hit, named
 * after the activity, when an activity starts; the hits are kept and logged by Tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {

	private static EasyTracker _instance;

	private EasyTracker(String trackingId) {
		super(trackingId);
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (_instance == null) {
			int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
			_instance = new EasyTracker(id == 0 ? null : context.getString(id));
		}
		return _instance;
	}

	public void activityStart(Activity activity) {
		set(Fields.SCREEN_NAME, activity.getClass().getCanonicalName());
		send(MapBuilder.createAppView().build());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity.getClass().getCanonicalName());
	}
}
