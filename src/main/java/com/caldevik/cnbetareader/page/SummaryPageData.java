package com.caldevik.cnbetareader.page;

import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.XDatabaseHelper;
import com.caldevik.cnbetareader.XRequestManager;
import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page data for the article summary list, loaded from the local database or from the JSON endpoint
 * at REQUEST_URL.
 */
public class SummaryPageData implements IPageData {

	public static class RequestParam extends RequestBaseParam {
		public String rtype = "";

		public RequestParam() {
			super(PageManager.PAGE_TYPE_SUMMARY);
		}

		@Override
		public String toString() {
			return "RequestParam [rtype=" + rtype + ", ts=" + ts + ", type=" + type + ", page=" + page + ", from=" + from + "]";
		}
	}

	public static final String REQUEST_URL = "http://www.cnbeta.com/more.htm";
	public ArrayList<ArticleSummary> summarys = new ArrayList<ArticleSummary>();

	@Override
	public void log() {
	}

	@Override
	public String getDescription() {
		return this.getClass().getSimpleName();
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		RequestParam r = (RequestParam) param;
		ConfigureManager cm = manager.getExManager().getConfigureManager();
		// Unread filtering comes from the filter type, while starred and my-comments filtering
		// come from the view type.
		boolean filter_read = cm.getFilterType() == ConfigureManager.VIEW_TYPE_FILTER_UNREAD;
		boolean filter_starred = cm.getViewType() == ConfigureManager.VIEW_TYPE_STARRED;
		boolean filter_postcomment = cm.getViewType() == ConfigureManager.VIEW_TYPE_MY;
		ArrayList<ArticleSummary> array = manager.getExManager().getDatabaseHelper().getArticleSummary(r.page, XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE, filter_read, filter_starred,
				filter_postcomment);
		SummaryPageData pg = new SummaryPageData();
		pg.summarys = array;
		return pg;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		String rtype = r.rtype;
		int page = r.page;

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-language", "zh-CN,zh;q=0.8");
		headers.put("Accept", "*/* ");
		headers.put("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.72 Safari/537.36");
		headers.put("X-requested-with", "XMLHttpRequest");
		headers.put("Referer", "http://www.cnbeta.com/");

		// Type and page are appended without encoding; for example rtype "all" and page 2 give
		// ".../more.htm?type=all&page=2".
		manager.getPages(REQUEST_URL + "?type=" + rtype + "&page=" + page, headers, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
		manager.getExManager().getDatabaseHelper().asyncSave(XDatabaseHelper.TYPE_SUMMARY_LIST, summarys, 0);
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		long ts = System.currentTimeMillis();
		try {
			JSONObject obj = new JSONObject(stream);
			String status = obj.getString("status");
			// Any status other than "success" still returns PARSE_OK, with no items added.
			if (status.equals("success")) {
				JSONObject jsonresult = obj.getJSONObject("result");
				JSONArray clist = jsonresult.getJSONArray("list");

				int size = clist.length();
				for (int i = 0; i < size; i++) {
					JSONObject l = clist.getJSONObject(i);
					ArticleSummary s = new ArticleSummary();
					// The numeric fields arrive as strings, so a non-numeric value throws and the
					// whole parse returns PARSE_FAILED.
					s.sid = Integer.parseInt(l.getString("sid"));
					s.title = l.getString("title_show");
					String t = l.getString("hometext_show_short");
					if (t != null) {
						s.summary = t;
					}
					s.image = l.getString("logo");
					// This drops the thumbnail suffix and the extension, so "x/abc_180x132.jpg"
					// becomes "x/abc".
					int c = s.image.lastIndexOf("_180x132.");
					if (c != -1) {
						s.image = s.image.substring(0, c);
					}
					s.date = l.getString("time");
					s.counter = Integer.parseInt(l.getString("counter"));
					s.score = Integer.parseInt(l.getString("score"));
					s.comments = Integer.parseInt(l.getString("comments"));
					summarys.add(s);
					debug("parse", "Found item " + s);
				}

				// Runs once, over the complete list, only after every item has parsed.
				manager.getExManager().getDatabaseHelper().fillSummaryStatus(summarys);
			}
		} catch (Exception e) {
			debug("parse", e.getMessage());
			return PARSE_FAILED;
		}
		debug("parse", "time => " + (System.currentTimeMillis() - ts));
		return PARSE_OK;
	}

	private void debug(String fun, String result) {
		Util.Log(getDescription(), fun + "() => " + result);
	}
}
