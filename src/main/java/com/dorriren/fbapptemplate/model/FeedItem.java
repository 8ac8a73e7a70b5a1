/*
 * Models one post of a Facebook page feed and turns it into display values. populate reads a Graph
 * post object and then fills in likes, comments and author. The getters derive the image URL, HTML
 * text and View visibility from the post type (status, photo, link or video). For photo posts,
 * getRequest fetches the full-size source and overwrites _source when the answer arrives, so
 * getFeedImage can change after that call. The type-based getters call _type.equals, so populate
 * must have set _type first.
 */
package com.dorriren.fbapptemplate.model;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.Serializable;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Serializable {
	
	private static final long serialVersionUID = -3478620865436718120L;
	protected static final String TAG = null;
	public String _id;
	public String _type;
	public String _objectId;
	public String _name;
	public String _message;
	public String _description;
	public String _source;
	public String _full_picture;
	public String _picture;
	public String _itemLink;
	public String _profileName;
	public String _profileLink;
	public String _profileImage;
	public String _commentsString;
	public String _likesNo;
	public String _fromId;
	public String _fromName;
	
	public FeedComment[] _comments;
	public int _commentsVisibility = View.GONE;
	public int _commentsListViewItemsHeight = 0;
	
	
	/**
	 * Builds one HTML line per comment: the bold author name, a colon and the message, with both
	 * parts HTML-escaped. With no comments the result is an empty string.
	 */
	public String getCommentsString() {
		if (_comments != null && _comments.length >0) {
			StringBuilder sb = new StringBuilder();
			for (FeedComment feedComment : _comments) {
				sb.append("<b>").append(htmlText(feedComment._from_name)).append(":</b>&nbsp;").append(htmlText(feedComment._message)).append("<br />");
			}
			return sb.toString();
		}
		return "";
	
	}
	
	/**
	 * Escapes HTML special characters so feed text shows as text. Null passes through as null.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Works like getCommentsString, but wraps each comment in a tinted block with the author's
	 * 32x32 photo floated left.
	 */
	public String getCommentsStringForWebVew() {
		if (_comments != null && _comments.length >0) {
			StringBuilder sb = new StringBuilder();
			for (FeedComment feedComment : _comments) {
				sb.append("<div style=\"background-color:#EDEFF4\">");
				sb.append("<img src=\"" + htmlText(feedComment._from_photo) + "\" align=\"left\" height=\"32\" width=\"32\">&nbsp;");
				sb.append("<b>").append(htmlText(feedComment._from_name)).append(":</b>&nbsp;").append(htmlText(feedComment._message)).append("<br />");
				sb.append("</div>");
			}
			return sb.toString();
		}
		return "";
	
	}
	
	
	public String getShortMessage() {
		
		if (_type.equals("status")) {
			
			if (_message != null) {
				if (_message.length() > 200) {
					return _message;
				}
			}
		}
		return _message;
	
	}
	
	/**
	 * True only for status posts whose message is over 200 characters: 201 characters gives true,
	 * 200 gives false.
	 */
	public boolean isTitleClickable() {
		if (_type.equals("status")) {
			
			if (_message != null) {
				if (_message.length() > 200) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Status posts have no image. Photos use _source, which getRequest may replace with the
	 * full-size image. Other types prefer full_picture and fall back to picture when it is null or
	 * empty.
	 */
	public String getFeedImage() {
		if (_type.equals("status")) {
			return null;
		
		} else if (_type.equals("photo")) {
			return _source;
			
		} else {
			if (!TextUtils.isEmpty(_full_picture)) {
				return _full_picture;
			}
			return _picture;
		}
	}
	
	
	/**
	 * Only link posts get text: an anchor to the link, showing the post name or "Open link" when
	 * there is none, with the description below. Other types give an empty string.
	 */
	public String getFeedDescriptionForLink() {
		String ret = "";
		if (_type.equals("link")) {
			String linkNamePlaceHolder = "<a href=\"%s\">%s</a><br /><span>%s</span>";
			ret =  String.format(linkNamePlaceHolder, htmlText(_itemLink), _name == null ? "Open link" : htmlText(_name), _description == null ? "" : htmlText(_description));  
		} 
		return ret;
	}
	
	
	public int getFeedDescriptionVisibility() {
		int ret = View.GONE;
		if (_type.equals("link")) {
			ret =  View.VISIBLE;
		} 
		return ret;
	}
	
	public int getPlayIconVisibility() {
		return _type.equals("video") ? View.VISIBLE : View.GONE;
	}
	
	public String getPictureFromNotification() {
		if (_type.equals("status")) {
			return null;
		} else {
			return getFeedImage();
		}
	}
	/**
	 * Only "id" is required. A missing id, or a malformed likes, comments or from block, throws
	 * JSONException out of here. Other keys are copied only when present.
	 */
	public void populate(String profileName, String profileLink, JSONObject jObj, String profileImage) throws JSONException  {
		
		_id = jObj.getString("id");
		
		if (jObj.has("type")) {
			_type = jObj.getString("type");
		}
		
		if (jObj.has("object_id")) {
			_objectId = jObj.getString("object_id");
		}
		
		if (jObj.has("picture")) {
			_picture = jObj.getString("picture");
		}
		
		if (jObj.has("name")) {
			_name = jObj.getString("name");
		}
		
		if (jObj.has("message")) {
			_message = jObj.getString("message");
		}
		
		if (jObj.has("description")) {
			_description = jObj.getString("description");
		}
		
		if (jObj.has("link")) {
			_itemLink = jObj.getString("link");
		}
		
		if (jObj.has("source")) {
			_source = jObj.getString("source");
		}		
		
		if (jObj.has("full_picture")) {
			_full_picture = jObj.getString("full_picture");
		}		
		
		// A post without "source" reuses the thumbnail, so _source is set whenever picture was
		// present.
		if (_source == null) {
			_source = _picture;
		}
		
		_profileName = profileName;
		_profileLink = profileLink;
		_profileImage = profileImage;
		
		populateLikes(jObj);
		populateComments(jObj);
		populatFrom(jObj);
	}
	
	/**
	 * Every comment in comments.data must carry message, id, from.name, from.id and
	 * from.picture.data.url. Otherwise getString throws and the whole post fails to populate.
	 */
	private void populateComments(JSONObject feedObj) throws JSONException {
		if (feedObj.has("comments") && feedObj.getJSONObject("comments").has("data")) {
			JSONObject  commentsObj = feedObj.getJSONObject("comments");
			JSONArray dataArray = commentsObj.getJSONArray("data");
			int commentsLen = dataArray.length();
			_comments = new FeedComment[commentsLen];
			
			for (int i = 0; i < commentsLen; i++) {
				JSONObject comment = dataArray.getJSONObject(i);
				_comments[i] = new FeedComment();
				
				_comments[i]._message = comment.getString("message");
				_comments[i]._id = comment.getString("id");
				_comments[i]._from_name = comment.getJSONObject("from").getString("name");
				_comments[i]._from_id = comment.getJSONObject("from").getString("id");
				_comments[i]._from_photo = comment.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url");
			}
		}
		
				
	}
	
	/**
	 * Prefers summary.total_count, which the feed query asks for, then the length of the data
	 * array, else 0. The count is formatted for the default locale, so 1234 becomes "1,234" in an
	 * English locale.
	 */
	private void populateLikes(JSONObject feedObj) throws JSONException {
		JSONObject  likesObj;
		int likesNo = 0;
		
		if (feedObj.has("likes")) {
			likesObj = feedObj.getJSONObject("likes");
			
			if (likesObj.has("summary")) {
				likesNo = likesObj.getJSONObject("summary").getInt("total_count");
			} else if (likesObj.has("data")){
				likesNo = likesObj.getJSONArray("data").length();
			}
		}
		
		_likesNo = NumberFormat.getInstance().format(likesNo);
	}
	
	/**
	 * Author id and name are each copied only when present.
	 */
	private void populatFrom(JSONObject feedObj) throws JSONException {
		JSONObject  fromObj;
		
		if (feedObj.has("from")) {
			fromObj = feedObj.getJSONObject("from");
			
			if (fromObj.has("id")) {
				_fromId = fromObj.getString("id");
			}
			
			if (fromObj.has("name")) {
				_fromName = fromObj.getString("name");
			}
		}
	}
	
	private static final String FB_PHOTO_FIELDS = "source";
	/**
	 * Only photo posts get a request. It asks the Graph API for the "source" field of the photo
	 * object and, on success, replaces _source with the answer. Without a session the request goes
	 * out without one. The Request is both started here and returned to the caller; other post
	 * types give null.
	 */
	public Request getRequest(Session activeSession) {
		
		if (!_type.equals("photo")) {
			return null;
		}
		
		Request imgReq = new Request();
		imgReq.setGraphPath(_objectId);
		if (activeSession != null) {
			imgReq.setSession(activeSession);
		}
		
		Bundle params = new Bundle();
		params.putString("fields", FB_PHOTO_FIELDS);
		
		imgReq.setParameters(params);
		imgReq.setCallback(new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject go = response.getGraphObject();
				if (go != null) {
					JSONObject jso = go.getInnerJSONObject();
					
					// A missing source or an empty response leaves _source unchanged.
					if (jso.has("source")) {
						try{
							_source = jso.getString("source");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
            } 
		});
		
		imgReq.executeAsync();
		
		return imgReq;
	}
	
}
