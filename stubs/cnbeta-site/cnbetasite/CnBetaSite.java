/*
 * Stand-in for the cnBeta site (www.cnbeta.com and static.cnbetacdn.com), which
 * can't be reached here. It holds its own small set of articles and comments and
 * computes every answer from them and from what the app sends, in the formats the
 * app's readers (CnBetaParserV2, the page/*PageData classes, XRequestManager,
 * LoginActivity) expect. The sign-in pages are an outside service: a plain page
 * carrying the loginCallBack result. It listens on loopback port 80; stubs/hosts
 * points both host names at this machine.
 */
package cnbetasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CnBetaSite {
	public static final int PAGE_SIZE = 60; // XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE
	public static final int HOT_PAGE_SIZE = 10; // XRequestManager.GREAT_COMMENTS_COUNT_PER_PAGE
	public static final long FIRST_SID = 300001;
	public static final String IMAGE_BASE = "http://static.cnbetacdn.com/newsimg/";

	private static final String[] TOPICS = { "新款手机发布，续航大幅提升", "开源操作系统迎来新版本", "芯片厂商公布季度财报",
			"电动汽车销量创下新高", "浏览器默认启用新的隐私保护", "卫星互联网服务扩大覆盖范围", "数据库引擎性能测试结果出炉",
			"游戏主机销量突破千万台" };
	private static final String[] NAMES = { "路人甲", "科技爱好者", "匿名人士", "老读者" };
	private static final String[] HOSTS = { "北京", "上海", "广东", "浙江" };

	public static class Article {
		public long sid;
		public String sn, title, summary, time, from, text, lastModified;
		public int counter, score, rateSum, rateCount;
	}

	public static class Comment {
		public long tid, pid, sid;
		public String name, host, date, text;
		public int support, against, reports;
	}

	private static CnBetaSite sRunning;

	/** How many article requests were answered 304 Not Modified. */
	public final AtomicInteger notModified = new AtomicInteger();

	private final Map<Long, Article> mArticles = new LinkedHashMap<Long, Article>();
	private final List<Comment> mComments = new ArrayList<Comment>();
	private final Map<String, String> mCaptchas = new ConcurrentHashMap<String, String>();
	private final List<String> mTokens = new ArrayList<String>();
	private final SecureRandom mRandom = new SecureRandom();
	private long mNextTid = 1;
	private HttpServer mServer;

	/** Starts the site once for this JVM and returns it. */
	public static synchronized CnBetaSite start() throws IOException {
		if (sRunning == null) {
			// the app's clients send their own Host header beside the one the library adds
			System.setProperty("sun.net.httpserver.disableHostValidation", "true");
			CnBetaSite site = new CnBetaSite(PAGE_SIZE + 4);
			site.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 16);
			site.mServer.setExecutor(Executors.newFixedThreadPool(4));
			site.mServer.createContext("/", site::handle);
			site.mServer.start();
			sRunning = site;
		}
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning = null;
		}
	}

	private CnBetaSite(int articleCount) {
		for (int i = 0; i < articleCount; i++) {
			Article a = new Article();
			a.sid = FIRST_SID + i;
			a.sn = Long.toHexString(a.sid * 7919).substring(0, 5);
			a.title = "第" + (i + 1) + "条：" + TOPICS[i % TOPICS.length];
			a.summary = "摘要：" + TOPICS[i % TOPICS.length] + "，详情请看正文。";
			a.time = String.format("2014-05-%02d %02d:%02d:00", 1 + i / 24, i % 24, (i * 7) % 60);
			a.lastModified = String.format("Thu, %02d May 2014 %02d:00:00 GMT", 1 + i / 24, i % 24);
			a.from = i % 2 == 0 ? "cnBeta" : "新闻稿";
			a.text = "<p>" + a.title + "。这是第" + (i + 1) + "条新闻的正文。</p><p><img src=\"" + IMAGE_BASE + a.sid
					+ ".png\"></p>";
			a.counter = 100 + (i * 37) % 900;
			a.score = (i * 13) % 20;
			mArticles.put(a.sid, a);
			for (int k = 0; k < 1 + i % 3; k++) {
				Comment c = addComment(a.sid, k == 2 ? mNextTid - 1 : 0, NAMES[(i + k) % NAMES.length],
						"第" + (k + 1) + "楼：说得好，" + TOPICS[(i + k) % TOPICS.length] + "。");
				c.support = (i * 5 + k * 3) % 30;
				c.against = k;
			}
		}
	}

	public synchronized Article article(long sid) {
		return mArticles.get(sid);
	}

	public synchronized List<Article> newestFirst() {
		List<Article> list = new ArrayList<Article>(mArticles.values());
		list.sort(Comparator.comparingLong((Article a) -> a.sid).reversed());
		return list;
	}

	public synchronized List<Comment> comments(long sid) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : mComments)
			if (c.sid == sid)
				list.add(c);
		return list;
	}

	/** The code drawn in the last captcha sent for this token, as the user reads it off the image. */
	public String captchaCode(String token) {
		return mCaptchas.get(token);
	}

	private synchronized Comment addComment(long sid, long pid, String name, String text) {
		Comment c = new Comment();
		c.tid = mNextTid++;
		c.sid = sid;
		c.pid = pid;
		c.name = name;
		c.host = HOSTS[(int) (c.tid % HOSTS.length)];
		c.date = String.format("2014-05-20 %02d:%02d:00", (c.tid / 60) % 24, c.tid % 60);
		c.text = text;
		mComments.add(c);
		return c;
	}

	private synchronized Comment comment(long tid) {
		for (Comment c : mComments)
			if (c.tid == tid)
				return c;
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.equals("/more.htm"))
				more(ex, q);
			else if (path.equals("/top10.htm"))
				send(ex, 200, "text/html; charset=utf-8", topTen().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/articles/"))
				article(ex, path);
			else if (path.equals("/cmt"))
				comments(ex, q);
			else if (path.equals("/captcha.htm"))
				captcha(ex, q);
			else if (path.equals("/comment"))
				operate(ex, q);
			else if (path.startsWith("/newsimg/") || path.startsWith("/avatar/"))
				image(ex, path);
			else if (path.startsWith("/user/login/"))
				send(ex, 200, "text/html; charset=utf-8", login(path).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 404, "text/plain", "not found".getBytes());
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null)
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		ex.close();
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static String str(Object o) {
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			Object v = kv[i + 1];
			sb.append(str(kv[i])).append(':').append(v instanceof Raw ? v.toString() : str(v));
		}
		return sb.append('}').toString();
	}

	private static final class Raw {
		final String s;

		Raw(String s) {
			this.s = s;
		}

		public String toString() {
			return s;
		}
	}

	private static int intParam(Map<String, String> q, String key, int def) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static String thumb(Article a) {
		return IMAGE_BASE + a.sid + ".png_180x132.png";
	}

	private void more(HttpExchange ex, Map<String, String> q) throws IOException {
		String type = String.valueOf(q.get("type"));
		List<Article> all = newestFirst();
		List<String> items = new ArrayList<String>();
		if (type.equals("jhcomment")) {
			List<Comment> hot;
			synchronized (this) {
				hot = new ArrayList<Comment>(mComments);
			}
			hot.sort(Comparator.comparingInt((Comment c) -> c.support).reversed());
			int page = intParam(q, "page", 1);
			for (Comment c : hot.subList(Math.min(hot.size(), (page - 1) * HOT_PAGE_SIZE),
					Math.min(hot.size(), page * HOT_PAGE_SIZE)))
				items.add(obj("comment_show", new Raw(obj("tid", c.tid, "sid", c.sid, "date", c.date, "name", c.name,
						"host_name_show", c.host, "comment", c.text, "title_show", article(c.sid).title))));
			json(ex, obj("status", "success", "result", new Raw("[" + String.join(",", items) + "]")));
		} else if (type.equals("realtime")) {
			long since = Long.parseLong(q.get("sid"));
			for (int i = all.size() - 1; i >= 0; i--) {
				Article a = all.get(i);
				if (a.sid > since)
					items.add(obj("sid", a.sid, "title", a.title, "hometext", "<p>" + a.summary + "</p>", "time", a.time));
			}
			json(ex, obj("status", "success", "result", new Raw("[" + String.join(",", items) + "]")));
		} else {
			int page = intParam(q, "page", 1);
			for (Article a : all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE)))
				items.add(obj("sid", a.sid, "title_show", a.title, "hometext_show_short", a.summary, "logo", thumb(a),
						"time", a.time, "counter", a.counter, "score", a.score, "comments", comments(a.sid).size()));
			json(ex, obj("status", "success", "result", new Raw(obj("list", new Raw("[" + String.join(",", items) + "]")))));
		}
	}

	private String topTen() {
		List<Article> all = newestFirst();
		Map<Long, Integer> commentCount = new HashMap<Long, Integer>();
		for (Article a : all)
			commentCount.put(a.sid, comments(a.sid).size());
		StringBuilder sb = new StringBuilder("<html><body>");
		String[] ids = { "hits24", "comments24", "" };
		for (int g = 0; g < 3; g++) {
			List<Article> group = new ArrayList<Article>(all);
			final int type = g;
			group.sort(Comparator.comparingInt((Article a) -> type == 0 ? a.counter : type == 1 ? commentCount.get(a.sid)
					: a.score).reversed());
			sb.append("<div class=\"all_news_wildlist\"><ul").append(ids[g].isEmpty() ? "" : " id=\"" + ids[g] + "\"")
					.append('>');
			for (int n = 0; n < 10 && n < group.size(); n++) {
				Article a = group.get(n);
				sb.append("<li><div class=\"title\"><span>").append(n + 1).append("</span><a href=\"/articles/").append(a.sid)
						.append(".htm\">").append(a.title).append("</a></div><div class=\"pic\"><a href=\"/articles/")
						.append(a.sid).append(".htm\"><img src=\"").append(thumb(a)).append("\"></a><p>").append(a.summary)
						.append("</p></div><div class=\"info\"><span class=\"time\">").append(a.from).append(" 发表于 ")
						.append(a.time).append("</span></div></li>");
			}
			sb.append("</ul></div>");
		}
		return sb.append("</body></html>").toString();
	}

	private static String etag(Article a) {
		return "\"" + Integer.toHexString((a.title + a.text).hashCode()) + "\"";
	}

	private void article(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("/articles/(\\d+)\\.htm").matcher(path);
		Article a = m.matches() ? article(Long.parseLong(m.group(1))) : null;
		if (a == null) {
			send(ex, 404, "text/html", "<html><body>404</body></html>".getBytes());
			return;
		}
		String etag = etag(a);
		if (etag.replace("\"", "").equals(String.valueOf(ex.getRequestHeaders().getFirst("If-None-Match")).replace("\"", ""))
				|| a.lastModified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
			notModified.incrementAndGet();
			send(ex, 304, null, null);
			return;
		}
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Last-Modified", a.lastModified);
		// the app's ContentPageData reads both from its cookie store
		ex.getResponseHeaders().add("Set-Cookie", "Etag=" + etag + "; path=/");
		ex.getResponseHeaders().add("Set-Cookie", "Last-Modified=\"" + a.lastModified + "\"; path=/");
		String html = "<html><head><title>" + a.title + "</title></head><body><div class=\"wrapper\"><div class=\"main_content\">"
				+ "<div class=\"main_content_left\"><div class=\"article\"><div class=\"article_detail\">"
				+ "<div class=\"header\"><h2 id=\"news_title\">" + a.title + "</h2><div class=\"title_bar\"><span class=\"date\">"
				+ a.time + "</span><span class=\"where\">稿源：" + a.from + "</span></div></div>"
				+ "<div class=\"introduction\"><div><a href=\"/topics/1.htm\">cnBeta</a></div><p>" + a.summary + "</p></div>"
				+ "<div class=\"content\">" + a.text + "</div></div></div></div></div></div>"
				+ "<script>GV.DETAIL = {SID:\"" + a.sid + "\",POST_URL:\"/comment\",POST_VIEW_URL:\"/cmt\",SN:\"" + a.sn
				+ "\"};GV.COMMENT = {EMOTION_URL:\"/comment?op=emotion\",SN:\"" + a.sn + "\"};</script></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** op is Base64 of "page,sid,sn", possibly padded and followed by random characters. */
	private void comments(HttpExchange ex, Map<String, String> q) throws IOException {
		String op = String.valueOf(q.get("op"));
		if (op.contains("%"))
			op = URLDecoder.decode(op, StandardCharsets.UTF_8);
		op = op.replaceAll("\\s", "");
		op = op.contains("=") ? op.substring(0, op.indexOf('=')) : op.substring(0, op.length() / 4 * 4);
		String plain;
		try {
			plain = new String(Base64.getDecoder().decode(op), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			plain = "";
		}
		Matcher m = Pattern.compile("^(\\d+),(\\d+),").matcher(plain);
		Article a = m.find() ? article(Long.parseLong(m.group(2))) : null;
		if (a == null || !plain.startsWith(m.group(1) + "," + a.sid + "," + a.sn)) {
			json(ex, obj("status", "error", "result", "bad op"));
			return;
		}
		String token = Long.toHexString(mRandom.nextLong());
		synchronized (mTokens) {
			mTokens.add(token);
		}
		List<String> items = new ArrayList<String>();
		List<Comment> list = comments(a.sid);
		for (Comment c : list)
			items.add(str(c.tid) + ":" + obj("tid", c.tid, "pid", c.pid, "sid", c.sid, "date", c.date, "name", c.name,
					"host_name", c.host, "comment", c.text, "score", c.support, "reason", c.against, "userid", 0, "icon",
					"http://static.cnbetacdn.com/avatar/" + (c.tid % 4) + ".png"));
		String result = obj("comment_num", list.size(), "view_num", a.counter, "join_num", list.size(), "token", token,
				"cmntstore", new Raw("{" + String.join(",", items) + "}"));
		// CnBetaParserV2 skips six characters before the JSON, CommentPageData reads it whole: six blanks suit both
		String encoded = Base64.getEncoder().encodeToString(("      " + result).getBytes(StandardCharsets.UTF_8));
		json(ex, obj("status", "success", "result", encoded));
	}

	private boolean knownToken(String token) {
		synchronized (mTokens) {
			return token != null && mTokens.contains(token);
		}
	}

	private static String cookieToken(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String c : cookies) {
				Matcher m = Pattern.compile("YII_CSRF_TOKEN=([^;]*)").matcher(c);
				if (m.find())
					return m.group(1);
			}
		return null;
	}

	private void captcha(HttpExchange ex, Map<String, String> q) throws IOException {
		String token = cookieToken(ex);
		if (q.containsKey("v")) {
			String code = token == null ? null : mCaptchas.get(token);
			if (code == null) {
				send(ex, 404, "text/plain", "no captcha".getBytes());
				return;
			}
			send(ex, 200, "image/png", png(drawCode(code)));
			return;
		}
		if (!knownToken(token)) {
			json(ex, obj("status", "error"));
			return;
		}
		String code = String.format("%04d", mRandom.nextInt(10000));
		mCaptchas.put(token, code);
		json(ex, obj("url", "/captcha.htm?v=" + Long.toHexString(mRandom.nextLong())));
	}

	private void operate(HttpExchange ex, Map<String, String> q) throws IOException {
		String op = String.valueOf(q.get("op"));
		String token = q.get("YII_CSRF_TOKEN");
		Article a = article(intParam(q, "sid", 0));
		if (a == null || !knownToken(token)) {
			json(ex, obj("status", "error", "result", "token"));
			return;
		}
		if (op.equals("publish")) {
			String code = mCaptchas.remove(token);
			String content = String.valueOf(q.get("content")).trim();
			if (code == null || !code.equals(q.get("seccode"))) {
				json(ex, obj("status", "error", "result", "seccode"));
			} else if (content.isEmpty()) {
				json(ex, obj("status", "error", "result", "content"));
			} else {
				Comment c = addComment(a.sid, intParam(q, "pid", 0), "匿名人士", content);
				json(ex, obj("status", "success", "result", new Raw(obj("tid", c.tid))));
			}
			return;
		}
		if (op.equals("rate")) {
			int score = intParam(q, "score", 0);
			synchronized (this) {
				a.rateSum += score;
				a.rateCount++;
			}
			json(ex, obj("status", "success", "result", new Raw(obj("average",
					String.format("%.1f", (double) a.rateSum / a.rateCount), "count", a.rateCount))));
			return;
		}
		Comment c = comment(intParam(q, "tid", 0));
		if (c == null || c.sid != a.sid) {
			json(ex, obj("status", "error", "result", "tid"));
			return;
		}
		synchronized (this) {
			if (op.equals("support"))
				c.support++;
			else if (op.equals("against"))
				c.against++;
			else if (op.equals("report"))
				c.reports++;
			else {
				json(ex, obj("status", "error", "result", "op"));
				return;
			}
		}
		json(ex, obj("status", "success", "result", op));
	}

	/** Images: the article pictures and thumbnails, and the commenters' icons, drawn from the name. */
	private void image(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("/(newsimg|avatar)/(\\d+)\\.png(_180x132\\.png)?").matcher(path);
		if (!m.matches() || (m.group(1).equals("newsimg") && article(Long.parseLong(m.group(2))) == null)) {
			send(ex, 404, "text/plain", "no image".getBytes());
			return;
		}
		int size = m.group(3) != null ? 18 : m.group(1).equals("avatar") ? 8 : 40;
		BufferedImage img = new BufferedImage(size * 4, size * 3, BufferedImage.TYPE_INT_RGB);
		int rgb = (int) (Long.parseLong(m.group(2)) * 2654435761L) & 0xffffff;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, rgb);
		send(ex, 200, "image/png", png(img));
	}

	/** Seven-segment digits, so that no font is needed. */
	static BufferedImage drawCode(String code) {
		int[] segments = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
		int[][] rects = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 }, { 0, 12, 2, 8 }, { 0, 2, 2, 8 },
				{ 2, 10, 8, 2 } };
		BufferedImage img = new BufferedImage(4 * 18 + 6, 28, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, 0xffffff);
		for (int d = 0; d < code.length(); d++) {
			int bits = segments[code.charAt(d) - '0'];
			for (int s = 0; s < 7; s++)
				if ((bits & (1 << s)) != 0)
					for (int y = 0; y < rects[s][3]; y++)
						for (int x = 0; x < rects[s][2]; x++)
							img.setRGB(6 + d * 18 + rects[s][0] + x, 3 + rects[s][1] + y, 0x333333);
		}
		return img;
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String login(String path) {
		String nick = path.contains("qq") ? "QQ用户" : "微博用户";
		String user = obj("nick", nick, "icon", "http://static.cnbetacdn.com/avatar/" + Math.abs(nick.hashCode() % 4) + ".png");
		return "<html><head><title>登录</title></head><body><p>" + nick + " 已登录</p><script>window.opener.loginCallBack(2,"
				+ user + ");window.close();</script></body></html>";
	}
}
