/*
 * ORMLite entity holding per-article flags keyed by sid; starred, read and postcomment are stored
 * as int columns, while isChecked has no @DatabaseField and lives only in memory.
 */
package com.caldevik.cnbetareader.data;

import com.j256.ormlite.field.DatabaseField;

public class ArticleStatus {
	
	@DatabaseField(id = true)
	public long sid;
	
	@DatabaseField
	public int starred;
	
	@DatabaseField
	public int read;
	
	@DatabaseField
	public int postcomment;
	
	public boolean isChecked;
	
	@Override
	public String toString() {
		String ret = "{";
		ret += "sid = " + sid;
		ret += ", starred = " + starred;
		ret += ", read = " + read;
		ret += ", postcomment = " + postcomment;
		ret +=  "}";
		return ret;
	}
}
