/*
 * Stand-in for Google Analytics for Android v3 (com.google.analytics.tracking.android.Tracker),
 * which no registry serves. Nothing is sent anywhere: each hit (the fields set on the tracker plus
 * the hit's own) is kept in a list and logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

	static final String TAG = "GoogleAnalytics";

	private final Map<String, String> _fields = new HashMap<String, String>();
	private final List<Map<String, String>> _hits = new CopyOnWriteArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		if (trackingId != null) {
			_fields.put(Fields.TRACKING_ID, trackingId);
		}
	}

	/** The value is kept and goes with every later hit of this tracker. */
	public synchronized void set(String key, String value) {
		_fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(_fields);
		hit.putAll(params);
		_hits.add(hit);
		Log.i(TAG, "hit " + hit);
	}
}
