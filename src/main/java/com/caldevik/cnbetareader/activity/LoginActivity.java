/*
 * Signs the user in through a web login page and stores the resulting user name, icon and cookie
 * in the configuration. onCreate sets up a JavaScript-enabled WebView, registers a bridge object
 * as local_obj and loads one of two login URLs chosen by the "type" extra. When each page
 * finishes, a script sends the page's HTML back through the bridge. Once the current page lies
 * under XRequestManager.BASE_URL, getUserInfo looks for the login callback's JSON argument, saves
 * its fields and closes with RESULT_OK.
 */
package com.caldevik.cnbetareader.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.XRequestManager;
import com.caldevik.common.page.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	public static final String TAG = "LoginActivity";
	public static final String QQ_LOGIN = "http://www.cnbeta.com/user/login/qq?cb=pop&re=2";
	public static final String WEIBO_LOGIN = "http://www.cnbeta.com/user/login/sina?cb=pop&re=2"; 
	
	/**
	 * Bridge methods run on a WebView thread rather than the main thread, so mPageUrl, written in
	 * onPageStarted, is volatile for this read.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			// HTML from pages outside the base URL is dropped without parsing.
			if (mPageUrl.startsWith(XRequestManager.BASE_URL))
				getUserInfo(html);
		}
	}
	
	private WebView mWebView;
	private String mCookie = "";
	private volatile String mPageUrl = "";
	private XCnbetaManager mCnbetaManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mCnbetaManager = ((MainApplication)getApplication()).getCnbetaManager();
		CookieSyncManager.createInstance(this);  
		
		mWebView = (WebView) findViewById(R.id.webView1);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setBuiltInZoomControls(true);
		
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setFocusable(true);
		
		// The name local_obj must match the one used by the script injected in onPageFinished.
		mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        mWebView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
            	Util.Log(TAG, "onPageFinished() => " + url);
                super.onPageFinished(view, url);
                // Wraps the document's inner HTML in head tags and hands it to showSource; this
                // runs for every page that finishes loading.
                view.loadUrl("javascript:window.local_obj.showSource('<head>'+"
                        + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Records the URL as the page starts, so the later showSource call can check which
				// page its HTML came from.
				mPageUrl = url;
			}
        });
        
        int type = getIntent().getIntExtra("type", 0);
        // Type 0, which is also the default when the extra is absent, opens WEIBO_LOGIN; any other
        // value opens QQ_LOGIN.
        if (type == 0) {
        	mWebView.loadUrl(WEIBO_LOGIN);
        } else {
        	mWebView.loadUrl(QQ_LOGIN);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	private void getUserInfo(String html) {
		
		// Marker of the callback call in the page; the text between it and the next ");" after it
		// is taken as the JSON user object.
		String cb = "window.opener.loginCallBack(2,";
		String result = "";
		
		int pos1 = html.indexOf(cb);
		if (pos1 != -1) {
			// For html containing window.opener.loginCallBack(2,{"nick":"a","icon":"b"}); the
			// extracted result is {"nick":"a","icon":"b"}.
			int pos2 = html.indexOf(");", pos1 + cb.length());
			if (pos2 != -1) {
				result = html.substring(pos1 + cb.length(), pos2);
			}
		}
		
		// If the marker or the terminator is missing, result stays empty, nothing is saved and the
		// activity waits for the next page.
		if (!result.isEmpty()) {
			Util.Log(TAG, "getUserInfo() Found User info => " + result);
			// Both nick and icon are required; getString throws when either is missing, and the
			// catch below then leaves the activity open with nothing saved.
			try {
				JSONObject obj = new JSONObject(result);
				String nick = obj.getString("nick");
				String icon = obj.getString("icon");
				// The cookie for this fixed domain is saved together with the user fields, even
				// when it is null.
				mCookie = CookieManager.getInstance().getCookie("widget.weibo.com");
				// Only whether a cookie was found is logged, not its value.
				Util.Log(TAG, "my cookie => " + (mCookie != null ? "received" : "null"));
				mCnbetaManager.getConfigureManager().setUserName(nick);
				mCnbetaManager.getConfigureManager().setUserIcon(icon);
				mCnbetaManager.getConfigureManager().setUserCookie(mCookie);
				setResult(RESULT_OK);
				finish();
			} catch (JSONException e) {
				Util.Log(TAG, "getUserInfo() exception => " + e.toString());
			}
		}
	}
}
