/*
 * ORMLite entity for a full article keyed by sid; ContentPageData.parseContent builds it from the
 * article page, and every string field starts empty, so an element that is not found leaves ""
 * rather than null.
 */
package com.caldevik.cnbetareader.data;

import com.j256.ormlite.field.DatabaseField;

public class Articlex {
	
	@DatabaseField(id = true)
	public long sid;
	
	/**
	 * Cut out of the page's script text by parseContent; stays empty when the marker is absent.
	 */
	@DatabaseField
	public String sn = "";

	@DatabaseField
	public String title = "";
	
	@DatabaseField
	public String date = "";

	/**
	 * Filled by ContentPageData.parse from the Etag entry of the response's cookie list, next to
	 * lastModified.
	 */
	@DatabaseField
	public String etag = "";
	
	@DatabaseField
	public String lastModified	= "";
	
	@DatabaseField
	public String view_num = "";
	
	@DatabaseField
	public String xfrom = "";
	
	@DatabaseField
	public String from_url = "";
	
	@DatabaseField
	public String introduction = "";
	
	@DatabaseField
	public String content = "";
	
	@Override
	public String toString() {
		String ret = "{";
		ret += "sid = " + sid;
		ret += ", sn = " + sn;
		ret += ", title = " + title;
		ret += ", date = " + date;
		ret += ", etag = " + etag;
		ret += ", lastModified = " + lastModified;
		ret += ", view_num = " + view_num;
		ret += ", xfrom = " + xfrom;
		ret += ", from_url = " + from_url;
		ret += ", introduction = " + introduction;
		ret += ", content = " + content;
		ret += "}";
		return ret;
	}
	
}
