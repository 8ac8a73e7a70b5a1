/*
 * Loads a page's feed as lists of FeedItem, either straight from the Graph API over the open
 * Facebook session or through the backend feed proxy, optionally after a kill-switch check. Both
 * paths parse the response the same way. They store the paging "next" URL in _nextPage; on a
 * first-page load they also refresh the profile name, link and image. Then they turn each post
 * into a FeedItem stamped with that profile data. Photo items get an extra request for their
 * full-size source, and the listener fires once those finish, or at once when there are none.
 * _nextPage and the profile fields persist across calls, so a next-page load depends on an earlier
 * load.
 */
package com.dorriren.fbapptemplate.network;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.Util;
import com.facebook.model.GraphObject;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.model.KillSwitch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFeedGetter {
	
	private static final String TAG = FBFeedGetter.class.getSimpleName();
	
	private static final String BASE_GRAPH_URL = "https://graph.facebook.com/";
	/**
	 * Page size for the first-page query; the second query string asks for a single post.
	 */
	private static int LIMIT = 15;
	private static final String FB_GRAPH_QUERY_FEED = "feed.limit("+LIMIT+").fields(id,object_id,from,message,full_picture,picture,source,link,name,description,type,from,likes.limit(1).summary(1),comments.limit(100).fields(message,from.fields(name,picture.type(small)))),name,picture.type(large),link";
	private static final String FB_GRAPH_QUERY_ONLY_LAST = "feed.limit(1).fields(id,object_id,from,message,full_picture,picture,source,link,name,description,type,from,likes.limit(1).summary(1),comments.limit(100).fields(message,from.fields(name,picture.type(small)))),name,picture.type(large),link";
	private Context _context;
	
	private String _fbPageId = null;
	/**
	 * URL-decoded Graph "next" URL for the following page; null means no further page is known.
	 */
	private String _nextPage = null;
	
	private String _profileName;
	private String _profileLink;
	private String _profileImage;
	
	private FBAppTemplateApplication _app;
	
	
	public interface Listener {
		public void onFeedGet(List<FeedItem> pictures);
	}
	
	public FBFeedGetter(Context context) {
		_context = context;
		_app = (FBAppTemplateApplication) context.getApplicationContext();
		
		_fbPageId = _app.getFBPageID();
	}
	
	
	/**
	 * With checkKillSwitch set, the feed loads only if the backend does not ask to stop. When it
	 * does, its message is shown in a toast and the listener never fires.
	 */
	public synchronized void getFeed(final boolean loadNext, final boolean fetchOnlyLastItem, final Listener listener, boolean checkKillSwitch) {
		if (!checkKillSwitch) {
			getFeed(loadNext, fetchOnlyLastItem, listener);
		} else {
			Api api = new Api(_context);
			api.getKillSwitch(new Api.ApiCallCompletedListener<KillSwitch>() {

				@Override
				public void onApiCallCompleted(KillSwitch obj) {
					if (obj == null || !obj.ShuldKillApplication) {
						getFeed(loadNext, fetchOnlyLastItem, listener);
					} else {
						Toast.makeText(_context, obj.Message, Toast.LENGTH_LONG).show();
					}
				}
				
			}, true);
		}
		
	}
	
	/**
	 * Picks the path: an open session with a full load goes straight to the Graph API. Every other
	 * case, including each single-post load, sends the query through the backend.
	 */
	private synchronized void getFeed(final boolean loadNext, final boolean fetchOnlyLastItem, final Listener listener) {
		
		if (loadNext) {
			_app.gaTrackEvent("feed", "load", "load_next_page", null);
			_app.gaTrackEvent2("feed", "load", "load 15 more pictures", null);
		} else {
			_app.gaTrackEvent("feed", "load", "load_first_page", null);
			_app.gaTrackEvent2("feed", "load", "load pictures", null);
		}
		
		final Session activeSession = Session.getActiveSession();
		
		if (!fetchOnlyLastItem && activeSession != null && activeSession.isOpened() ) {
			
			final RequestBatch requestBatch = new RequestBatch();
			Request.Callback requestCallback = new Request.Callback() {

				@Override
				public void onCompleted(Response response) {

					if (listener != null) {
						GraphObject go = response.getGraphObject();

						List<FeedItem> pictures;
	
						if (go != null) {
							JSONObject jso = go.getInnerJSONObject();
	
							try {
								
								// Profile data is set before the items are built, so each FeedItem
								// is stamped with the current page name, link and image.
								setNextPage(jso, loadNext);
								if (!loadNext) {
									setProfileInformation(jso);
								}
								
								pictures = convertFeedToFeedItems(jso, loadNext);
	
							} catch (JSONException e) {
								// A parse error reports null and skips the photo requests.
								listener.onFeedGet(null);
								return;
							}
						} else {
							// A response without a graph object gives an empty list, not null.
							pictures = new ArrayList<FeedItem>();
						}
						
						
						// Add get picture request
						for  (FeedItem feedItem : pictures) {
							Request r = feedItem.getRequest(activeSession);
							if (r != null) {
								requestBatch.add(r);
							}
						}
						
						// No picture requests to wait for
						if (requestBatch.isEmpty()) {							
							listener.onFeedGet(pictures);
							return;
						}
						
						final List<FeedItem> finalPictures = pictures;
						
						// The listener waits for all photo requests, so by then each photo item's
						// _source may hold the full-size image.
						requestBatch.addCallback(new RequestBatch.Callback() {
							
							@Override
							public void onBatchCompleted(RequestBatch batch) {
								listener.onFeedGet(finalPictures);
							}
						});
							
						
						requestBatch.executeAsync();
					}
				}

			};
			
			if (loadNext) {
				if (_nextPage != null) {
					Request.executeGraphPathRequestAsync(activeSession, _nextPage.replace(BASE_GRAPH_URL, ""), requestCallback);
				} else {
					// Here the listener is not called, unlike on the backend path, which reports
					// null.
					Toast.makeText(_context, R.string.you_have_reached_end_of_feed, Toast.LENGTH_SHORT).show();
				}
			} else {
				//Get feed
				Request request = new Request(activeSession, _fbPageId);  
				request.setCallback(requestCallback);  
				
				Bundle params = new Bundle();
				
				if (fetchOnlyLastItem) {
					params.putString("fields", FB_GRAPH_QUERY_ONLY_LAST);
				} else {
					params.putString("fields", FB_GRAPH_QUERY_FEED);
				}
				
				request.setParameters(params);
				
				request.executeAsync();

			}
		} else {
			

			// At the end of the feed the user is told so, and the listener gets null.
			if (loadNext && _nextPage == null) {
				Toast.makeText(_context, R.string.you_have_reached_end_of_feed, Toast.LENGTH_SHORT).show();
				listener.onFeedGet(null);
				return;
			}
			
			if (loadNext) {
				
				// For next pages, the stored Graph URL itself is sent as the query.
				getFeedFromApi(loadNext, listener, _nextPage);
				
			} else  if (fetchOnlyLastItem) {
				
				getFeedFromApi(loadNext, listener, FB_GRAPH_QUERY_ONLY_LAST);
				
			} else {
				
				getFeedFromApi(loadNext, listener, FB_GRAPH_QUERY_FEED);
			}
		}

	}
	
	/**
	 * Sends the query to the backend, with the page id only on first loads. It then parses the
	 * returned Graph JSON the same way as the session path, and the photo requests here run
	 * without a session. Any exception while parsing reports null.
	 */
	private void getFeedFromApi(final boolean loadNext, final Listener listener, String query) {
		Api api = new Api(_context);
		api.getFeed(!loadNext, query, false, new Api.ApiCallCompletedListener<String>() {
			
			@Override
			public void onApiCallCompleted(String obj) {
				if (obj == null) {
					listener.onFeedGet(null);
					return;
				}
				JSONObject jObj;
				try {
					jObj = Util.parseJson(obj);
					setNextPage(jObj, loadNext);
					if (!loadNext) {
						setProfileInformation(jObj);
					}
					final List<FeedItem> pictures = convertFeedToFeedItems(jObj, loadNext);
					RequestBatch requestBatch = new RequestBatch();
					
					for(FeedItem feedItem : pictures) {
						Request r = feedItem.getRequest(null);
						if (r != null) {
							requestBatch.add(r);
						}
					}
					
					if (requestBatch.isEmpty()) {
						listener.onFeedGet(pictures);
						
						return;
					}
					
					requestBatch.addCallback(new RequestBatch.Callback() {
						
						@Override
						public void onBatchCompleted(RequestBatch batch) {
							listener.onFeedGet(pictures);
						}
					});
					
					requestBatch.executeAsync();
					
				} catch (JSONException e) {
					listener.onFeedGet(null);
				} catch (Exception e) {
					listener.onFeedGet(null);
				}
				
				
			}
		});
	}
	
	
	
	/**
	 * A next page holds its posts at top level under "data"; a first load returns the page object
	 * with its posts under feed.data. A post is dropped if it is a status with no message. When
	 * community posts are off, it is also dropped unless its author id equals the page id.
	 */
	protected List<FeedItem> convertFeedToFeedItems(JSONObject jObj , Boolean loadNext) throws JSONException {
		List<FeedItem> pictures = new ArrayList<FeedItem>();
		JSONArray jFeeds;
		JSONObject jFeed;
		FeedItem fi;
		
		
		if (loadNext) {
			jFeeds = jObj.getJSONArray("data");
		} else {
			jFeeds = jObj.getJSONObject("feed").getJSONArray("data");
		}

		for (int i = 0; i < jFeeds.length(); i++) {
			
			jFeed = jFeeds.getJSONObject(i);
			
			fi = new FeedItem();
			fi.populate(_profileName, _profileLink, jFeed, _profileImage);
			
			if (!(fi._type.equals("status") && TextUtils.isEmpty(fi._message)) 
					&& (_app.showFromCommunity() ||
							fi._fromId.compareTo(_app.getFBPageID()) == 0)) {
				pictures.add(fi);
			}
		}
		
		
		return pictures;
	}
	
	/**
	 * Without a "paging" object, _nextPage is left as is. Without "next" it becomes null. A "next"
	 * is taken on a next-page load or when none is stored, so a refresh keeps the place reached.
	 */
	protected void setNextPage(JSONObject jObj, boolean loadNext) throws JSONException {
		JSONObject  paging;
		
		if (loadNext) {
			paging = jObj;
		} else {
			paging = jObj.getJSONObject("feed");
		}
		
		if (paging.has("paging")) {
			JSONObject jPaging = paging.getJSONObject("paging");
			if (jPaging.has("next")) {
				if (_nextPage == null || loadNext) {
					_nextPage = getNextPage(jPaging);
				}
			} else {
				_nextPage = null;
			}
		}
	}
	
	/**
	 * URL-decodes paging.next as UTF-8; a missing key gives null.
	 */
	protected String getNextPage(JSONObject jPaging) {
		String ret = null;
		try {
			ret  = URLDecoder.decode(jPaging.getString("next"), "UTF-8");
		} catch (UnsupportedEncodingException | JSONException e) {
		}
		return ret;
	}
	
	/**
	 * Name and link fall back to app strings when they are missing. The image comes from
	 * picture.data.url when present; otherwise the earlier value stays, and only an empty result
	 * falls back to the app's photo URL.
	 */
	protected void setProfileInformation(JSONObject jObj) throws JSONException {
		if (jObj.has("name")) {
			_profileName =  jObj.getString("name");
		} else {
			_profileName = _app.getProfileNameString();
		}
		
		if (jObj.has("link")) {
			_profileLink = jObj.getString("link");
		} else {
			_profileLink = _app.getPageLinkString();
		}
		
		if (jObj.has("picture")) {
			JSONObject  tmp = jObj.getJSONObject("picture").getJSONObject("data");
			if (tmp.has("url"))
			_profileImage = tmp.getString("url");
		}

		
		if (TextUtils.isEmpty(_profileImage)) {
			_profileImage = _app.getProfilePhotoUrlString();
		}
	}

}
