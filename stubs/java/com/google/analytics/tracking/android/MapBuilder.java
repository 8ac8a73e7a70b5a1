/*
 * Stand-in for Google Analytics for Android v3 (com.google.analytics.tracking.android.MapBuilder),
 * which no registry serves: builds the field map of an app-view or event hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> _map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder()
				.set(Fields.HIT_TYPE, "event")
				.set(Fields.EVENT_CATEGORY, category)
				.set(Fields.EVENT_ACTION, action)
				.set(Fields.EVENT_LABEL, label)
				.set(Fields.EVENT_VALUE, value == null ? null : value.toString());
	}

	/** A null value leaves the field out. */
	public MapBuilder set(String key, String value) {
		if (value != null) {
			_map.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(_map);
	}
}
