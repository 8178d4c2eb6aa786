/*
 * ORMLite entity for one ranked entry that points at an article by sid; sid is not the key, since
 * the table gives each row its own generated id.
 */
package com.caldevik.cnbetareader.data;

import com.j256.ormlite.field.DatabaseField;

public class TopTen {
	/**
	 * Two sets of int codes, each running 0 to 2, one named by time span and one by kind.
	 */
	public static final int TIME_24HOURS	= 0;
	public static final int TIME_WEEK		= 1;
	public static final int TIME_MONTH		= 2;
	
	public static final int TYPE_RENQI	 	= 0;
	public static final int TYPE_ZHENGYI 	= 1;
	public static final int TYPE_TUIJIAN 	= 2;
	
	/**
	 * generatedId lets the database assign this on insert, so a new object holds 0 until it is
	 * saved.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	
	@DatabaseField
	public int number;
	
	@DatabaseField
	public long sid;
	
	@DatabaseField
	public String title = "";
	
	@DatabaseField
	public String image = "";
	
	@DatabaseField
	public String date = "";
	
	@DatabaseField
	public String name = "";
	
	@DatabaseField
	public String content = "";
	
	@DatabaseField
	public int type;
	
	@DatabaseField
	public int time_type;
	
	@Override
	public String toString() {
		String string = "{";
		string += "id = " + id;
		string += ", number = " + number;
		string += ", sid = " + sid;
		string += ", title = " + title;
		string += ", image = " + image;
		string += ", date = " + date;
		string += ", name = " + name;
		string += ", content = " + content;
		string += ", type = " + type;
		string += ", time_type = " + time_type;
		string += "}";
		return string;
	}
	
}
