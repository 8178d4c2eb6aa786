package com.caldevik.cnbetareader.parser;

import android.util.Base64;

import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.cnbetareader.data.Commentx;
import com.caldevik.cnbetareader.data.GreatComment;
import com.caldevik.cnbetareader.data.TopTen;
import com.caldevik.common.page.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CnBetaParserV2 {
	public static final String TAG = "cnBetaParser";

	/**
	 * Returns null when nothing has the class.
	 */
	private Element getElementByClass(Element e, String name) {
		Elements es = e.getElementsByClass(name);
		return (es != null && es.size() != 0) ? es.first() : null;
	}

	private Element getElementByTag(Element e, String name) {
		Elements es = e.getElementsByTag(name);
		return (es != null && es.size() != 0) ? es.first() : null;
	}

	/**
	 * path is a list of class names separated by "/". Each step takes the first match under the
	 * current element, and any missing step gives null.
	 */
	private Element getElementByPath(Element root, String path) {
		String[] nodes = path.split("/");

		Element e = root;
		for (int i = 0; i < nodes.length; i++) {
			Element child = getElementByClass(e, nodes[i]);
			if (child == null) {
				Util.Log("node : " + nodes[i] + " didn't exist.");
				e = null;
				break;
			}
			e = child;
		}

		return e;
	}

	/**
	 * A JSONException partway through returns the summaries collected so far. A bad status or
	 * unparseable input gives an empty list.
	 */
	public ArrayList<ArticleSummary> parserJsonArticlesList(String json) {
		long t0 = System.currentTimeMillis();

		ArrayList<ArticleSummary> list = new ArrayList<ArticleSummary>();
		try {
			JSONObject item = new JSONObject(json);
			if (item.getString("status").equals("success")) {
				JSONObject result = item.getJSONObject("result");
				JSONArray article_list = result.getJSONArray("list");
				ArticleSummary x;
				JSONObject article;

				int limit = article_list.length();
				Util.Log(TAG, "parserJsonArticlesList: size is :" + limit);

				for (int i = 0; i < limit; i++) {
					article = article_list.getJSONObject(i);

					x = new ArticleSummary();
					// Numeric fields arrive as strings. parseInt failures are not caught here.
					x.sid = Integer.parseInt(article.getString("sid"));
					x.title = article.getString("title_show");

					String tmp = article.getString("hometext_show_short");
					if (tmp != null)
						x.summary = tmp;

					x.image = article.getString("logo");
					x.date = article.getString("time");
					x.counter = Integer.parseInt(article.getString("counter"));
					x.score = Integer.parseInt(article.getString("score"));
					x.comments = Integer.parseInt(article.getString("comments"));
					list.add(x);
				}
			} else {
				Util.Log(TAG, "parserJsonArticlesList: status <> success");
			}
		} catch (JSONException e) {
			Util.Log("[parserJsonArticlesList] failed, exception " + e);
		}

		long t1 = System.currentTimeMillis();
		Util.Log(TAG, "parserJsonArticlesList() time => " + (t1 - t0));

		return list;
	}
	
	public ArrayList<ArticleSummary> parserJsonRealtimeList(String json) {
		long t0 = System.currentTimeMillis();

		ArrayList<ArticleSummary> list = new ArrayList<ArticleSummary>();
		try {
			JSONObject item = new JSONObject(json);
			if (item.getString("status").equals("success")) {
				JSONArray article_list = item.getJSONArray("result");
				ArticleSummary x;
				JSONObject article;

				int limit = article_list.length();
				Util.Log(TAG, "parserJsonRealtimeList: size is :" + limit);

				for (int i = 0; i < limit; i++) {
					article = article_list.getJSONObject(i);

					x = new ArticleSummary();
					x.sid = Integer.parseInt(article.getString("sid"));
					x.title = article.getString("title");

					// Strips HTML tags so the summary is plain text.
					String tmp = Jsoup.parse(article.getString("hometext")).text();
					if (tmp == null) {
						tmp = article.getString("hometext");
					}
					if (tmp != null)
						x.summary = tmp;

					x.date = article.getString("time");

					list.add(x);
				}
			} else {
				Util.Log(TAG, "parserJsonRealtimeList: status <> success");
			}
		} catch (JSONException e) {
			Util.Log("[parserJsonRealtimeList] failed, exception " + e);
		}

		long t1 = System.currentTimeMillis();
		Util.Log(TAG, "parserJsonRealtimeList() time => " + (t1 - t0));

		return list;
	}	

	public ArrayList<GreatComment> parserJsonGreatCommentsList(String json) {
		long t0 = System.currentTimeMillis();

		ArrayList<GreatComment> list = new ArrayList<GreatComment>();
		try {
			JSONObject item = new JSONObject(json);
			if (item.getString("status").equals("success")) {
				// "result" is read as a string and parsed a second time as an array.
				JSONArray article_list = new JSONArray(item.getString("result"));
				GreatComment x;
				JSONObject article, comment;

				int limit = article_list.length();
				Util.Log(TAG, "parserJsonGreatCommentsList: size is :" + limit);

				for (int i = 0; i < limit; i++) {
					article = article_list.getJSONObject(i);
					comment = article.getJSONObject("comment_show");

					x = new GreatComment();
					x.tid = Integer.parseInt(comment.getString("tid"));
					x.sid = Long.parseLong(comment.getString("sid"));
					x.date = comment.getString("date");
					x.name = comment.getString("name");
					x.host_name_show = comment.getString("host_name_show");
					x.comment = comment.getString("comment");
					x.title_show = comment.getString("title_show");

					list.add(x);
				}
			} else {
				Util.Log(TAG, "parserJsonGreatCommentsList: status <> success");
			}
		} catch (JSONException e) {
			Util.Log(TAG, "[parserJsonGreatCommentsList] failed, exception " + e);
		}

		long t1 = System.currentTimeMillis();
		Util.Log(TAG, "parserJsonGreatCommentsList() time => " + (t1 - t0));

		return list;
	}

	/**
	 * Returns null for empty input or when any of the three lists is empty. Otherwise the list
	 * holds hits24 entries, then comments24, then the third list.
	 */
	public ArrayList<TopTen> parserHtmlToptenPage(String html) {
		ArrayList<TopTen> topten = null;

		if (html == null || html.length() == 0) {
			return null;
		}

		long t0 = System.currentTimeMillis();

		Document doc = Jsoup.parse(html);

		Element e = doc.getElementById("hits24");
		topten = getToptenList(e, TopTen.TYPE_RENQI);
		if (topten == null || topten.size() == 0)
			return null;

		e = doc.getElementById("comments24");
		ArrayList<TopTen> list = getToptenList(e, TopTen.TYPE_ZHENGYI);
		if (list == null || list.size() == 0)
			return null;

		// Takes the first child of the third element with class all_news_wildlist.
		e = doc.getElementsByClass("all_news_wildlist").get(2).child(0);
		ArrayList<TopTen> list2 = getToptenList(e, TopTen.TYPE_TUIJIAN);
		if (list2 == null || list2.size() == 0)
			return null;

		topten.addAll(list);
		topten.addAll(list2);

		long t1 = System.currentTimeMillis();
		Util.Log(TAG, "parserHtmlToptenPage() time => " + (t1 - t0));

		return topten;
	}

	private ArrayList<TopTen> getToptenList(Element e, int type) {
		ArrayList<TopTen> ret = new ArrayList<TopTen>();

		TopTen x;
		Element article;
		String tmp;
		int pos;
		// Each entry expects a fixed child layout; a missing child or "time" element throws
		// instead of being skipped.
		for (Element topten_li : e.children()) {
			x = new TopTen();
			x.number = Integer.parseInt(topten_li.child(0).child(0).text());
			x.title = topten_li.child(0).child(1).text();
			tmp = topten_li.child(0).child(1).attr("href");
			// Keeps the href text between its first 10 characters and ".htm" as the sid: an href
			// of ten prefix characters followed by "12345.htm" gives 12345.
			x.sid = Long.parseLong(tmp.substring(10, tmp.indexOf(".htm")));

			x.image = topten_li.child(1).child(0).child(0).attr("src");
			x.content = topten_li.child(1).child(1).text();

			article = topten_li.child(2);

			tmp = article.getElementsByClass("time").first().text();
			pos = tmp.indexOf(" 发表于 ");
			x.name = tmp.substring(0, pos);
			// The separator " 发表于 " is 5 characters (two spaces around three characters), so pos +
			// 5 starts right after it. For example, "name 发表于 date" gives "name" and "date".
			x.date = tmp.substring(pos + 5);

			x.type = type;

			ret.add(x);
		}

		return ret;
	}

	/**
	 * list is null when comment_num or join_num is zero.
	 */
	public static class CommentResult {
		public int comment_num;
		public int join_num;
		public int view_num;
		public String token;

		public ArrayList<Commentx> list;
	}

	public CommentResult parserJsonCommentsList(String json) {
		CommentResult ret = new CommentResult();
		try {
			long t0 = System.currentTimeMillis();
			JSONObject item = new JSONObject(json);
			if (item.getString("status").equals("success")) {
				byte[] result_bytes = Base64.decode(item.getString("result"), Base64.DEFAULT);
				// Decodes the bytes with the platform default charset.
				String str = new String(result_bytes);
				// The first 6 characters of the decoded payload come before the JSON object and
				// must be dropped before parsing.
				str = str.substring(6);
				Util.Log(TAG, "parserJsonCommentsList() : " + str);
				item = new JSONObject(str);

				ret.comment_num = Integer.parseInt(item.getString("comment_num"));
				ret.join_num = Integer.parseInt(item.getString("join_num"));
				ret.view_num = Integer.parseInt(item.getString("view_num"));
				ret.token = item.getString("token");

				// If either count is zero, list stays null, so callers must check list as well as
				// the result.
				if (ret.comment_num != 0 && ret.join_num != 0) {
					ArrayList<Commentx> list = new ArrayList<Commentx>();
					JSONObject comment_list = item.getJSONObject("cmntstore");
					// JSONObject key order is not guaranteed, so the comments are sorted after
					// collection.
					Iterator<?> keys = comment_list.keys();
					while(keys.hasNext()) {
						String key = (String) keys.next();
						JSONObject comment_item = comment_list.getJSONObject(key);

						Commentx x = new Commentx();
						x.tid = Long.parseLong(comment_item.getString("tid"));
						x.sid = Long.parseLong(comment_item.getString("sid"));
						x.pid = Long.parseLong(comment_item.getString("pid"));
						x.date = comment_item.getString("date");
						x.name = comment_item.getString("name");
						x.host_name = comment_item.getString("host_name");
						x.comment = comment_item.getString("comment");
						x.score = Integer.parseInt(comment_item.getString("score"));
						x.reason = Integer.parseInt(comment_item.getString("reason"));
						x.userid = comment_item.getString("userid");
						x.icon = comment_item.getString("icon");
						x.type = Commentx.TYPE_NORMAL;
						list.add(x);
					}
					// newest comment (largest tid) first
					Collections.sort(list, new Comparator() {
						public int compare(Object arg0, Object arg1) {
							return (int)(((Commentx)arg1).tid - ((Commentx)arg0).tid);
						}
					});
					ret.list = list;
				}

				long t1 = System.currentTimeMillis();
				Util.Log(TAG, "parserJsonCommentsList() time => " + (t1 - t0));
			} else {
				return null;
			}
		} catch (JSONException e) {
			Util.Log(TAG, "parserJsonCommentsList() : " + e);
			return null;
		}
		return ret;
	}
	
	public Articlex parserHtmlArticle(long sid, String html) {
		Articlex x = null;

		if (html == null || html.length() == 0) {
			return x;
		}

		long t0 = System.currentTimeMillis();

		Document doc = Jsoup.parse(html);

		// The do/while(false) lets each break jump to return. x is null only if the structure
		// fails before the header; otherwise individual fields may be left unset.
		do {
			Element container = doc.body();

			// wrapper
			container = getElementByPath(container, "wrapper/main_content/main_content_left");
			if (container == null || container.children().size() == 0)
				break;

			// article
			container = container.child(0);
			if (container == null || container.children().size() == 0)
				break;

			// article detail
			container = container.child(0);
			if (container == null || container.children().size() == 0)
				break;


			// header
			Element content = container.child(0);
			if (content == null)
				break;

			x = new Articlex();
			x.sid = sid;

			Element e_title = content.getElementById("news_title");
			if (e_title != null)
				x.title = e_title.text();

			Element e_date = getElementByPath(content, "title_bar/date");
			if (e_date != null)
				x.date = e_date.text();

			Element e_where = getElementByPath(content, "title_bar/where");
			if (e_where != null)
				x.xfrom = e_where.text();
			
			Element e_content = getElementByPath(container, "content");
			if (e_content != null && e_content.childNodes().size() >= 1)
				x.content = e_content.html();
			
			Element e_introduction = getElementByPath(container, "introduction");
			if (e_introduction != null && e_introduction.childNodes().size() >= 1)
				x.introduction = e_introduction.children().isEmpty() ? e_introduction.html()
						: e_introduction.html().replace(e_introduction.child(0).html(), "");

			String key = "POST_VIEW_URL:\"/cmt\",SN:\"";
			// Uses the last occurrence of the key in the raw HTML. sn is the text up to the next
			// quote and stays unset if either is absent.
			int n = html.lastIndexOf(key);
			if (n != -1) {
				int n2 = html.indexOf("\"", n + key.length());
				if (n2 != -1) {
					x.sn = html.substring(n + key.length(), n2);
					Util.Log(TAG, "parserHtmlArticle() sn = " + x.sn);
				}
			}

			long t1 = System.currentTimeMillis();
			Util.Log(TAG, "parserHtmlArticle() time => " + (t1 - t0));
		} while (false);

		return x;
	}

}
