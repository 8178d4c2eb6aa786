/*
 * ORMLite entity for one article list row keyed by sid, with text fields defaulting to empty
 * strings and int counters; status and isChecked carry no @DatabaseField, so they are never stored
 * with the row.
 */
package com.caldevik.cnbetareader.data;

import com.j256.ormlite.field.DatabaseField;

public class ArticleSummary {
	@DatabaseField(id = true)
	public long sid;
	
	@DatabaseField
	public String title = "";
	
	@DatabaseField
	public String summary = "";
	
	@DatabaseField
	public String image = "";
	
	@DatabaseField
	public String date = "";
	
	@DatabaseField
	public int counter;
	
	@DatabaseField
	public int comments;
	
	@DatabaseField
	public int score;
	
	/**
	 * Not a column of this row; holds the matching ArticleStatus only while the object is in
	 * memory.
	 */
	public ArticleStatus status;
	public boolean isChecked;
	
	@Override
	public String toString() {
		String ret = "{";
		ret += "sid = " + sid;
		ret += ", title = " + title;
		ret += "summary = " + summary;
		ret += ", date = " + date;
		ret += ", image = " + image;
		ret += ", counter = " + counter;
		ret += ", comments = " + comments;
		ret += ", score = " + score;
		ret +=  "}";
		return ret;
	}
}
