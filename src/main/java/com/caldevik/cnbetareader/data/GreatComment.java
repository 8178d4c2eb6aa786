/*
 * ORMLite entity for a comment row keyed by tid, with sid as an ordinary column; its strings
 * default to empty.
 */
package com.caldevik.cnbetareader.data;

import com.j256.ormlite.field.DatabaseField;

public class GreatComment {
	
	@DatabaseField
	public long sid;

	@DatabaseField(id = true)
	public long tid;
	
	@DatabaseField
	public String date 		= "";
	
	@DatabaseField
	public String name 		= "";
	
	@DatabaseField
	public String host_name_show 	= "";
	
	@DatabaseField
	public String comment 	= "";
	
	@DatabaseField
	public String title_show 		= "";
	
	@DatabaseField
	public String userid 	= "";
	
	@DatabaseField
	public String subject 	= "";
	
	@DatabaseField
	public String email 	= "";
	
	@DatabaseField
	public String url 		= "";
	
	public int reason;
	
	@DatabaseField
	public String host_name = "";
	
    public int arguetype;
    public int score;
    public int allow;
    public int report;
	
	/**
	 * Prints the ids and string fields only; the unstored ints are left out.
	 */
	@Override
	public String toString() {
		String string = "{";
		string += "tid = " + tid;
		string += ", sid = " + sid;
		string += ", date = " + date;
		string += ", name = " + name;
		string += ", host_name = " + host_name;
		string += ", comment = " + comment;
		string += ", title_show = " + title_show;
		string += ", host_name_show = " + host_name_show;
		string += ", userid = " + userid;
		string += ", subject = " + subject;
		string += ", email = " + email;
		string += ", url = " + url;
		string += "}";
		return string;
	}
	
}
