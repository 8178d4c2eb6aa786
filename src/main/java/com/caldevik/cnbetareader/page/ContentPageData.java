/*
 * Fetches one article page by sid and turns it into an Articlex. getFromRemote sends a GET with
 * If-Modified-Since and If-None-Match taken from the request. parse hands the HTML to
 * parseContent, which walks the Jsoup tree by class names to pull out the title, date, source,
 * content, introduction and sn, then records Etag and Last-Modified. parse sets this instance's
 * content and sid, which save passes to asyncSave. getFromLocal returns the request's cacheObject
 * when one is set, otherwise a new instance holding the stored article.
 */
package com.caldevik.cnbetareader.page;

import com.caldevik.cnbetareader.XDatabaseHelper;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentPageData implements IPageData {
	
	public static final String REQUEST_URL = "http://www.cnbeta.com/articles/";
	
	/**
	 * When cacheObject is set, getFromLocal returns it without reading the database; lastModified
	 * and etag feed the conditional request headers.
	 */
	public static class RequestParam extends RequestBaseParam {
		public long sid;
		public String lastModified	= "";
		public String etag			= "";
		
		public ContentPageData cacheObject = null;
		public boolean changeFontTheme = false;

		public RequestParam() {
			super(PageManager.PAGE_TYPE_CONTENT);
		}

		@Override
		public String toString() {
			return "RequestParam [sid=" + sid + ", lastModified="
					+ lastModified + ", etag=" + etag + "]";
		}
	}
	
	public Articlex content;
	public long sid;
	
	@Override
	public void log() {
	}
	
	@Override
	public String getDescription() {
		return "ContentPageData";
	}
	
	@Override
	public IPageData getFromLocal(PageManager manager, Object reqparams) {
		RequestParam r = (RequestParam) reqparams;
		Articlex a;
		ContentPageData pageData;
		if (r.cacheObject != null) {
			pageData = r.cacheObject;
		} else {
			a = manager.getExManager().getDatabaseHelper().getArticle(r.sid);
			pageData = new ContentPageData();
			pageData.content = a;
			pageData.sid = r.sid;
		}
		return pageData;
	}
	
	@Override
	public void getFromRemote(PageManager manager, Object reqparams,
			PageManager.RequestCallback cb) {
		RequestParam r = (RequestParam) reqparams;
		long sid = r.sid;
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// Both headers are sent even when empty, since their defaults are empty strings.
		headers.put("If-Modified-Since", r.lastModified);
		headers.put("If-None-Match", r.etag);
        
		// The URL is the article path plus sid and ".htm", so sid 42 gives .../articles/42.htm.
		manager.getPages(REQUEST_URL + sid + ".htm", headers, false, cb);
	}
	
	@Override
	public void save(PageManager manager, Object reqparams) {
		manager.getExManager().getDatabaseHelper().asyncSave(XDatabaseHelper.TYPE_ARTICLE, content, 0);
	}
	
	@Override
	public int parse(PageManager manager, String html, Object reqparams, List<Cookie> cookies) {
		long ts = System.currentTimeMillis();
		RequestParam r = (RequestParam) reqparams;
		
		try {
			parseContent(r, html);
			if (content != null) {
				// Both values are looked up with getCookie in the cookie list passed to parse.
				content.etag = manager.getCookie("Etag", cookies);
				content.lastModified = manager.getCookie("Last-Modified", cookies);
			}
		} catch (Exception e) {
			Util.debug("parse content", "exception " + e.getMessage());
			return PARSE_FAILED;
		}

		Util.debug("parse content", "time => " + (System.currentTimeMillis() - ts));

		return PARSE_OK;
	}
	
	private void parseContent(RequestParam r, String html) throws Exception {
		
		Document document = Jsoup.parse(html);
		// Descends by class names, then twice into the first child; a level without children
		// rejects the page with an exception.
		Element e = getElementByPath(document.body(), "wrapper/main_content/main_content_left");
		if (e == null || e.children().size() == 0) {
			throw new Exception("main_content_left node can't found.");
		}
		
		e = e.child(0);
		if (e == null || e.children().size() == 0) {
			throw new Exception("main_content_left child node can't found.");	
		}
		
		e = e.child(0);
		if (e == null || e.children().size() == 0) {
			throw new Exception("main_content_left child 2 node can't found.");	
		}
		
		// The header holds title, date and source; content and introduction are searched under its
		// parent e.
		Element header = e.child(0);
		if (header == null) {
			throw new Exception("header node can't found.");	
		}
		
		Articlex a = new Articlex();
		a.sid = r.sid;
		
		// title
		Element e_title = header.getElementById("news_title");
		if (e_title != null) {
			a.title = e_title.text();
		}
		
		// date
		Element e_date = getElementByPath(header, "title_bar/date");
		if (e_date != null) {
			a.date = e_date.text();
		}
		
		// from
		Element e_where = getElementByPath(header, "title_bar/where");
		if (e_where != null) {
			a.xfrom = e_where.text();
			// Drops the fixed source label, so only the name remains.
			a.xfrom = a.xfrom.replace("稿源：", "");
		}
		
		// content 
		Element e_content = getElementByPath(e, "content");
		if ((e_content != null) && (e_content.childNodes().size() >= 1)) {
			Elements embeds = e_content.getElementsByTag("embed");
			for (Element em : embeds) {
				// Embeds without a width keep their size; the others fill the width and get a
				// height from their aspect ratio.
				if ((em.attr("width") == null) || (em.attr("width").length() == 0))
					continue;
				em.attr("width", "100%");
				em.attr("height", getEmbedHeight(em));
			}
			a.content = e_content.html();
		}
		
		Element e_introduction = getElementByPath(e, "introduction");
		if ((e_introduction != null) && (e_introduction.childNodes().size() >= 1)) {
			// If the introduction has child elements, the first child's HTML is cut out of its
			// text; otherwise all of it is kept.
			a.introduction = e_introduction.children().isEmpty() ? e_introduction.html()
					: e_introduction.html().replace(e_introduction.child(0).html(), "");
		}
		
		// sn is the text between the last occurrence of this marker and the next double quote; if
		// either is missing, sn stays empty.
		String sta = "EMOTION_URL:\"/comment?op=emotion\",SN:\"";
        int id   = html.lastIndexOf(sta);
        if(id != -1){
            int id2  = html.indexOf("\"",sta.length()+ id );
            if(id2 != -1){
            	a.sn = html.substring(sta.length()+id, id2);
            	Util.debug("parseContent", " sn = " + a.sn);
            }	
        }
		
		// Set only after every lookup, so an exception leaves the previous content and sid in
		// place.
		content = a;
		sid = r.sid;
	}
	
	/**
	 * Height as a percent of width, using integer division: width 480 and height 400 give 83%; a
	 * zero side, a zero result or a non-numeric value falls back to 66%.
	 */
	private String getEmbedHeight(Element em) {
		String ret = "66%";
		try {
			int w = Integer.parseInt(em.attr("width"));
			int h = Integer.parseInt(em.attr("height"));
			if ((w != 0) && (h != 0)) {
				int hight = h * 100 / w;
				if (hight == 0)
					ret = "66%";
				else 
					ret = hight + "%";
			} else 
				ret = "66%";
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Splits the path on '/' and matches each segment as a class on the current element or its
	 * descendants, taking the first match; any missing segment logs and returns null.
	 */
	private Element getElementByPath(Element node, String path) {
		String[] ss = path.split("/");
		Element ret = node;
		for (int i = 0; i < ss.length; i++) {
			Element e = getElementByClass(ret, ss[i]);
			if (e == null) {
				ret = null;
				Util.Log("node : " + ss[i] + " didn't exist.");
				break;
			}
			ret = e;
		}
		return ret;
	}
	
	private Element getElementByClass(Element node, String className) {
		Elements es = node.getElementsByClass(className);
		if (es == null || es.size() == 0) {
			return null;
		}
		
		return es.first();
	}
	
}
