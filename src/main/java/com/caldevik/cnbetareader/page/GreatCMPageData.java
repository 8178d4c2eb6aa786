package com.caldevik.cnbetareader.page;

import com.caldevik.cnbetareader.XDatabaseHelper;
import com.caldevik.cnbetareader.XRequestManager;
import com.caldevik.cnbetareader.data.GreatComment;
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
 * One page of hot comments, fetched as JSON and stored in the database by page number.
 */
public class GreatCMPageData implements IPageData {
	
	public static class RequestParam extends RequestBaseParam
	{
		public RequestParam() {
			super(PageManager.PAGE_TYPE_GREAT);
		}
	}
	
	public static final String REQUEST_URL = "http://www.cnbeta.com/more.htm?type=jhcomment&page=";
	public ArrayList<GreatComment> gms = new ArrayList<GreatComment>();

	@Override
	public void log() {
	}

	@Override
	public String getDescription() {
		return this.getClass().getSimpleName();
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param)
	{
		RequestParam r = (RequestParam) param;
		// page counts from 1: page 2 skips one page's worth of rows.
		long icount = XRequestManager.GREAT_COMMENTS_COUNT_PER_PAGE, skip = (r.page - 1) * XRequestManager.GREAT_COMMENTS_COUNT_PER_PAGE;
		ArrayList<GreatComment> array = manager.getExManager().getDatabaseHelper().getGreatCommentList(skip, icount);
		GreatCMPageData pg = new GreatCMPageData();
		pg.gms = array;
		return pg;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback)
	{
		RequestBaseParam r = (RequestBaseParam) param;
		StringBuffer sb = new StringBuffer();
		sb.append(REQUEST_URL);
		sb.append(r.page);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-language", "zh-CN,zh;q=0.8");
		headers.put("Accept", "*/* ");
		headers.put("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.72 Safari/537.36");
		headers.put("X-requested-with", "XMLHttpRequest");
		headers.put("Referer", "http://www.cnbeta.com/");

		manager.getPages(sb.toString(), headers, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param)
	{
		RequestBaseParam r = (RequestBaseParam) param;
		// The list is saved under the page number it was requested with.
		manager.getExManager().getDatabaseHelper().asyncSave(XDatabaseHelper.TYPE_GREATCOMMENT_LIST, gms, r.page);
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies)
	{
		long ts = System.currentTimeMillis();
		try
		{
			String key = "comment_show";
			JSONObject obj = new JSONObject(stream);
			// Any status other than "success" returns PARSE_OK with no items.
			if (obj.getString("status").equals("success"))
			{
				// "result" holds the array as a string, so it is parsed a second time.
				JSONArray clist = new JSONArray(obj.getString("result"));
				int size = clist.length();
				// tid,sid,date,name,host_name_show,comment,title_show;
				for (int i = 0; i < size; i++)
				{
					// Each entry wraps its fields in "comment_show", and the ids arrive as
					// strings. A missing field or a bad number fails the whole page, and entries
					// already added stay in gms.
					JSONObject e = clist.getJSONObject(i).getJSONObject(key);
					GreatComment c = new GreatComment();
					c.tid = Integer.parseInt(e.getString("tid"));
					c.sid = Long.parseLong(e.getString("sid"));
					c.date = e.getString("date");
					c.name = e.getString("name");
					c.host_name_show = e.getString("host_name_show");
					c.comment = e.getString("comment");
					c.title_show = e.getString("title_show");
					debug("parse", "Found item " + c.toString());
					// gms is appended to and never cleared, so parsing twice into one instance
					// would double the list.
					gms.add(c);
				}
			}
		} catch (Exception e2)
		{
			debug("parse", "parserJsonCommentsList() : " + e2);

			return PARSE_FAILED;
		}
		debug("parse", "time => " + (System.currentTimeMillis() - ts));
		return PARSE_OK;
	}

	private void debug(String fun, String result)
	{
		Util.Log(getDescription(), fun + "() => " + result);
	}
}
