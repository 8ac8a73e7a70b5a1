/*
 * Stand-in for the Tapjoy SDK's com.tapjoy.TapjoyConnect (an ad service, not rebuilt here): the
 * connect always succeeds and is only logged.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {

	private static final String TAG = "TapjoyConnect";

	public static boolean requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "requestTapjoyConnect " + appId);
		return true;
	}

	public static void enableLogging(boolean enable) {
		Log.i(TAG, "enableLogging " + enable);
	}
}
