/*
 * Sends the app's backend requests through WebService: the kill-switch check, the ad config fetch
 * and the proxied feed query. Each method configures a WebService call against a URL from the
 * application object, runs it asynchronously and reduces the result for its caller. Failures
 * become defaults instead of exceptions: a KillSwitch that does not stop, unchanged preferences,
 * or a null feed string.
 */
package com.dorriren.fbapptemplate.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.model.Config;
import com.dorriren.fbapptemplate.model.KillSwitch;

public class Api {

	private Context _ctx;
	private FBAppTemplateApplication _app;
	private String _baseUrl;
	
	public static final String KILL_SWITCH_CONTROLLER = "KillSwitch";
	public static final String FEED_CONTROLLER = "Feed";
	
	public interface ApiCallCompletedListener<T> {
		public void onApiCallCompleted(T obj);
	}
	
	/**
	 * The context's application must be an FBAppTemplateApplication, or the cast throws. The base
	 * URL is read once here.
	 */
	public Api(Context ctx) {
		_ctx = ctx;
		_app = (FBAppTemplateApplication) ctx.getApplicationContext();
		_baseUrl = _app.getBackendUrl();
	}
	
	public void getKillSwitch(final ApiCallCompletedListener<KillSwitch> listener, boolean showDialog) {
		
		WebService ws = new WebService(false);
		// Controller names are appended straight to the base URL, so the base URL must already end
		// with any separator.
		String url = _baseUrl + KILL_SWITCH_CONTROLLER;
		
		ws.setIsJson(true);
		ws.setIsPostMethod(true);
		ws.setIsPostJson(true);
		ws.postEntityAdd("id", _app.getApplicationGuid());
		
		ws.getModelFromUrlAsync(_ctx, 
				url, 
				KillSwitch.class, 
				false,
				showDialog,
				true,
				new WebService.WebServiceCompletedEventsListener<KillSwitch>() {
			
			@Override
			public void onServiceCompleted(KillSwitch serviceReturn, Exception serviceException) {
				KillSwitch ks;
				
				// On a service exception the default KillSwitch, which does not stop, is used. A
				// null result with no exception is passed on as null, which FBFeedGetter also
				// treats as not stopping.
				if (serviceException != null) {
					ks = KillSwitch.getInstance();
				} else {
					ks = serviceReturn;
				}
				
				if (listener != null) {
					listener.onApiCallCompleted(ks);
				}
				
			}
		});
	}
	
	/**
	 * Stores the ad settings under the Config field names and has no listener. On failure, and for
	 * a setting the response leaves out, the value already stored stays in place.
	 */
	public void getAppConfig() {
		
		WebService ws = new WebService(false);
		// Config comes from its own URL, not from the base URL plus a controller.
		String url = _app.getConfigUrl();
		
		ws.setIsJson(true);
		ws.setIsPostMethod(true);
		Log.d("Api", "getAppConfig");
		ws.getModelFromUrlAsync(_ctx, 
				url, 
				Config.class, 
				false,
				false,
				true,
				new WebService.WebServiceCompletedEventsListener<Config>() {
			
			@Override
			public void onServiceCompleted(Config serviceReturn, Exception serviceException) {
				Config config;
				
				if (serviceException == null && serviceReturn != null) {
					
					
					config = serviceReturn;
					Log.d("Api", config.getDebugMessage());
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_app);
					SharedPreferences.Editor editor = prefs.edit();
					if (config.ads_between_posts != null) editor.putInt("ads_between_posts", config.ads_between_posts);
					if (config.show_botom_ad != null) editor.putBoolean("show_botom_ad", config.show_botom_ad);
					if (config.show_first_ad != null) editor.putBoolean("show_first_ad", config.show_first_ad);
					if (config.show_post_ads != null) editor.putBoolean("show_post_ads", config.show_post_ads);
					if (config.show_interstitial_ad != null) editor.putBoolean("show_interstitial_ad", config.show_interstitial_ad);
					
					// commit writes to storage before it returns.
					editor.commit();
				}
				
			}
		});
	}
	
	/**
	 * Gets the feed through the backend; the page id is sent only when sendFbPageId is set.
	 */
	public void getFeed(boolean sendFbPageId, String query, boolean showDialog, final ApiCallCompletedListener<String> listener) {
		
		WebService ws = new WebService(false);
		String url = _baseUrl + FEED_CONTROLLER;
		
		ws.setIsJson(true);
		ws.setIsPostMethod(true);
		ws.setIsPostJson(true);
		
		ws.postEntityAdd("Query", query);
		if (sendFbPageId) {
			ws.postEntityAdd("PageID", _app.getFBPageID());
		}
		ws.getResponseFromUrlAsync(url, new WebService.WebServiceCompletedEventsListener<String>() {
			@Override
			public void onServiceCompleted(String serviceReturn, Exception serviceException) {
				String ret;
				
				// An empty body counts as failure, so the listener gets either text or null.
				if (serviceException == null && serviceReturn != null && !serviceReturn.isEmpty()) {
					ret = serviceReturn;
				} else {
					ret = null;
				}
				
				// Unlike in getKillSwitch, the listener is called without a null check, so it must
				// be non-null.
				listener.onApiCallCompleted(ret);
				
			}
		});
	}



}
