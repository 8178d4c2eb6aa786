/*
 * Loads the site's top-ten rankings as a list of TopTen records held in the public toptens field.
 * getFromRemote asks the manager to fetch the ranking page with browser-like headers. parse reads
 * three ranked lists from that HTML and appends each to toptens. save hands that list to the
 * database helper, and getFromLocal builds a fresh instance from the rows stored there.
 */
package com.caldevik.cnbetareader.page;

import com.caldevik.cnbetareader.XDatabaseHelper;
import com.caldevik.cnbetareader.data.TopTen;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ToptenPageData implements IPageData {

	public static class RequestParam extends RequestBaseParam {
		public RequestParam() {
			super(PageManager.PAGE_TYPE_TOPTEN);
		}
	}

	public static final String REQUEST_URL = "http://www.cnbeta.com/top10.htm";
	public ArrayList<TopTen> toptens = new ArrayList<TopTen>();

	@Override
	public void log() {
	}

	@Override
	public String getDescription() {
		return this.getClass().getSimpleName();
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		// Reads from storage, not the network; the new instance's list is whatever the helper
		// returns, and this instance is left unchanged.
		ArrayList<TopTen> array = manager.getExManager().getDatabaseHelper().getToptenList();
		ToptenPageData pg = new ToptenPageData();
		pg.toptens = array;
		return pg;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
		StringBuffer sb = new StringBuffer();
		sb.append(REQUEST_URL);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-language", "zh-CN,zh;q=0.8");
		headers.put("Accept", "*/* ");
		headers.put("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.72 Safari/537.36");
		headers.put("X-requested-with", "XMLHttpRequest");
		headers.put("Referer", "http://www.cnbeta.com/");

		manager.getPages(sb.toString(), headers, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
		// Persists whatever parse appended, so it is only meaningful after a successful parse.
		manager.getExManager().getDatabaseHelper().asyncSave(XDatabaseHelper.TYPE_TOPTEN_LIST, toptens, 0);
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		// Start time, used to log how long parsing took.
		long ts = System.currentTimeMillis();

		try {
			Document doc = Jsoup.parse(stream);
			// 最近24 小时点击量榜
			Element hits24 = doc.getElementById("hits24");
			ArrayList<TopTen> tops = getToptenList(hits24, TopTen.TYPE_RENQI);
			// An empty or missing section fails the whole parse; lists appended before the failure
			// stay in toptens.
			if (tops == null || tops.size() == 0) throw new Exception("no hits24");
			toptens.addAll(tops);
			// 最近24 小时评论量排行：
			Element comments24 = doc.getElementById("comments24");
			tops = getToptenList(comments24, TopTen.TYPE_ZHENGYI);
			if (tops == null || tops.size() == 0) throw new Exception("no comments24");
			toptens.addAll(tops);
			// Takes the third element with class all_news_wildlist, then its first child; fewer
			// matches throws and is reported as PARSE_FAILED.
			Element jun = doc.getElementsByClass("all_news_wildlist").get(2).child(0);
			tops = getToptenList(jun, TopTen.TYPE_TUIJIAN);
			if (tops == null || tops.size() == 0) throw new Exception("no all_news_wildlist");
			toptens.addAll(tops);
		} catch (Exception e) {
			debug("parse", e.getMessage());
			return PARSE_FAILED;
		}
		debug("parse", "time => " + (System.currentTimeMillis() - ts));
		return PARSE_OK;
	}

	private ArrayList<TopTen> getToptenList(Element e, int type) {
		ArrayList<TopTen> tops = new ArrayList<TopTen>();
		// Each child is one ranked entry: its first child holds the rank number and title link,
		// its second the image wrapper and summary text.
		for (Element ee : e.children()) {
			TopTen tt = new TopTen();
			tt.number = Integer.parseInt(ee.child(0).child(0).text());
			tt.title = ee.child(0).child(1).text();
			String tmp = ee.child(0).child(1).attr("href");
			// The id is the href from index 10 up to ".htm", e.g. "/articles/123.htm" gives 123;
			// without ".htm" this throws and parse returns PARSE_FAILED.
			tt.sid = Long.parseLong(tmp.substring(10, tmp.indexOf(".htm")));
			tt.image = ee.child(1).child(0).child(0).attr("src");
			tt.content = ee.child(1).child(1).text();
			tt.name = "";
			tt.date = "";
			tt.type = type;
			tops.add(tt);
		}
		return tops;
	}

	private void debug(String fun, String result) {
		Util.Log(getDescription(), fun + "() => " + result);
	}
}
