/*
 * Holds the ad settings the backend config returns; Api.getAppConfig stores each non-null field in
 * preferences.
 */
package com.dorriren.fbapptemplate.model;

public class Config {
	public Integer ads_between_posts;
	public Boolean show_botom_ad;
	public Boolean show_first_ad;
	public Boolean show_post_ads;
	public Boolean show_interstitial_ad;

	public String getDebugMessage() {
		
		return String.format("ads=%s, first=%s", ads_between_posts, show_first_ad);
	}

}
