/*
 * Builds and sends the app's HTTP requests to the news site: article lists, ranked and realtime
 * lists, comment pages, comment votes and posts, captcha images, article pages and images. Most
 * calls run through one shared asynchronous client, whose user agent, timeout and cookie store are
 * set in the constructor, and report back through an XRequestCallback as a result code plus a
 * payload (string, byte array, bitmap or string array). Before sending, most request methods ask
 * the optional ConfigureManager whether the network is up and fail at once if it is not. Images
 * are cached on external storage under a path made from the URL without its scheme, and every
 * cache path is checked so it resolves inside the image folder.
 */
package com.caldevik.cnbetareader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.caldevik.common.page.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headers set with addHeader on mAsyncClient stay on the client, so a request also carries any
 * headers that earlier calls added, such as those from postComment.
 */
public class XRequestManager {
	public static String TAG = "XRequestManager";
	/**
	 * file URL form of the parent folder of IMAGE_FOLDER.
	 */
	public static final String WEBVIEW_FOLDER = "file:///mnt/sdcard/.com.caldevik.cnbeta/";
	/**
	 * Root of the image cache; getLocalName output is joined to this path by resolveImageFile.
	 */
	public static final String IMAGE_FOLDER = "/mnt/sdcard/.com.caldevik.cnbeta/images/";

	

	public static final int COMMENT_COUNT_PER_PAGE = 30;
	public static final int GREAT_COMMENTS_COUNT_PER_PAGE = 10;
	
	
	/**
	 * Shared by every asynchronous request and by getsync and getArticle, which use its underlying
	 * HttpClient, so they all share its cookies and timeout.
	 */
	private AsyncHttpClient mAsyncClient;	
	/**
	 * Stays null until setConfigureManager is called; while null, the request methods skip their
	 * network check, but getUserIcon dereferences it directly.
	 */
	private ConfigureManager mConfigureManager;	
	
	/**
	 * Passed to AsyncHttpClient.setTimeout, which takes milliseconds.
	 */
	private static final int TIME_OUT= 8000; 
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.43 Safari/537.31";
		
	private Context mContext;
	/**
	 * The client's cookie store; getCookies reads it to build the Cookie header for postComment.
	 */
	private PersistentCookieStore myCookieStore;
	/**
	 * Requests sent through this manager use the UA, timeout and cookie store set here.
	 */
	public XRequestManager(Context context) {
		mAsyncClient = new AsyncHttpClient();
		mContext = context;
	
		//设置UA，超时
		mAsyncClient.setUserAgent(USER_AGENT);
		mAsyncClient.setTimeout(TIME_OUT);
		
		// cookie store
		myCookieStore = new PersistentCookieStore(MainApplication.getContext());
		// Clearing wipes the persisted cookies too, so every new manager starts with no cookies
		// from earlier runs.
		myCookieStore.clear();
		mAsyncClient.setCookieStore(myCookieStore);
	}
	
	
	

	/**
	 * Attaches the site's XMLHttpRequest-style headers with the home page as Referer to this
	 * request only; the two nulls are the context and the request params.
	 */
	public void get(String url, AsyncHttpResponseHandler responseHandler){
		mAsyncClient.get(null, url, ajaxHeaders("http://www.cnbeta.com/"), null, responseHandler);
	}
	
	// the headers of the site's XMLHttpRequest calls, for one request only: the client would send them, Host too, with every later one
	private static Header[] ajaxHeaders(String referer, Header... extra) {
		Header[] headers = {
			new BasicHeader("Accept-language", "zh-CN,zh;q=0.8"),
			new BasicHeader("Accept", "*/* "),
			new BasicHeader("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.72 Safari/537.36"),
			new BasicHeader("Host", "www.cnbeta.com"),
			new BasicHeader("X-requested-with", "XMLHttpRequest"),
			new BasicHeader("Referer", referer)};
		// Copies the six fixed headers into a longer array, then appends the extras after them;
		// with no extras the result is just the six.
		Header[] all = Arrays.copyOf(headers, headers.length + extra.length);
		System.arraycopy(extra, 0, all, headers.length, extra.length);
		return all;
	}
	
	/**
	 * Blocking call through the shared client's underlying HttpClient, so it must run off the UI
	 * thread; it returns null on any exception, and the caller must read or consume the response
	 * entity.
	 */
	public HttpResponse getsync(String url) {
		HttpGet m = new HttpGet(url);			

		m.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		m.addHeader("Accept-Encoding", "gzip,deflate,sdch");
		
		try {
			return mAsyncClient.getHttpClient().execute(m);
		} catch (Exception e) {
			Util.Log(TAG, "getsync() " + url + " exception " +  e);
			return null;
		}
	}
	
	/**
	 * Sends the request with only the client-wide headers.
	 */
	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
		mAsyncClient.post(url, params, responseHandler);
	}
	
	public static final String BASE_URL = "http://www.cnbeta.com/";	
	public static final String BASE_IMAGE_URL = "http://static.cnbetacdn.com/";
	
	public static final String WEIBO_LOGIN = BASE_URL + "user/login/sina?cb=pop&re=2";
	
	public static final String GET_ARTICLES_LIST_URL = BASE_URL + "more.htm";
	public static final String GET_TOP_TEN_LIST_URL = BASE_URL + "top10.htm";
	/**
	 * The captcha endpoint; getSeccodeImage appends a timestamp to it as an extra query parameter.
	 */
	public static final String GET_SAFE_CODE_URL = BASE_URL + "captcha.htm?refresh=1";
	
	/**
	 * The page number is appended directly; e.g. page 2 gives "...type=jhcomment&page=2".
	 */
	public static final String GET_GREAT_COMMENTS_URL = BASE_URL + "more.htm?type=jhcomment&page=";
	

	


	
	public static final int ARTICLE_LIST_COUNT_PER_PAGE = 60;
	
	/**
	 * The callback is called without a null check, so it must not be null; on failure it receives
	 * the response text, which may be null.
	 */
	public void getGreatComments(int page, XRequestCallback callback) {				
		Util.Log(TAG, "getGreatComments() " + page);
		final long ts = System.currentTimeMillis();	
		
		// The page value is used as given, with no 0-to-1 mapping as in getArticleSummaryList.
		final String url = GET_GREAT_COMMENTS_URL + page;
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		get(url, new AsyncHttpResponseHandler() {								
			@Override
		    public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Util.Log(TAG, "requestGreatComments() time => " + (System.currentTimeMillis() - ts));

				Util.Log(TAG, "getGreatComments(): onSuccess code : " + statusCode);
				callback.onResult(XRequestCallback.SUCCESS, content);		
		    }
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Util.Log(TAG, "getGreatComments(): onSuccess code : " + content);
				callback.onResult(XRequestCallback.FAILURE, content);	
			}
		});
	}

	public void getArticleSummaryList(final String type, int pageIndex, final XRequestCallback callback) {				
		final long ts = System.currentTimeMillis();	
		
		// Page 0 is treated as page 1, so callers may pass a zero-based first page.
		final int page = (pageIndex == 0 ? 1 : pageIndex);  
		StringBuilder sb = new StringBuilder();		
		sb.append(GET_ARTICLES_LIST_URL);	
		sb.append("?type=");	
		sb.append(type);
		sb.append("&page=");
		sb.append(page);
		
		Util.Log(TAG, "getArticleSummaryList() " + sb.toString());
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		// These empty conditional headers go onto the shared client and stay on every later
		// request it sends.
		mAsyncClient.addHeader("If-Modified-Since", "");
		mAsyncClient.addHeader("If-None-Match", "");
		
		get(sb.toString(), new AsyncHttpResponseHandler() {								
			@Override
		    public void onSuccess(int statusCode, String content) {
				Util.Log(TAG, "getArticlesList(): onSuccess code : " + statusCode);
		    	Util.Log(TAG, "getArticlesList(): onSuccess result : " + content);
		    	Util.Log(TAG, "requestSummaryList() time => " + (System.currentTimeMillis() - ts));
		    	if (callback != null) callback.onResult(XRequestCallback.SUCCESS, content);
		    }
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Util.Log(TAG, "getArticlesList(): onSuccess code : " + content);
				if (callback != null) callback.onResult(XRequestCallback.FAILURE, null);	
			}
		});
	}

	
	/**
	 * moreID is sent as sid; the trailing "_" parameter is the current time in milliseconds, so
	 * each call's URL differs from the one before.
	 */
	public void getRealtimeList(final long moreID, final XRequestCallback callback) {				
	
		final long ts = System.currentTimeMillis();	
		
		StringBuilder sb = new StringBuilder();		
		sb.append(GET_ARTICLES_LIST_URL);	
		sb.append("?type=realtime");	
		sb.append("&sid=");	
		sb.append(moreID);
		sb.append("&_=");	
		sb.append(new Date().getTime());
		
		
		Util.Log(TAG, "getRealtimeList() " + sb.toString());
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		mAsyncClient.addHeader("If-Modified-Since", "");
		mAsyncClient.addHeader("If-None-Match", "");
		
		get(sb.toString(), new AsyncHttpResponseHandler() {								
			@Override
		    public void onSuccess(int statusCode, String content) {
				Util.Log(TAG, "getArticlesList(): onSuccess code : " + statusCode);
		    	Util.Log(TAG, "getArticlesList(): onSuccess result : " + content);
		    	Util.Log(TAG, "requestRealtimeList() time => " + (System.currentTimeMillis() - ts));
		    	if (callback != null) callback.onResult(XRequestCallback.SUCCESS, content);
		    }
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Util.Log(TAG, "getArticlesList(): onSuccess code : " + content);
				if (callback != null) callback.onResult(XRequestCallback.FAILURE, null);	
			}
		});
	}



	/**
	 * Uses the plain client get, so only the client-wide headers go out, without the per-request
	 * AJAX headers that get() adds.
	 */
	public void getToptenList(final XRequestCallback callback) {				

		Util.Log(TAG, "getToptenList() ");		
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		mAsyncClient.get(GET_TOP_TEN_LIST_URL, new AsyncHttpResponseHandler() {								
			@Override
		    public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Util.Log(TAG, "getToptenList(): onSuccess code : " + statusCode);
				Util.Log(TAG, "getToptenList(): onSuccess result : " + content);			
				callback.onResult(XRequestCallback.SUCCESS, content);		
		    }
			@Override
			public void onFailure(Throwable error,String content) {
				super.onFailure(error, content);
				Util.Log(TAG, "getToptenList(): onFailure code : " + content);
				callback.onResult(XRequestCallback.FAILURE, content);	
			}
		});
	}

	public static final String GET_ARTICLE_COMMENTS_URL = BASE_URL + "cmt";

	public static final String GET_ARTICLE_URL = BASE_URL + "articles/";
	
	/**
	 * The request body carries index, articleId and sn packed by getop; the article page is sent
	 * as the Referer.
	 */
	public void getArticleCommentsList(final long articleId, int index, final String sn, final XRequestCallback callback) {			
		final long ts = System.currentTimeMillis();	
		
		StringBuffer sb = new StringBuffer();
		sb.append(GET_ARTICLE_COMMENTS_URL);
		
		Util.Log(TAG, "getArticleCommentsList() " + sb.toString());
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		Header[] headers = ajaxHeaders("http://www.cnbeta.com/" + articleId + ".html");
		
		RequestParams p = new RequestParams();		
		// URLEncoder turns the '+', '/' and '=' characters of the Base64 text into percent escapes
		// before RequestParams sends the value.
		p.put("op", URLEncoder.encode(getop(index, articleId, sn)));
		mAsyncClient.post(null, sb.toString(), headers, p, null, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Util.Log(TAG, "getArticleCommentsList(): onSuccess code : " + statusCode);
				Util.Log(TAG, "getArticleCommentsList(): onSuccess result : " + content);		
				Util.Log(TAG, "requestCommentsList() time => " + (System.currentTimeMillis() - ts));		
				// Only status 200 counts as success; any other status reaching onSuccess is
				// reported as FAILURE with no content.
				if (statusCode == 200) {
					callback.onResult(XRequestCallback.SUCCESS, content);	
				} else {
					callback.onResult(XRequestCallback.FAILURE, null);	
				}
		    }
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Util.Log(TAG, "getArticleCommentsList(): onFailure code : " + content);		
				callback.onResult(XRequestCallback.FAILURE, content);	
			}
		});
	}
	
	// Base64 of "page,sid,sn", padded to a multiple of 4, followed by 8 random Base64 characters
	private String getop(int page, long articleId, String sn) {
		// For page 1, article 123 and sn "ab" the plain text is "1,123,ab", which is then Base64
		// encoded.
		StringBuilder sb = new StringBuilder();
		sb.append(page);
		sb.append(",");
		sb.append(articleId);
		sb.append(",");
		sb.append(sn);

		byte[] encoded = Base64.encode(sb.toString().getBytes(), Base64.NO_WRAP);
   	 
		sb = new StringBuilder(new String(encoded));
		// With remainder r, the loop adds 4 - r '=' characters, and a remainder of 0 adds none:
		// e.g. a length of 10 gives r = 2 and two '='.
		int n = sb.length() % 4;
    	if (n == 0)
    	{
    		n = 4;
    	}
    	n = 4 - n;
    	for (int i=0; i<n; i++)
    	{
    		sb.append("=");
    	}
    	
		
    	// The 64 Base64 alphabet characters from which the random suffix is drawn.
    	String a="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    	for(int s=0;s<8;s++){
    		// Math.random() is below 1.0, so floor(random * 64) falls in 0..63; the clamp keeps
    		// the index in range even if it ever reached 64.
    		int i = (int) Math.floor(Math.random() * a.length());
    		if (i >= a.length())
    		{
    			i = a.length() - 1;
    		}
    		sb.append(a.charAt(i));
    	}
        return sb.toString();
	}

	public static final String OPERATE_COMMENT_URL = BASE_URL + "comment";
	/**
	 * type picks the op: 0 support, 1 against, 2 report, 3 rate with extend as the score; any
	 * other type sends no op field.
	 */
	public void operateComment(long pid, long articleId, int type, String token, String extend, final XRequestCallback callback) {				
		Util.Log(TAG, "operateComment() " + pid);
		
		RequestParams params = new RequestParams();
		// A pid of 0 means no target comment, so tid is left out.
		if (pid != 0) {
			params.put("tid", String.valueOf(pid));
		}
		params.put("YII_CSRF_TOKEN", token);
		params.put("sid", String.valueOf(articleId));
		
		if (type == 0) {
			params.put("op", "support");
		} else if (type == 1) {
			params.put("op", "against");
		} else if (type == 2) {
			params.put("op", "report");
		} else if (type == 3) {
			params.put("op", "rate");
			params.put("score", extend);
		}

		// The check comes after the params are built, so nothing is sent when offline, but the
		// params are still created.
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		mAsyncClient.post(OPERATE_COMMENT_URL, params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(int statusCode, JSONObject json) {				
				Util.Log(TAG, "operateComment() code : " + statusCode);
				Util.Log(TAG, "operateComment() result : " + json);					
				
				// Stays FAILURE unless the status is 200 and the JSON status is "success"; a
				// missing field throws JSONException, which leaves FAILURE.
				int r = XRequestCallback.FAILURE;
				String m = null;
				if (statusCode == 200) {
					try {
						String status = json.getString("status");
						if (status.equals("success")) {
							r = XRequestCallback.SUCCESS;
							
							// For a rating, the callback gets the article id cast to int as its
							// result code instead of SUCCESS, and m holds a text with the new
							// average and rating count from "result".
							if (type == 3){
								JSONObject res = json.getJSONObject("result");								
								m = "当前平均分: " + res.getString("average") + " (共 " + res.getString("count") + " 次打分)";
								r = (int)articleId;
							}
						}						
					} catch (JSONException ex) {
						
					}
					
				}
				
				// The callback runs before the superclass handler.
				callback.onResult(r, m);
				super.onSuccess(statusCode, json);					
			}	
			
			@Override
			public void onFailure(Throwable error, JSONObject content) {
				Util.Log(TAG, "operateComment() failed : " + error);		
				callback.onResult(XRequestCallback.FAILURE, null);	
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * pid 0 posts a top-level comment; sc is the captcha answer the user typed, and token goes
	 * both in the form and in the Cookie header.
	 */
	public void postComment(String comment, long pid, long articleId, String sc, String token, final XRequestCallback callback) {							
		Util.Log(TAG, "postComment() content : " + comment);
		Util.Log(TAG, "postComment() seccode : " + sc);	
		Util.Log(TAG, "postComment() sid : " + articleId);
		
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		// name and sync are sent as empty strings.
		RequestParams params = new RequestParams();
		params.put("content", comment);
		params.put("seccode", sc);
		params.put("YII_CSRF_TOKEN", token);
		params.put("sid", String.valueOf(articleId));
		params.put("op", "publish");
		params.put("name", "");
		params.put("sync", "");
		if (pid != 0){
			params.put("pid", String.valueOf(pid));
		}

		//{"status":"success"}
		mAsyncClient.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		// Every header added from here on is stored on the shared client, so it goes out with
		// later requests too, unlike the per-request headers in get().
		mAsyncClient.addHeader("Accept-Language", "en-US,en;q=0.8,zh-CN;q=0.6,zh;q=0.4");
		mAsyncClient.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		mAsyncClient.addHeader("Referer", "http://www.cnbeta.com/articles/" + articleId + ".htm");
		mAsyncClient.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
		mAsyncClient.addHeader("X-Requested-With", "XMLHttpRequest");
		mAsyncClient.addHeader("Origin", "http://www.cnbeta.com");
		mAsyncClient.addHeader("Connection", "keep-alive");	
		
		// Empty when the store holds no cookies, in which case the header carries only the token.
		String cookies = getCookies();
		
		
		// e.g. stored cookies "a=1;" with token "t" give "a=1;YII_CSRF_TOKEN=t;".
		mAsyncClient.addHeader("Cookie", cookies + "YII_CSRF_TOKEN=" + token + ";");
				
				
		
		// Posts to the same endpoint as operateComment, with op "publish".
		mAsyncClient.post(OPERATE_COMMENT_URL, params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(int statusCode, JSONObject json) {				
				Util.Log(TAG, "postComment() code : " + statusCode);
				Util.Log(TAG, "postComment() result : " + json);			
				
				// Success needs status 200 and a JSON "status" of "success"; the callback never
				// gets a payload.
				int r = XRequestCallback.FAILURE;
				if (statusCode == 200) {
					try {
						String status = json.getString("status");
						if (status.equals("success")) {
							r = XRequestCallback.SUCCESS;
						}						
					} catch (JSONException ex) {
						
					}
				}
				
				callback.onResult(r, null);
				super.onSuccess(statusCode, json);					
			}	
			
			@Override
			public void onFailure(Throwable error, JSONObject content) {
				Util.Log(TAG, "postComment() failed : " + error);		
				callback.onResult(XRequestCallback.FAILURE, null);	
				super.onFailure(error, content);
			}
		});
	}
		
	
	/**
	 * Joins each stored cookie as name=value followed by ';', e.g. cookies a=1 and b=2 give
	 * "a=1;b=2;"; an empty store gives "".
	 */
	public String getCookies() {
		StringBuilder sb = new StringBuilder();
		List<Cookie> cookies = myCookieStore.getCookies();
		// getCookies() on the store returns the cookies held at this moment, in the store's order.
		for (Cookie c : cookies) {
			sb.append(c.getName());
			sb.append("=");
			sb.append(c.getValue());
			sb.append(";");
		}
		
		return sb.toString();
	}

	/**
	 * Makes two chained requests: a JSON one that returns the captcha path, then a binary one for
	 * the PNG, whose bytes go to the callback on success.
	 */
	public void getSeccodeImage(final long articleId, final String token, final XRequestCallback callback) {
		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}

		// step 1 returns JSON whose "url" field is the captcha image path
	
		StringBuilder sx = new StringBuilder();
		sx.append(GET_SAFE_CODE_URL);
		sx.append("&_=");
		// The millisecond timestamp makes each captcha URL distinct.
		sx.append(System.currentTimeMillis());
		
		Util.Log(TAG, "getSeccodeImage() " + sx.toString());
		// the captcha's headers, its cookie among them, go with its two requests only
		final Header[] headers = ajaxHeaders("http://www.cnbeta.com/articles/" + articleId + ".htm",
			new BasicHeader("Cookie", "YII_CSRF_TOKEN=" + token + ";"));
		

		// The JSON handler turns a body that fails to parse into a call to onFailure, which
		// reports FAILURE.
		mAsyncClient.get(null, sx.toString(), headers, null, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, JSONObject content) {
				callback.onResult(XRequestCallback.FAILURE, null);
				super.onFailure(error, content);
			}		
			@Override
		    public void onSuccess(int statusCode, JSONObject content) {
				Util.Log(TAG, "getSeccodeImage() step 1 : " + statusCode + " " + content);
				// Only a 200 status moves on to step 2; any other status, or a missing "url"
				// field, reports FAILURE.
				if (statusCode == 200) {
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("http://www.cnbeta.com");
						sb.append(content.getString("url"));
						
						Util.Log(TAG, "getSeccodeImage() request : " + sb.toString());
						// Only PNG is allowed, so BinaryHttpResponseHandler sends a response of
						// any other content type to onFailure.
						final String[] allowedTypes = new String[] { "image/png" };						
						// The same header array, Cookie included, goes with step 2, so both
						// requests carry the same token and Referer.
						mAsyncClient.get(null, sb.toString(), headers, null, new BinaryHttpResponseHandler(allowedTypes) {

							@Override 
							public void onFailure(Throwable error, byte[] data) { 								
								Util.Log(TAG, "getSeccodeImage() step2 failed " + error);
								callback.onResult(XRequestCallback.FAILURE, null);
							}

							@Override
							public void onSuccess(byte[] fileData) {		
								Util.Log(TAG, "getSeccodeImage() step2 ok.");								
								// The payload is the raw image bytes; decoding them is left to the
								// caller.
								callback.onResult(XRequestCallback.SUCCESS, fileData);
							}

						});	
					} catch (JSONException ex) {
						callback.onResult(XRequestCallback.FAILURE, null);
					}									
				} else {
					callback.onResult(XRequestCallback.FAILURE, null);
				}
		    	
		        super.onSuccess(statusCode, content);
		    }
		});

	}
	

	
	/**
	 * etag and lastModified are sent as conditional headers so the server can reply 304; the
	 * result comes as SUCCESS with {body, etag, lastModified}, NOCHANGE, or FAILURE.
	 */
	public void getArticle(final long articleId, final String etag, final String lastModified, final XRequestCallback callback) {
		final long ts = System.currentTimeMillis();	
		
		final StringBuilder sb = new StringBuilder();		
		sb.append(GET_ARTICLE_URL);	
		sb.append(articleId);
		sb.append(".htm");
		
		
		// These checks only log; the headers are added in the worker thread whether or not the
		// values are null.
		if (lastModified != null) {
			Util.Log(TAG, "getArticle() add lastModified => " + lastModified + " " + sb.toString());
		}
		if (etag != null) {
			Util.Log(TAG, "getArticle() add etag => " + etag + " " + sb.toString());	
		}



		if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(XRequestCallback.FAILURE, null);
			return;
		}
		
		// The request runs synchronously on a new thread, so the callback is invoked on that
		// thread, not on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponse resp = null;
				HttpGet m = new HttpGet(sb.toString());			
				// The site's conditional request headers; they are set on this one request, not on
				// the shared client.
				m.addHeader("If-Modified-Since", lastModified);
				m.addHeader("If-None-Match", etag);
				
				try {
					// Any exception leaves resp null and ends in FAILURE below.
					resp = mAsyncClient.getHttpClient().execute(m);	
				} catch (Exception e) {
					
				}

				if (resp != null) {
					int status = resp.getStatusLine().getStatusCode();
					Util.Log(TAG, "getArticle() status code => " + status);
					if (status == 200) {
						// A header missing from the response gives "" in the result array, not
						// null.
						String newEtag = "";
						String newModified = "";
						
						Header[] headers = resp.getHeaders("Etag");
						if (headers != null && headers.length != 0) {
							newEtag = headers[0].getValue();
							Util.Log(TAG, "getArticle() success new etag => " + newEtag + " " + sb.toString());
						}

						headers = resp.getHeaders("Last-Modified");
						if (headers != null && headers.length != 0) {
							newModified = headers[0].getValue();
							Util.Log(TAG, "getArticle() success new lastModified => " + newModified + " " + sb.toString());
						}

						String result = "";
						try {
							result = EntityUtils.toString(resp.getEntity(), "UTF-8");
						} catch (Exception ex) {
							callback.onResult(XRequestCallback.FAILURE, null);
							return;
						}
						Util.Log(TAG, "requestArticle() time => " + (System.currentTimeMillis() - ts));					
				    	// The array order is body, new ETag, new Last-Modified.
				    	callback.onResult(XRequestCallback.SUCCESS, new String[]{result, newEtag, newModified});	
					} else if (status == 304) {
						// 304 means the caller's cached copy still matches, so no body is read.
						Util.Log(TAG, "getArticle() 304 => " + sb.toString());			
						callback.onResult(XRequestCallback.NOCHANGE, null);
					} else {
						Util.Log(TAG, "getArticle() failed => " + status + " " + sb.toString());			
						// Consuming the entity releases the connection for other statuses; errors
						// while doing so are ignored.
						try {
							resp.getEntity().consumeContent();
						} catch (Exception ex) {}
						callback.onResult(XRequestCallback.FAILURE, null);
					}
				} else {
					// Reached when execute threw, so there is no response to read.
					callback.onResult(XRequestCallback.FAILURE, null);
				}
			}
		}).start();
	}
	



	
	/**
	 * Looks in the disk cache first, then, unless offline, downloads; decoding and saving run on
	 * new threads, so the callback may run off the UI thread.
	 */
	public void getImageByURL(final String url, final boolean offline, final XRequestCallback callback) {
	
		Util.Log(TAG, "getImageByURL() request : " + url);
		final String name = getLocalName(url);
		
		// Decoding from disk runs on its own thread to keep file I/O off the caller.
		if (isImageExist(name)) { //本地
			Util.Log(TAG, "getImageByURL() get from local.");
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bm = BitmapFactory.decodeFile(IMAGE_FOLDER + name);
					callback.onResult(XRequestCallback.SUCCESS, bm);
				}}).start();
		} else if (offline == true) {
			// Offline mode with no cached copy fails at once on the calling thread.
			callback.onResult(XRequestCallback.FAILURE, null);	
			return;
		} else { //网络
			
			// The network check applies only on the download path; cached images load even when
			// offline.
			if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
				callback.onResult(XRequestCallback.FAILURE, null);
				return;
			}
			
			// Responses of any other content type go to onFailure.
			final String[] allowedTypes = new String[] { "image/png", "image/jpeg", "image/bmp", "image/gif", "image/x-icon" };						
			// The URL is fetched with the client-wide headers only.
			mAsyncClient.get(url.toString(), new BinaryHttpResponseHandler(allowedTypes) {
				@Override 
				public void onFailure(Throwable error, byte[] data) { 								
					Util.Log(TAG, "getImageByURL() failed " + error);
					callback.onResult(XRequestCallback.FAILURE, null);
				}

				@Override
				public void onSuccess(final byte[] fileData) {		
					Util.Log(TAG, "getImageByURL() ok.");	
					// Saving and decoding run on a new thread, so the callback does not run on the
					// handler's thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// An empty body counts as failure and nothing is written to the cache.
							if (fileData == null || fileData.length <= 0) {
								callback.onResult(XRequestCallback.FAILURE, null);
							} else {
								saveToFile(name, fileData);
								final Bitmap bm = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
								callback.onResult(XRequestCallback.SUCCESS, bm);
							}
						}}).start();				
				}
			});	
			
		}

	}
	

	
	/**
	 * Returns true only when the whole array was written; a name that resolves outside the image
	 * folder, or any exception, gives false.
	 */
	public boolean saveToFile(String fileName, byte[] file) {
		boolean bOK = false;		
		try {
			// Null here means the name escaped the image folder, e.g. through ".." segments.
			File f = resolveImageFile(fileName);
			if (f == null) {
				Util.Log(TAG, "save path outside image folder : " + fileName);
				return bOK;
			}
			// Creates the host and path folders taken from the URL, e.g. "host/a" for
			// "host/a/b.png".
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			Util.Log(TAG, "save path is : " + f.getPath());

			// try-with-resources closes the file even if write throws, and the outer catch then
			// returns false.
			try (FileOutputStream os = new FileOutputStream(f)) {
				os.write(file, 0, file.length);
			}
			bOK = true;
	
		} catch (Exception ex) {
			Util.Log(TAG, "save exception " + ex);
		}
		
		return bOK;
	}
	
	/**
	 * Copies the stream to the file in 1 KB chunks until read returns -1; the caller keeps
	 * ownership of is, which is read to its end but not closed here.
	 */
	public boolean saveToFile(String fileName, InputStream is) {
		boolean bOK = false;		
		try {
			File f = resolveImageFile(fileName);
			if (f == null) {
				Util.Log(TAG, "save path outside image folder : " + fileName);
				return bOK;
			}
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			Util.Log(TAG, "save path is : " + f.getPath());

			try (FileOutputStream os = new FileOutputStream(f)) {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {				
					os.write(buffer, 0, len);
				}
			}
			bOK = true;
	
		} catch (Exception ex) {
			Util.Log(TAG, "save exception " + ex);
		}
		
		return bOK;
	}
				
	
	public static String getLocalName(String url) {
		return url.substring("http://".length());
	}
	/**
	 * False both when the file is absent and when the name resolves outside the image folder.
	 */
	public static boolean isImageExist(String name) {
		File f = resolveImageFile(name);
		return f != null && f.exists();
	}	

	/**
	 * Canonicalizing both paths resolves "." and ".." and, where the file system allows, symbolic
	 * links before the prefix check.
	 */
	private static File resolveImageFile(String name) {
		try {
			File base = new File(IMAGE_FOLDER).getCanonicalFile();
			File f = new File(base, name).getCanonicalFile();
			// Requiring base plus a separator accepts only paths strictly inside the folder: a
			// name that resolves to the folder itself, or to a sibling such as "images2", gives
			// null.
			if (f.getPath().startsWith(base.getPath() + File.separator)) {
				return f;
			}
		} catch (IOException ex) {
			Util.Log(TAG, "resolve path exception " + ex);
		}
		return null;
	}
	
	/**
	 * Same check as isImageExist, but takes the full http URL.
	 */
	public static boolean isURLImageExist(String url) {
		String name = getLocalName(url);
		return isImageExist(name);
	}	
	
	/**
	 * Until this is called, network checks are skipped and getUserIcon cannot run.
	 */
	public void setConfigureManager(ConfigureManager manager) {
		mConfigureManager = manager;
	}

	/**
	 * Returns an open stream the caller must close, or null if the file is missing, resolves
	 * outside the image folder, or cannot be opened.
	 */
	public static FileInputStream getLocalImageByURL(String url) {
		String name = url.substring("http://".length());

		FileInputStream fis = null;
		
		File f = resolveImageFile(name);
		if (f != null && f.exists()) {
			try {
				fis = new FileInputStream(f);
			} catch (Exception ex) {
				
			}
		}
			
	
		return fis;
	}

	public static String getImageMimeType(String url) {
		String mime = "";
		// The last dot in the whole URL is used, so a dot in a host name or query string also
		// counts.
		int i = url.lastIndexOf(".");
		if (i > 0) {
			mime = url.substring(i + 1);			
		}
		

		
		return mime;
	}
	
	
	
	/**
	 * Blocks the calling thread on a network fetch when the icon is not cached; returns the
	 * default drawable for an empty URL, and null when neither the cache nor the download gives a
	 * decodable image.
	 */
	public Drawable getUserIcon() {
		String url = mConfigureManager.getUserIcon();
		// mConfigureManager must be set before this call, and the icon URL it returns must not be
		// null.
		if (url.isEmpty()) {
			Drawable d = mContext.getResources().getDrawable(R.drawable.default_account);
			return d;
		} else {
			Util.Log(TAG, "getUserIcon() get icon => " + url);
			
			// The cache is tried first; null means not cached yet.
			InputStream is = XRequestManager.getLocalImageByURL(url);
			if (is == null) {
				// The download uses a separate DefaultHttpClient, not the shared client, so its
				// cookies, UA and timeout are not applied.
				HttpGet request = new HttpGet(url);
				
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);
					
					if(response != null
							&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){ 
						HttpEntity entity = response.getEntity();
					    is = entity.getContent();
					    // The body is first written to the cache, then read back from the cached
					    // file, so the bitmap always comes from disk.
					    saveToFile(XRequestManager.getLocalName(url), is);
					    is = XRequestManager.getLocalImageByURL(url);
					    Util.Log(TAG, "getUserIcon() get from network.");
					} else {
						 Util.Log(TAG, "getUserIcon() get from network error.");
					}
					
				} catch (Exception ex) {
					Util.Log(TAG, "getUserIcon() exception => " + ex.toString());
				}
			} else {
			    Util.Log(TAG, "getUserIcon() get from local.");
			}
			
			
			// is stays null if the download failed or saving left no readable file.
			if (is != null) {
				Bitmap oldbmp = BitmapFactory.decodeStream(is);			
				if (oldbmp != null) {
				    Util.Log(TAG, "getUserIcon() convert to bitamp ok.");								    
					Drawable d = new BitmapDrawable(mContext.getResources(), oldbmp);
					return d;
				} else {
					Util.Log(TAG, "getUserIcon() convert to bitamp error.");
				}
			}
		}
		
		return null;
	}	
	
	/**
	 * Scales the whole source bitmap to w by h with filtering, without keeping the aspect ratio.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap,int w,int h){
		int width =bitmap.getWidth();
		int height=bitmap.getHeight();
		
		Matrix matrix = new Matrix();
		
		// e.g. a 200x100 bitmap with w=100, h=100 gives scales 0.5 and 1.0, so the result is
		// 100x100.
		float scaleWidth=((float)w/width);
		float scaleHeight=((float)h/height);
		
		matrix.postScale(scaleWidth, scaleHeight);
		
		// Filtering (true) smooths the scaled pixels; the source bitmap is not recycled here.
		Bitmap newbmp=Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		
		return newbmp;
		
	}

}
