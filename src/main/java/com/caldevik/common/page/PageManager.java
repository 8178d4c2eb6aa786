/*
 * Runs HTTP requests and drives page loads for IPageData types. request() builds the page object
 * for a type and either loads it from local storage on a new thread or fetches it remotely. A
 * remote body is parsed on another thread and, when parsing succeeds, saved on a third, while the
 * IRequest learns the outcome through onLoadFinished. Asynchronous calls share one AsyncHttpClient
 * with a persistent cookie store, and cookie headers come from the ConfigureManager, which must be
 * set through setConfigureManager before any remote load or cookie use. Callbacks can arrive on
 * worker threads.
 */
package com.caldevik.common.page;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.page.CommentPageData;
import com.caldevik.cnbetareader.page.ContentPageData;
import com.caldevik.cnbetareader.page.GreatCMPageData;
import com.caldevik.cnbetareader.page.SummaryPageData;
import com.caldevik.cnbetareader.page.ToptenPageData;
import com.caldevik.cnbetareader.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PageManager {
	/**
	 * Applies only to the shared async client; the DefaultHttpClient helpers set no timeout.
	 */
	private static final int TIME_OUT = 6000;
	/**
	 * The async client sends this, and the DefaultHttpClient get and post helpers add it as an
	 * explicit header; postSync adds none.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";

	public static String TAG = "PageManager";
	
	/**
	 * Type codes for pageDataCreator. Any other value yields null, and request() then throws a
	 * NullPointerException at getDescription().
	 */
	public static final int PAGE_TYPE_COMMENT = 0;
	public static final int PAGE_TYPE_CONTENT = 1;
	public static final int PAGE_TYPE_GREAT = 2;
	public static final int PAGE_TYPE_TOPTEN = 3;
	public static final int PAGE_TYPE_SUMMARY = 4;
	
	public IPageData pageDataCreator(int type) {
		IPageData pageData = null;
		switch (type) {
		case PAGE_TYPE_COMMENT:
			pageData = new CommentPageData();
			break;

		case PAGE_TYPE_CONTENT:
			pageData = new ContentPageData();
			break;

		case PAGE_TYPE_GREAT:
			pageData = new GreatCMPageData();
			break;

		case PAGE_TYPE_TOPTEN:
			pageData = new ToptenPageData();
			break;
			
		case PAGE_TYPE_SUMMARY:
			pageData = new SummaryPageData();
			break;
			
		default:
			break;
		}
		
		return pageData;
	}
	
	/**
	 * get() fills the code argument with these constants, but postPages passes the raw HTTP status
	 * instead, for example 200.
	 */
	public interface RequestCallback{
		public static final int SUCCESS = 0;
		public static final int FAILURE = 1;
		public static final int NOCHANGE = 2;
		
		public void onResult(Object task, long code, Object data);
	}
	
	public interface IRequest{
		public static final int RESULT_OK = 0;
		public static final int RESULT_FAILED = 1;
		public static final int RESULT_REMOTE_304 = 2;
		public static final int RESULT_NETWORK_ERROR = 10;
		public static final int RESULT_PARSE_ERROR = 11;
		public static final int RESULT_LOAD_FAILED = 12;
		
		/**
		 * In this class only the local path calls onLoadStarted; remote loads go straight to
		 * onLoadFinished.
		 */
		public void onLoadStarted(RequestBaseParam requestParam);
		
		public void onLoadFinished(int result, RequestBaseParam requestParam, IPageData pageData);
	}
	
	private Context mContext;
	private AsyncHttpClient mAsyncClient;
	private XCnbetaManager mExManager;
	private ConfigureManager mConfigureManager;
	private PersistentCookieStore myCookieStore;
	
	public List<Cookie> getCookies() {
		return myCookieStore.getCookies();
	}
	
	public PageManager(Context context, XCnbetaManager manager) {
		mContext = context;
		mExManager = manager;
		mAsyncClient = new AsyncHttpClient();
		mAsyncClient.setUserAgent(USER_AGENT);
		mAsyncClient.setTimeout(TIME_OUT);
		// Cookies live in the library's persistent store, built on the application context rather
		// than the passed one, and the async client reads and writes them on each request.
		myCookieStore = new PersistentCookieStore(MainApplication.getContext());
		mAsyncClient.setCookieStore(myCookieStore);
	}
	
	public XCnbetaManager getExManager() {
		return mExManager;
	}
	
	/**
	 * Blocking GET on a fresh DefaultHttpClient, so it must run off the main thread and shares no
	 * cookies with the async client. The name=value part of the first Set-Cookie header is
	 * appended to session, so "sid=abc; path=/" adds "sid=abc". Any exception returns an empty
	 * string.
	 */
	public String getByDefaultHttpClient(String url, StringBuilder session, boolean useCookie) {
		Util.Log(TAG,"getByDefaultHttpClient() => " + url);
		
		HttpGet request = new HttpGet(url);
		request.addHeader("User-agent", USER_AGENT);
		
		if(useCookie) {
			// Requires that setConfigureManager has been called; a null manager throws here.
			String cookie = mConfigureManager.getCookie();
			request.addHeader("Cookie", cookie);
			
			Util.Log(TAG, "add cookie => " + cookie);
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
				
		String content;
		try {
			HttpResponse response = client.execute(request);
			content = EntityUtils.toString(response.getEntity());
			
			Util.Log(TAG, "getByDefaultHttpClient() result => " + content);
			
			Header[] cookies = response.getHeaders("set-cookie");
			if(cookies.length != 0) {
				session.append(cookies[0].getValue().split(";")[0]);
			}
			
			Util.Log(TAG, "get session => " + session);
		} catch (Exception e) {
			content = "";
			Util.Log(TAG,"getByDefaultHttpClient() exception => " + e);
		}

		return content;
	}

	/**
	 * Blocking form POST, encoded as UTF-8, with the url itself as Referer. The status code is
	 * only logged, so any response body is returned, and any exception gives an empty string.
	 */
	public String postByDefaultHttpClient(String url, List<NameValuePair> nameValuePairs, String session, boolean useCookie) {
		Util.Log(TAG,"postByDefaultHttpClient() => " + url);
		
		HttpPost request = new HttpPost(url);
		request.addHeader("User-agent", USER_AGENT);
		request.addHeader("Referer",url);
		
		if(useCookie) {
			StringBuilder sb = new StringBuilder(mConfigureManager.getCookie());
			// Example: cookie "a=1" and session "sid=abc" give the header
			// "a=1;rank=1;support=1;tip=1;sid=abc".
			sb.append(";rank=1;support=1;tip=1;");
			sb.append(session);
			request.addHeader("Cookie", sb.toString());
			
			Util.Log(TAG, "add cookie => " + sb.toString());
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
		
		String content;
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			request.setEntity(entity);
			
			HttpResponse response = client.execute(request);
			content = EntityUtils.toString(response.getEntity());
			
			int code = response.getStatusLine().getStatusCode();
			Util.Log(TAG,"postByDefaultHttpClient() code => " + code);
			Util.Log(TAG,"postByDefaultHttpClient() result => " + content);
		} catch (Exception e) {
			content = "";
			Util.Log(TAG,"postByDefaultHttpClient() exception => " + e);
		}

		return content;
	}
	
	/**
	 * Blocking POST that returns the raw response, or null when execution throws, so callers must
	 * check. headers may be null, but params may not.
	 */
	public HttpResponse postSync(String url, HashMap<String, String> headers, HashMap<String, String> params, boolean useCookie) {
		Util.Log(TAG,"postSync() => " + url);
		
		HttpPost request = new HttpPost(url);
		
		Iterator<Map.Entry<String, String>> iter;
		Map.Entry<String, String> e;
		String key, value;
			
		if(headers != null) {
			iter = headers.entrySet().iterator();
			while(iter.hasNext()) {
				e = iter.next();
				key = e.getKey();
				value = e.getValue();
				
				request.addHeader(key, value);
				
				Util.Log(TAG, "postSync() add to header => " + key + ":" + value);
			}
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
		
		iter = params.entrySet().iterator();
		
		StringBuilder sb = new StringBuilder();
		
		while(iter.hasNext()) {
			e = iter.next();
			key = e.getKey();
			value = e.getValue();
			
			if(sb.length() != 0) {
				sb.append("&");
			}
			// Keys and values go in unencoded and in HashMap order, so {a=1, b=2} can become
			// "a=1&b=2" or "b=2&a=1".
			sb.append(key).append('=').append(value);
		}
		
		Util.Log(TAG, "postSync() params => " + sb.toString());
		
		HttpResponse response = null;
		try {
			// The StringEntity gives the body a text/plain content type unless headers passed in a
			// Content-Type.
			StringEntity entity = new StringEntity(sb.toString(), "UTF-8");
			
			request.setEntity(entity);
			
			response = client.execute(request);
		} catch (Exception e1) {
			Util.Log(TAG, "postSync() exception => " + e1);
		}
		
		return response;
	}
	
	/**
	 * Asynchronous GET through the shared client that changes the caller's headers map:
	 * User-agent, and Cookie when useCookie is set, are put into it. If a ConfigureManager reports
	 * no network, the callback gets FAILURE at once on the calling thread and no request is made.
	 * useCookie needs the ConfigureManager to be set.
	 */
	public void get(String url, HashMap<String, String> headers, final RequestCallback callback, final String debugString, boolean useCookie) {
		Util.Log(TAG, debugString + " => " + url);
		
		if(mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			callback.onResult(null, RequestCallback.FAILURE, null);
			return;
		}
		
		final long ts = System.currentTimeMillis();
		
		headers.put("User-agent", USER_AGENT);
		if(useCookie) {
			Util.Log(TAG, "add cookie => " + mConfigureManager.getCookie());
			
			headers.put("Cookie", mConfigureManager.getCookie());
		}
		
		// headers go with this request only: the client would send its own with every later one
		mAsyncClient.get(null, url, toHeaders(headers), null,
			new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					
					Util.Log(TAG,debugString + " content => " + content);
					
					if(callback != null) {
						callback.onResult(null, RequestCallback.FAILURE, null);
					}
				}

				@Override
	            public void onSuccess(int statusCode, String content) {
					Util.Log(TAG, debugString + " code => " + statusCode);
					Util.Log(TAG, debugString + " content => " + content);
					Util.Log(TAG, debugString + " time => " + (System.currentTimeMillis() - ts));
					
	                if(callback!=null){
	                    // Only the body is passed on; the status code is logged and then dropped.
	                    callback.onResult(null, RequestCallback.SUCCESS, content);
	                }
	            }
			});
	}
	
	/**
	 * Blocking GET on the async client's underlying HttpClient that returns the raw response, or
	 * null on failure. It accepts gzip, deflate and sdch, so the entity may arrive compressed;
	 * gzipStreamToString can decode gzip.
	 */
	public HttpResponse getsync(String url) {
		HttpGet request = new HttpGet(url);
		request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
		
		HttpResponse response = null;
		try {
			response = mAsyncClient.getHttpClient().execute(request);
		} catch (Exception e) {
			Util.Log(TAG, "getsync() " + url + " exception " + e);
		}
		
		return response;
	}
	
	/**
	 * Passes straight to the async client, adding no network check and no Cookie header from the
	 * ConfigureManager.
	 */
	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		mAsyncClient.post(url, params, responseHandler);
	}
	
	public void setConfigureManager(ConfigureManager configureManager) {
		mConfigureManager = configureManager;
	}
	
	/**
	 * Entry point for page loads, creating a fresh page object per call. A from value other than
	 * the two handled here sends no callback at all.
	 */
	public void request(final RequestBaseParam param, final IRequest callback) {
		final IPageData pageData = pageDataCreator(param.type);
		final String debugTag = pageData.getDescription();

		debug("request", debugTag);
		
		// from: 2 = local storage, 1 = remote
		if(param.from == RequestBaseParam.FROM_LOCAL) {
			getPageFromLocal(pageData, param, callback);
		} else if(param.from == RequestBaseParam.FROM_NETWORK) {
			getPageFromRemote(pageData, param, callback);
		}
	}
	
	private void getPageFromLocal(final IPageData pageData, final RequestBaseParam param, final IRequest callback) {
		// Loads on a new thread, so both IRequest callbacks run on that worker thread rather than
		// the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String debugTag = pageData.getDescription();
				debug("getPageFromLocal : " + debugTag, "getData from local.");
				
				long ts = System.currentTimeMillis();
				
				if(callback != null) {
					callback.onLoadStarted(param);
				}
				
				// On success the instance returned here, not the freshly created pageData, is the
				// one passed on.
				IPageData localPageData = pageData.getFromLocal(PageManager.this, param);
				
				Util.Log("load " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
				
				int ret = IRequest.RESULT_OK;
				if(localPageData == null) {
					debug("getPageFromLocal : " + debugTag, "localPageData is null.");
					ret = IRequest.RESULT_LOAD_FAILED;
				} else {
					debug("getPageFromLocal : " + debugTag, "localPageData : " + localPageData.toString());
				}
				
				if(callback != null) {
					//localPageData 为空时返回"RESULT_LOAD_FALIED"。
					callback.onLoadFinished(ret, param, localPageData);
				}				
			}
		}).start();
	}
	
	/**
	 * Without network, the callback gets RESULT_NETWORK_ERROR on the calling thread. Otherwise the
	 * page's getFromRemote reports back through the RequestCallback, whose code is mapped here:
	 * 304 gives RESULT_REMOTE_304 and FAILURE gives RESULT_NETWORK_ERROR. Every other code,
	 * including SUCCESS, NOCHANGE and an HTTP 200, is taken as a body to parse.
	 */
	private void getPageFromRemote(final IPageData pageData, final RequestBaseParam param, final IRequest callback) {
		final String debugTag = pageData.getDescription();
		debug("getPageFromRemote : " + debugTag, "getData from remote.");
		
		if(!mConfigureManager.getNetworkConnected()) {
			debug("getPageFromRemote :  " + debugTag, "network error, return");
			if(callback != null) {
				callback.onLoadFinished(IRequest.RESULT_NETWORK_ERROR, param, pageData);
			}			
		} else {
			final long ts = System.currentTimeMillis();
			pageData.getFromRemote(PageManager.this, param, new RequestCallback() {
				@Override
				public void onResult(Object task, long result, Object extend) {
					Util.Log("getPageFromRemote :  " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
					
					if (result == 304) {
						debug("getPageFromRemote : " + debugTag, "remote 304.");
						if(callback != null) {
							callback.onLoadFinished(IRequest.RESULT_REMOTE_304, param, pageData);
						}
					} else if (result == RequestCallback.FAILURE) {
						if(callback != null) {
							callback.onLoadFinished(IRequest.RESULT_NETWORK_ERROR, param, pageData);
						}
					} else {
						debug("getPageFromRemote : " + debugTag, "remote " + result);
						// extend must be a String here or the cast throws; the cookies passed are
						// those in the store at this moment.
						parserPage(pageData, (String) extend, param, myCookieStore.getCookies(), callback);
					}
				}
			});
		}
	}
	
	public void debug(String fun, String param) {
		Util.Log(TAG, fun + "() => " + param);
	}
	
	
	/**
	 * Copies headers into a new map so that get() does not alter the caller's map, and headers may
	 * be null. The Cookie is put here and get() is called with useCookie false, so it is not added
	 * twice.
	 */
	public void getPages(String url, HashMap<String, String> headers, boolean userCookie, final RequestCallback callback)
	{
		Util.Log(TAG, "getPages() => " + url);
		HashMap<String, String> request = new HashMap<String, String>();
		
		if(headers != null) {
			Iterator<Map.Entry<String, String>> iter;
			Map.Entry<String, String> e;
			
			iter = headers.entrySet().iterator();
			while(iter.hasNext()) {
				e = iter.next();
				String key = e.getKey();
				String value = e.getValue();
				
				request.put(key, value);
				
				Util.Log(TAG, "getPages() add to header => " + key + ":" + value);
			}
		}
		
		if(userCookie) {
			Util.Log(TAG, "getPages() use cookie => " + mConfigureManager.getCookie());
			
			request.put("Cookie", mConfigureManager.getCookie());
		}
		
		get(url, request, callback, "getPages()", false);
	}
	
	/**
	 * Asynchronous POST with copied headers and an optional Cookie; unlike get(), it makes no
	 * network check. On success the callback receives the HTTP status as its code.
	 */
	public void postPages(String url, HashMap<String, String> headers, RequestParams requestParams, boolean userCookie, final RequestCallback callback) {
		debug("postPages", url);
		HashMap<String, String> request = new HashMap<String, String>();
		
		if(headers != null) {
			Iterator<Map.Entry<String, String>> iter;
			Map.Entry<String, String> e;
			
			iter = headers.entrySet().iterator();
			while(iter.hasNext()) {
				e = iter.next();
				String key = e.getKey();
				String value = e.getValue();
				
				request.put(key, value);
				
				Util.Log(TAG, "postPages() add to header => " + key + ":" + value);
			}
		}
		
		if(userCookie) {
			request.put("Cookie", mConfigureManager.getCookie());
		}
		
		mAsyncClient.post(null, url, toHeaders(request), requestParams, null,
			new AsyncHttpResponseHandler(){
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					
					debug("postPages","Failed => " + error);
					
					if(callback != null) {
						callback.onResult(null, RequestCallback.FAILURE, null);
					}
				}

				@Override
	            public void onSuccess(int statusCode, String content) {
					debug("postPages", " code: " + statusCode);
					debug("postPages", " content: " + content);
					
					if(callback != null) {
						// A status such as 200 is not RequestCallback.SUCCESS (0), yet
						// getPageFromRemote still parses it, since it treats every code except 304
						// and FAILURE as content.
						callback.onResult(null, statusCode, content);
					}
	            }
			});
	}
	
	/**
	 * Builds one BasicHeader per entry in HashMap order; an empty map gives an empty array.
	 */
	private static Header[] toHeaders(HashMap<String, String> headers) {
		ArrayList<Header> list = new ArrayList<Header>();
		for(Map.Entry<String, String> e : headers.entrySet()) {
			list.add(new BasicHeader(e.getKey(), e.getValue()));
		}
		return list.toArray(new Header[list.size()]);
	}
	
	/**
	 * A null or empty body fails with RESULT_PARSE_ERROR on the calling thread and starts no
	 * thread. Otherwise parsing runs on a new thread, and the callback follows on that thread.
	 */
	private void parserPage(final IPageData pageData, final String stream, final RequestBaseParam param, final List<Cookie> cookies, final IRequest callback) {
		Util.Log(TAG, "parserPage()");
		
		if (stream == null || stream.length() == 0) {
			Util.Log(TAG, "parserPage() => Empty content.");
			if(callback != null) {
				callback.onLoadFinished(IRequest.RESULT_PARSE_ERROR, param, pageData);
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					long ts = System.currentTimeMillis();

					int result = pageData.parse(PageManager.this, stream, param, cookies);

					Util.Log("parse " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));

					// Converts IPageData codes into IRequest ones. PARSE_OK is 1, which would read
					// as RESULT_FAILED, so it becomes RESULT_OK (0), and any other parse result
					// becomes RESULT_PARSE_ERROR (11).
					if (result == IPageData.PARSE_OK) {
						result = IRequest.RESULT_OK;
						// The save runs on its own thread and is not awaited, so onLoadFinished
						// may run before or during it.
						savePageData(pageData, param);
					} else {
						result = IRequest.RESULT_PARSE_ERROR;
					}
					
					if(callback != null) {
						callback.onLoadFinished(result, param, pageData);
					}
				}
			}).start();
		}
	}
		
	/**
	 * Fire and forget: nothing reports when save finishes or fails.
	 */
	private void savePageData(final IPageData pageData,  final Object param) {
		Util.Log(TAG,"savePageData()");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				pageData.save(PageManager.this, param);
				
				Util.Log("save " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
			}
		}).start();
	}
	
	/**
	 * Returns the value of the first cookie whose name matches key ignoring case, so key "SID"
	 * matches "sid". A null list, no match and an empty value all give "".
	 */
	public String getCookie(String key, List<Cookie> cookies) {
		String res = "";
		if(cookies != null) {
			for(Cookie ck : cookies) {
				if(ck.getName().equalsIgnoreCase(key)) {
					res = ck.getValue();
					
					break;
				}
			}
		}
		
		return res;
	}
	
    /**
     * Reads the stream to its end in 4096-byte chunks without closing it, and read errors
     * propagate. ISO-8859-1 maps each byte to one char, so byte 0xE4 becomes U+00E4 and the bytes
     * stay recoverable, but multi-byte text such as UTF-8 is not decoded.
     */
    public static String InputStreamTOString(InputStream in) throws Exception{  
          
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        byte[] data = new byte[4096];  
        int count = -1;  
        while((count = in.read(data,0,4096)) != -1)  
            outStream.write(data, 0, count);  
          
        return new String(outStream.toByteArray(),"ISO-8859-1");  
    }
    
    /**
     * Decompresses the whole gzip stream and always closes the input. Input that is not gzip, or
     * that fails midway, returns whatever was decompressed before the error, possibly nothing. The
     * bytes are decoded with the platform default charset.
     */
    public static String gzipStreamToString(InputStream iStream) {
		ByteArrayOutputStream string = new ByteArrayOutputStream();
		
		try {
			GZIPInputStream gzip = new GZIPInputStream(iStream);

			byte[] buffer = new byte[4096];
			int offset = -1;
			
			while ((offset = gzip.read(buffer)) != -1) {
				string.write(buffer, 0, offset);
			}
		} catch (Exception e) {
			Util.Log("gzipStreamToString( ) exception => " + e);
		} finally {
			try {
				iStream.close();
			} catch (Exception e) { }
		}
		
		// decoded whole, so a character split between two reads stays one
		return string.toString();
    }
}
