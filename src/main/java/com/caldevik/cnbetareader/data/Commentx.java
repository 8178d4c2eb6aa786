/*
 * ORMLite entity for one comment keyed by tid; pid holds the tid of the comment it replies to, or
 * 0 for none, and CommentPageData.fillQuote uses that link to build the quote text.
 */
package com.caldevik.cnbetareader.data;

import com.j256.ormlite.field.DatabaseField;

public class Commentx {
	public static int TYPE_NORMAL	= 0;
	public static int TYPE_HOT		= 1;
	
	@DatabaseField(id = true)
	public long tid;
	
	@DatabaseField
	public long pid;
	
	@DatabaseField
	public long sid;
	
	@DatabaseField
	public String date = "";

	@DatabaseField
	public String name = "";
	
	@DatabaseField
	public String host_name = "";
	
	@DatabaseField
	public String subject = "";
	
	@DatabaseField
	public String comment = "";
	
	@DatabaseField
	public String userid	= "";
	
	@DatabaseField
	public int score;
	
	@DatabaseField
	public int reason;
	
	@DatabaseField
	public String icon = "";
	
	/**
	 * CommentPageData.parse always sets TYPE_NORMAL here.
	 */
	@DatabaseField
	public int type;
	
	/**
	 * Not persisted; fillQuote rebuilds it each time a list is parsed or loaded, and it stays
	 * empty for comments with pid 0.
	 */
	public String quote = "";
	
	@DatabaseField
	public boolean mark;
	
	@DatabaseField
	public int mine;
	
	@Override
	public String toString() {
		String ret = "{";
		ret += "tid = " + tid;
		ret += ", pid = " + pid;
		ret += ", sid = " + sid;
		ret += ", subject = " + subject;
		ret += ", date = " + date;
		ret += ", name = " + name;
		ret += ", host_name = " + host_name;
		ret += ", comment = " + comment;
		ret += ", score = " + score;
		ret += ", reason = " + reason;
		ret += ", userid = " + userid;
		ret += ", icon = " + icon;
		ret += ", type = " + type;
		ret += ", mine = " + mine;
		ret += "}";
		return ret;
	}
	
}
