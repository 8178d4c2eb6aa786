/*
 * Loads one page of comments for an article, either from the local comment table or from the
 * site's comment endpoint. The remote path posts an encoded op built from page, sid and sn; parse
 * checks the JSON status, Base64-decodes the result into a second JSON object, turns each
 * cmntstore entry into a Commentx, sorts by descending tid and fills quotes. parse writes into
 * this instance's data and save persists data.list, so save follows parse. getFromLocal instead
 * returns a new instance built from stored rows.
 */
package com.caldevik.cnbetareader.page;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.caldevik.cnbetareader.XDatabaseHelper;
import com.caldevik.cnbetareader.data.Commentx;
import com.caldevik.cnbetareader.parser.CnBetaParserV2;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class CommentPageData implements IPageData {
	
	public static final String REQUEST_URL = "http://www.cnbeta.com/cmt";
	
	/**
	 * sid and sn identify the article; page, ts, type and from come from RequestBaseParam.
	 */
	public static class RequestParam extends RequestBaseParam {
		public long	sid;
		public String sn;

		public RequestParam() {
			super(PageManager.PAGE_TYPE_COMMENT);
		}

		@Override
		public String toString() {
			return "RequestParam [sid=" + sid + ", sn=" + sn + ", ts=" + ts
					+ ", type=" + type + ", page=" + page + ", from=" + from
					+ "]";
		}	
	}
	
	public CnBetaParserV2.CommentResult data = new CnBetaParserV2.CommentResult();

	@Override
	public void log() {
	}

	@Override
	public String getDescription() {
		return this.getClass().getSimpleName();
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object reqparams) {
		RequestParam r = (RequestParam) reqparams;

		// Pages hold 9999 rows: page 1 reads from offset 0, page 2 from offset 9999, each up to
		// 9999 comments of the sid.
		ArrayList<Commentx> result = manager.getExManager().getDatabaseHelper()
				.getCommentList(r.sid, (r.page - 1) * 9999, 9999L);

		// A fresh result rather than this.data; token is empty because no server reply is
		// involved, and join_num is just the count of stored rows.
		CnBetaParserV2.CommentResult ret = new CnBetaParserV2.CommentResult();
		ret.list = result;
		ret.token = "";
		
		if ((ret.list != null))
			ret.join_num = ret.list.size();

		if (result != null)
			fillQuote(manager, ret.list);

		CommentPageData pg = new CommentPageData();
		pg.data = ret;

		return pg;
	}

	@Override
	public void getFromRemote(PageManager manager, Object reqparams,
			PageManager.RequestCallback cb) {
		RequestParam r = (RequestParam) reqparams;

		// With no sn the callback is called at once with null, 200 and an empty string, and no
		// request is sent.
		if ((r.sn.length() == 0)) {
			cb.onResult(null, 200L, "");
		} else {
			StringBuffer sb = new StringBuffer();
			
			sb.append(REQUEST_URL);
			
			// Browser-style AJAX headers; Referer is the article page built from sid.
			HashMap<String, String> headers = new HashMap<String, String>();
			
			headers.put("Accept-Language", "en-US,en;q=0.8,zh-CN;q=0.6,zh;q=0.4");
	        headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
	        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.72 Safari/537.36");
	        headers.put("Host", "www.cnbeta.com");
	        headers.put("X-Requested-With", "XMLHttpRequest");
	        headers.put("Referer", "http://www.cnbeta.com/articles/" + r.sid + ".htm");
	        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	        headers.put("Origin", "http://www.cnbeta.com");
	        headers.put("Connection", "keep-alive");
			
			RequestParams requestParams = new RequestParams();
			
			String op = getOp(r.page, r.sid, r.sn);
			
			try {
				// op is "page,sid,sn" as UTF-8, Base64 without line breaks, then URL-encoded; page
				// 1, sid 5 and sn "ab" give the plain text "1,5,ab".
				op = URLEncoder.encode(Base64.encodeToString((r.page + "," + r.sid + "," + r.sn).getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			debug("getFromRemote()", "op => " + op);
			
			requestParams.put("op", op);
			
			manager.postPages(sb.toString(), headers, requestParams, false, cb);
		}
	}
	
	/**
	 * Base64 of "page,sid,sn", followed by URL-escaped '=' padding and 8 random characters from
	 * the Base64 alphabet.
	 */
	private String getOp(int page, long sid, String sn) {
		String values = page + "," + sid + "," + sn;
		values = new String(Base64.encode(values.getBytes(), Base64.DEFAULT));
		
		StringBuilder sb = new StringBuilder(values);
		
		// Appends 4 minus (length mod 4) copies of "%3D", or none when the length is already a
		// multiple of 4: length 10 gives pad 2 and two copies.
		int pad = values.length() % 4;
		if (pad == 0)
			pad = 4;
		final int pu_len = 4 - pad;
		for (int i = 0; i < pu_len; i++) {
			sb.append("%3D");
		}

		String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < 8; i++) {
			int rand = (int) Math.floor(Math.random() * table.length());
			if (rand >= table.length()) {
				rand = table.length() - 1;
			}
			sb.append(table.charAt(rand));
		}
		
		return sb.toString();
	}
	
	@Override
	public void save(PageManager manager, Object reqparams) {
		manager.getExManager().getDatabaseHelper().asyncSave(XDatabaseHelper.TYPE_COMMENT_LIST, data.list, 0);
	}

	/**
	 * parser Json Comment List
	 */
	@Override
	public int parse(PageManager manager, String html, Object reqparams, List<Cookie> cookies) {
		long ts = System.currentTimeMillis();
		
		try {
			JSONObject obj = new JSONObject(html);

			// Any status other than "success" fails; a missing key throws and is caught below,
			// also giving PARSE_FAILED.
			if (!obj.getString("status").equals("success")) {
				return PARSE_FAILED;
			}

			// The result field is Base64 of a second JSON document, decoded with the platform
			// default charset.
			byte[] datas = Base64.decode(obj.getString("result"), Base64.DEFAULT);
			String json = new String(datas);
			debug("parse", "parserJsonCommentsList() : " + json);
			
			JSONObject obj2 = new JSONObject(json);

			// Counts arrive as strings; a non-numeric one throws, and the whole parse returns
			// PARSE_FAILED.
			data.comment_num = Integer.parseInt(obj2.getString("comment_num"));
			data.join_num = Integer.parseInt(obj2.getString("join_num"));
			data.view_num = Integer.parseInt(obj2.getString("view_num"));
			data.token = obj2.getString("token");

			// If either count is zero, no list is built and data.list keeps its prior value.
			if ((data.comment_num != 0) && (data.join_num != 0)) {
				ArrayList<Commentx> list = new ArrayList<Commentx>();

				JSONObject commentobj = obj2.getJSONObject("cmntstore");
				Iterator<String> it = commentobj.keys();
				while (it.hasNext()) {
					String name = it.next();
					JSONObject node = commentobj.getJSONObject(name);

					Commentx cm = new Commentx();
					cm.tid = Long.parseLong(node.getString("tid"));
					cm.sid = Long.parseLong(node.getString("sid"));
					cm.pid = Long.parseLong(node.getString("pid"));
					cm.date = node.getString("date");
					cm.name = node.getString("name");
					cm.host_name = node.getString("host_name");
					cm.comment = node.getString("comment");
					cm.score = Integer.parseInt(node.getString("score"));
					cm.reason = Integer
							.parseInt(node.getString("reason"));
					cm.userid = node.getString("userid");
					cm.icon = node.getString("icon");
					cm.type = Commentx.TYPE_NORMAL;
					list.add(cm);
				}
				
				Collections.sort(list , new Comparator() {
				    @Override
					public int compare(Object o1, Object o2) {
				        long s1 = ((Commentx) o1).tid;
				        long s2 = ((Commentx) o2).tid;
				        return (int)(s2 - s1);
				    }
				});
				
				data.list = list;
			}
		} catch (Exception e) {
			debug("parse", "parserJsonCommentsList() : " + e);
			return PARSE_FAILED;
		}

		// Runs after sorting, because fillQuote's backward pass depends on list order.
		if (data.list != null)
			fillQuote(manager, data.list);

		debug("parse", "time => " + (System.currentTimeMillis() - ts));

		return PARSE_OK;
	}
	
	/**
	 * Sets each comment's quote from its parent, found by pid in this list or else in the comment
	 * table. Walking from the end means that, in a list with descending tids, a parent whose tid
	 * is smaller than its reply's gets its own quote before the reply copies it.
	 */
	private void fillQuote(PageManager manager, ArrayList<Commentx> cms) {
		HashMap<Long, Commentx> map = new HashMap<Long, Commentx>();

		for (Commentx cm : cms) {
			map.put(cm.tid, cm);
		}

		for (int i = cms.size() - 1; i >= 0; --i) {
			Commentx cm = cms.get(i);
			if (cm.pid != 0) {
				Commentx cp = map.get(cm.pid);
				// A parent outside this list is looked up by id in the database; a SQLException is
				// ignored, and quote is left as it was.
				if (cp == null) {
					Dao<Commentx, Long> dao;
					try {
						dao = manager.getExManager().getDatabaseHelper().getCommentDao();
						cp = dao.queryForId(cm.pid);
					} catch (SQLException e) {
						
					}
				}
				if (cp != null) {
					cm.quote = buildQuoteString(cp);
				}
			} else {
				cm.quote = "";
			}
		}
	}

	private String buildQuoteString(Commentx cm) {
		StringBuilder sb = new StringBuilder();
		sb.append("@");
		sb.append(cm.name);
		sb.append(":");
		sb.append(cm.comment);
		// 这里的意思就是说被引用的评论里面再引用一层就行了。
		// 不用再递归
		if (!cm.quote.isEmpty()) {
			sb.append("//");
			sb.append(cm.quote);
		}

		return sb.toString();
	}
	
	private void debug(String fun, String result) {
		Util.Log(getDescription(), fun + "() => " + result);
	}

}
