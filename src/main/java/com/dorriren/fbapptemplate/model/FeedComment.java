/*
 * One comment on a feed post, filled in by FeedItem from Graph JSON.
 */
package com.dorriren.fbapptemplate.model;

public class FeedComment {
	
	public String _id;
	public String _message;
	public String _from_name;
	public String _from_id;
	public String _from_photo;

}
