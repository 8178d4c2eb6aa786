/*
 * Contract that PageManager drives for one page kind: getFromRemote reports through a
 * RequestCallback, and parse returns PARSE_OK or PARSE_FAILED. getFromLocal returns an instance or
 * null, and save runs after a successful parse.
 */
package com.caldevik.common.page;

import java.util.List;

import org.apache.http.cookie.Cookie;

public interface IPageData {
	public static final int PARSE_OK = 1;
	public static final int PARSE_FAILED = 0;
	
	public int parse(PageManager pageManager, String stream, Object content, List<Cookie> cookies);
	
	public void getFromRemote(PageManager pageManager, Object param, PageManager.RequestCallback callback);
	
	public IPageData getFromLocal(PageManager pageManager, Object param);
	
	public void save(PageManager pageManager, Object param);
	
	public void log();
	
	public String getDescription();
}
