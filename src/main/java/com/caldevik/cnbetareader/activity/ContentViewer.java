/*
 * Shows one article inside a WebView. It requests the article's data, turns its fields into an
 * HTML page with inline CSS built from the current font, theme and colour settings, and loads that
 * page. onInitView sets up the WebView and starts the first request. The overridden callbacks then
 * run around each request: onDataLoading shows the second progress bar, onUpdateContent replaces
 * mContentPageData and renders it, and onRequestFinished hides the bar and reports back to
 * ContentActivity. The etag and lastModified of the current page go out with the next request and
 * decide whether a network result is re-rendered. Taps on images reach ImageListener through a
 * script injected after each page load.
 */
package com.caldevik.cnbetareader.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XRequestManager;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.cnbetareader.page.ContentPageData;
import com.caldevik.cnbetareader.temp.PageManager2;
import com.caldevik.cnbetareader.temp.PageViewerEx2;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.io.InputStream;
import java.text.MessageFormat;

/**
 * 文章显示的Fragment
 * 目前只给ContentActivity使用。
 */
public class ContentViewer extends PageViewerEx2 implements View.OnTouchListener{
	
	/**
	 * Tag passed to Util.Log calls in this class.
	 */
	private final static String TAG="ContentViewer"; //调试输出用

	/**
	 * Page currently rendered. onUpdateContent replaces it, requestLoad sends its etag and
	 * lastModified, and compareTime checks new results against it.
	 */
	private ContentPageData mContentPageData;
	/**
	 * Position of this article in the host activity, used as the key for getACTLoadState and
	 * setACTLoadState.
	 */
	private int mIndex;
	private ProgressBar mProgressBar2;
	/**
	 * Id of the shown article; used to build requests and the external page address.
	 */
	private long mSid;
	private boolean mInitLoading = true;

	public long getSid(){
			return mSid;
	}
	/**
	 * Returns the article's sn, or an empty string when the page data, its content or the sn is
	 * missing or empty, so callers never receive null.
	 */
	public String getSN(){
		if(this.mContentPageData!=null&&this.mContentPageData.content!=null)
		if(this.mContentPageData.content.sn!=null&&this.mContentPageData.content.sn.length()!=0)
			return this.mContentPageData.content.sn;
		return "";
	}
	public boolean getInitLoading(){return this.mInitLoading;}
	public ContentPageData getPageData(){
			return this.mContentPageData;
	}
	/**
	 * withLocal=true also asks the network unless offline mode is on; loadF marks the request as a
	 * font/theme change so onRequestFinished hides the second progress bar.
	 */
	public void reload(boolean withLocal,boolean loadF){
		Util.Log(TAG,"reload()");
		requestLoad(mSid, withLocal,loadF);
	}
	/**
	 * Builds the article's web address from mSid, hands it to any app that handles ACTION_VIEW,
	 * then applies the custom open transition.
	 */
	public void showSrcPage(){
		Util.Log(TAG,"showSrcPage() => "+mSid);
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.cnbeta.com/articles/"+mSid+".htm"));
		startActivity(intent);
		this.getActivity().overridePendingTransition(R.anim.anim_view_open_in,R.anim.anim_view_open_out);
	}
	/**
	 * Rebuilds only when the font size or night mode differs from the values recorded by the last
	 * buildContent. It is skipped while a request is running and reloads from local storage only,
	 * since the text itself has not changed.
	 */
	public void updateThemeAndFont(){
		Util.Log(TAG,"updateThemeAndFont() => "+mSid);
		final boolean night=this.mExManager.getConfigureManager().getBooleanSetting("night_mode", false);
		if(mFontSize!=this.mExManager.getConfigureManager().getFontSize()||mNightMode!=night)
			if(!this.mIsLoading){
			this.reload(false,true);
		}
	}
	
	/**
	 * Offline mode forces FROM_LOCAL even when withLocal is true; for example, withLocal=true
	 * online gives FROM_LOCAL_AND_NETWORK. The current etag/lastModified let the remote side
	 * answer with 304, which onRequestFinished counts as success.
	 */
	private void requestLoad(long sid,boolean withLocal,boolean loadF){
		Util.debug(mDebugTag,"requestLoad", ""+sid);
		ContentPageData.RequestParam param=new ContentPageData.RequestParam();
		param.changeFontTheme=loadF;
		if(withLocal&&!this.mExManager.getConfigureManager().isOfflineMode()){
			param.from=RequestBaseParam.FROM_LOCAL_AND_NETWORK;
			Util.debug(mDebugTag,"requestLoad",sid+". get from local and network.");
		}else{
			param.from=RequestBaseParam.FROM_LOCAL;
			Util.debug(mDebugTag,"requestLoad",sid+". get only from local.");
		}
		param.sid=sid;
		if(this.mContentPageData!=null&&this.mContentPageData.content!=null){
			param.lastModified=this.mContentPageData.content.lastModified;
			param.etag=this.mContentPageData.content.etag;
		}
		request(param);
	}
	/**
	 * Must run before the view is initialised, because onInitView immediately requests mSid.
	 */
	public void setArticleId(long sid,int position){
		mSid=sid;		
		mIndex=position;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the article id and position under the keys "sid" and "index".
		savedInstanceState.putLong("sid",mSid);
		savedInstanceState.putInt("index",mIndex);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@SuppressLint({ "JavascriptInterface", "NewApi" })
	private void initWebview(WebView web){		
		// Touches on the page go through this detector, so a double tap opens the panel in
		// ContentActivity.
		GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		web.setOnTouchListener(gestureListener);
	
		WebSettings websetting=web.getSettings();
		
		websetting.setJavaScriptEnabled(true);
		// Cached resources are used when present, even if stale, before the network is tried.
		websetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		websetting.setAppCacheEnabled(true);
		websetting.setAllowContentAccess(true);
		websetting.setPluginState(WebSettings.PluginState.ON);	
		
		// API levels above 18 get TEXT_AUTOSIZING; older ones use NARROW_COLUMNS.
		if( Build.VERSION.SDK_INT > 18 )
			websetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		else
			websetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		
		// Sets network and image blocking from offline mode and the image download setting. It
		// reads the view through getWebView, which is mContentView, the same view passed in from
		// onInitView.
		this.updateBlock();
		web.setHorizontalScrollBarEnabled(false);
		web.setVerticalScrollBarEnabled(false);		
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY );
		web.setClickable(true);
		web.setLongClickable(true);
		web.setFocusable(true);
		
		websetting.setLoadWithOverviewMode(true);
		websetting.setUseWideViewPort(true);
		
		//未开启硬件加速时使用软件渲染
		final boolean hardAcc =this.mExManager.getConfigureManager().getHardAccEnable(); 
		// With hardware acceleration turned off in settings, the view renders in a software layer.
		if(!hardAcc ) {
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			
		}
		web.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return true;
				}
				@Override
				public void onPageFinished(WebView view,String url){
					Util.Log(TAG,"onPageFinished : "+mSid);
					super.onPageFinished(view,url);
					//通过js让用户可以点击图片
					addImageClickListener((WebView)mContentView);	
				}
				@Override
				public void onPageStarted(WebView view,String url,Bitmap favicon){
					Util.Log(TAG,"onPageStarted : "+mSid);
					super.onPageStarted(view,url,favicon);
				}			
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				@Override
			    public void onLoadResource(WebView view, String url) {
			    }
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view,
						String url) {
					 
					InputStream is=XRequestManager.getLocalImageByURL(url);
					if(is!=null){
						return new WebResourceResponse("image/"+XRequestManager.getImageMimeType(url),"UTF-8",is);					
					}else{
						return super.shouldInterceptRequest(view, url);	
					}
				}
			});
			
			// The name "imagelistner" must match window.imagelistner in the script from
			// addImageClickListener.
			web.addJavascriptInterface(new ImageListener(this.getActivity()), "imagelistner");
	}
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {	
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			debug("","DoubleTap");
			// The cast assumes this fragment is hosted by ContentActivity; a null activity, for
			// example after detaching, is skipped.
			ContentActivity v=(ContentActivity)getActivity();
			if(v!=null)v.onOpenCMSPanel();
			return true;
		}
		public boolean onSingleTap(MotionEvent e) {
			return true;
		}        
	}
	//用于监听图片的点击事件，打开图片浏览界面
	   public class ImageListener {  
	        private Context context;  
	        public ImageListener(Context context) {  
	            this.context = context;  
	        }  
	        @JavascriptInterface  
	        public void openImage(String img) {  
	            Intent intent = new Intent();  
	            intent.putExtra("image", img);  
	            intent.setClass(this.context, ImageViewerActivity.class);  
	            this.context.startActivity(intent);  
	            Util.Log("ContentFragment", "open image "+img);
	        }
	    }
	     
	    /**
	     * Sets onclick on every img element present when the script runs, and each handler passes
	     * its src to the bridge. Images added to the page later get no handler.
	     */
	    private void addImageClickListener(WebView w) {  
	        w.loadUrl("javascript:(function(){" + 
	        "var objs = document.getElementsByTagName(\"img\"); " + 
	        "for(var i=0;i<objs.length;i++) " + " {"+ 
	        "    objs[i].onclick=function() " + 
	        "     {  " + 
	        "        window.imagelistner.openImage(this.src);" + 
	        "      }  " + "}})()");         
	    }  

	@Override
	public boolean onTouch(View v, MotionEvent event)	{
		// Returns false so touch events are never consumed here.
		return false;
	}
	/**
	 * Offline mode blocks all network loads and images. Online, download type 0 blocks them only
	 * when wifi is off, type 1 allows everything, and any other value blocks everything. Example:
	 * online, type 0, wifi false gives both blocks true.
	 */
	public void updateBlock(){
		// Local helper holding the WebSettings to update; s must be set before update is called.
		class CV {
			WebSettings s=null;
			public void update(){
				boolean offlineMode =mExManager.getConfigureManager().isOfflineMode();
				if(offlineMode){
					s.setBlockNetworkLoads(true);
					s.setBlockNetworkImage(true);
					debug("updateBlock","block network loads.");
				}else{
					int type=mExManager.getConfigureManager().getDownloadImageType();
					if(type==0){
						boolean wifi=mExManager.getConfigureManager().getWifiConnected();				
						s.setBlockNetworkImage(!wifi);
						s.setBlockNetworkLoads(!wifi);
						debug("updateBlock","block network loads ".concat(""+!wifi));					
					}else if(type==1){
						s.setBlockNetworkLoads(false);	
						s.setBlockNetworkImage(false);
					}else{
						s.setBlockNetworkLoads(true);
						s.setBlockNetworkImage(true);
						debug("updateBlock","block network loads.");
					}
				}
			}
		}
		CV cv=new CV();
		cv.s=this.getWebView().getSettings();
		cv.update();
	}
	@Override
	public void onInitView(View root,Bundle savedInstanceState) {
		mDebugTag=this.getClass().getSimpleName();
		// Tapping the failure text retries with local and network sources.
		mEmptyView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					requestLoad(mSid,true,false);
			}
 		});
		((TextView)mEmptyView).setText(R.string.content_viewer_get_content_failed);
		mProgressBar2=(ProgressBar)root.findViewById(R.id.progressBar2); 
		initWebview((WebView)mContentView);
		ContentActivity activity = (ContentActivity)getActivity();
		// Whatever the stored load state is, the request below asks for both local and network
		// data.
		if(activity!=null)
			if(activity.getACTLoadState(mIndex)==ContentActivity.STATE_UPDATED){
				debug("onInitView","update !!! request from local.");
		}
		requestLoad(mSid, true,false);
	}

	@Override
	public void onRequestStarted(Object param) {}
	@Override
	public void onRequestFinished(int result, boolean withLocal, Object param,
			IPageData data) {
		ContentPageData.RequestParam p= (ContentPageData.RequestParam)param;
		// A remote 304 counts as success, because the shown content is already current.
		boolean success=(result==PageManager2.IRequest.RESULT_OK||result==PageManager2.IRequest.RESULT_REMOTE_304);
		if(p.changeFontTheme)this.mProgressBar2.setVisibility(View.GONE);
		// For a combined local+network request, the activity is told only on success with data. In
		// every other case, including offline mode, the activity is always told and the position
		// is marked STATE_UPDATED on success.
		if(withLocal&&!this.mExManager.getConfigureManager().isOfflineMode()){
			if(success&&data!=null){
				final ContentActivity activity = (ContentActivity)getActivity();
				// Passes the page rendered by onUpdateContent rather than the data argument.
				if(activity!=null)activity.onLoadArticleFinished(this.mSid,this.mContentPageData);		
			}
		}else{	
			if(!withLocal)this.mProgressBar2.setVisibility(View.GONE);
			final ContentActivity activity = (ContentActivity)getActivity();
			if(activity!=null){
				activity.onLoadArticleFinished(this.mSid,this.mContentPageData);
				if(success)activity.setACTLoadState(mIndex, ContentActivity.STATE_UPDATED);
			}
		}
	}

	@Override
	public int getLayout() {return R.layout.content_viewer;}
	@Override
	public int getEmptyView() {return  R.id.content_viewer_text_view;}
	@Override
	public int getProgressView() {return R.id.progressBar;}
	@Override
	public int getContentView() {return R.id.web_view;}	

	@Override
	public void onEmptyLoading(RequestBaseParam param) {}
	@Override
	public void onDataLoading(RequestBaseParam param) {
		// Shown for every data load; onRequestFinished hides it.
		this.mProgressBar2.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Returns false when both pages carry equal etags or equal lastModified values, and true
	 * otherwise, including when either page or its content is missing. Example: identical etags
	 * give false even if lastModified differs.
	 */
	private boolean compareTime(ContentPageData newPage){
		boolean r=true;
		
		if(this.mContentPageData!=null&&this.mContentPageData.content!=null)
		if(newPage!=null&&newPage.content!=null){
			String e1=this.mContentPageData.content.etag;
			String m1=this.mContentPageData.content.lastModified;
	
			if(e1!=null&&newPage.content.etag!=null)
				if(e1.equals(newPage.content.etag))r=false;
	
			if(m1!=null&&newPage.content.lastModified!=null)
				if(m1.equals(newPage.content.lastModified))r=false;
		}	
		
		return r;
	}
	@Override
	public void onUpdateContent(View contentView, int result, boolean withLocal, RequestBaseParam param,IPageData data){
		ContentPageData.RequestParam p= (ContentPageData.RequestParam)param;
		ContentPageData newPage=(ContentPageData) data;
		if(withLocal){
			this.mContentPageData=newPage;
			String s = this.buildContent(this.mContentPageData.content);
			this.getWebView().loadDataWithBaseURL("file:///mnt/sdcard/.com.caldevik.cnbeta/",s, "text/html",  "utf-8", null);

			if(this.mContentPageData!=null&&this.mContentPageData.content!=null){
				p.etag=this.mContentPageData.content.etag;
				p.lastModified=this.mContentPageData.content.lastModified;
			}
		}else{
			if(this.compareTime(newPage)){
				this.mContentPageData=newPage;
				String s = this.buildContent(this.mContentPageData.content);
				this.getWebView().loadDataWithBaseURL("file:///mnt/sdcard/.com.caldevik.cnbeta/",s, "text/html",  "utf-8", null);
			}else{
				debug("onUpdateContent","etag equals. do nothing.");
			}
		}
	}
	@Override
	public void onUpdateEmpty(View emptyView, int result, boolean withLocal,
			RequestBaseParam param, IPageData data) {
	}
	@Override
	public void onPopupErrorMsg(int result, boolean withLocal, RequestBaseParam param, IPageData data) {
	}
	@Override
	public boolean isDataEmpty(RequestBaseParam param) {
		// Empty means no page, no content object, or a null or zero-length article body.
		return this.mContentPageData==null||this.mContentPageData.content==null||this.mContentPageData.content.content==null
				||this.mContentPageData.content.content.length()==0;
	}
	private WebView getWebView(){
		return (WebView)mContentView;
	}
	/**
	 * Font level and night mode in effect when the current page was built; updateThemeAndFont
	 * compares them with the settings.
	 */
	private int mFontSize;
	private boolean mNightMode;
	/**
	 * Records the current settings, then writes the CSS head, the source, date and title, and the
	 * introduction and body paragraphs. Article fields are inserted as-is so their markup renders.
	 * Null content yields an empty string.
	 */
	private String buildContent(Articlex content){
		mFontSize=this.mExManager.getConfigureManager().getFontSize();
		mNightMode=this.mExManager.getConfigureManager().getBooleanSetting("night_mode", false);
		StringBuilder data=new StringBuilder();
		if(content!=null){
			data.append("<html><head>");
			data.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
			data.append(this.getPageCSS(content));
			data.append("</head>");
				data.append("<span id=\"news_from\"> <from>"+content.xfrom+"</from></span>"); 
			data.append("<span id=\"news_date\" >"+content.date+"</span>");
			data.append("<h1>"+content.title+"</h1><hr>");
			data.append("<body>");
			data.append("<p>"+content.introduction+"<p>");
			data.append("<p>"+content.content+"<p>");
			data.append("</body></html>");
		}
		return data.toString();
	}
	//字号档位：0最大，4最小
	private int getFontSize(){
		int s=this.mExManager.getConfigureManager().getFontSize();
		int fontSize = 18;
		switch(s){
		case 0:
			fontSize = 26;
			break;
		case 1:
			fontSize = 22;
			break;
		case 2:
			fontSize = 18;
			break;
		case 3:
			fontSize = 15;
			break;
		case 4:
			fontSize = 12;
			break;
		}
		return fontSize;
	}
	/**
	 * Chooses the night or normal stylesheet using mNightMode, which buildContent has just
	 * refreshed.
	 */
	private StringBuilder getPageCSS(Articlex c) {
		int fontSize = getFontSize();
		StringBuilder data = new StringBuilder();

		data.append("<style type=\"text/css\">");
		if(this.mNightMode)
			data.append(getThemeNight(fontSize));
		else//正常模式
			data.append(getThemeNormal(c, fontSize));
		data.append("</style>");
		Util.Log(data.toString());
		return data;
	}
   
	String getFromColor(String from){
		// Java's remainder keeps the sign of a negative hash, so it is negated; for example a hash
		// of -7 gives -2, then 2. Equal source names always get the same of the five theme
		// colours.
		int n=from.hashCode()%5;
		n=n<0?-n:n;
		int color=0;
		final int[] IC={
			R.color.them_x1_color,
			R.color.them_x2_color,
			R.color.them_x3_color,
			R.color.them_x4_color,
			R.color.them_x5_color};

		color=this.getResources().getColor(IC[n]);
		// Masks off the alpha byte and formats the remaining RGB as six hex digits.
		return String.format("#%06X", 0xFFFFFF & color);
	}
	private String colorToString(int color){
		// Drops alpha: 0xFF336699 becomes "#336699".
		return String.format("#%06X", 0xFFFFFF & color);
	}
	/**
	 * Fills the template's twelve placeholders. {0} is the bundled font unless the system font is
	 * chosen, and {1} is the base size, with the h1 +6, h2 +2, source -5 and date -6. Example:
	 * base 18 gives 24, 20, 13 and 12px; {9} is the source's colour.
	 */
	private String getThemeNormal(Articlex c,int fontSize){
       
		ConfigureManager cm=this.mExManager.getConfigureManager();
		
		
		String fontFamily="'myfont'";
		if(cm.getUseSystemFont())
			fontFamily="Helvetica, Arial, sans-serif";
		MessageFormat format=new MessageFormat(CSS_TEMPLATE_STRING);
		String css=format.format(new Object[]{fontFamily,String.valueOf(fontSize)
									  ,String.valueOf(fontSize+6),"#191919"
									  ,"#4ba733",String.valueOf(fontSize+2)
									  ,this.colorToString(cm.getFontColor())
									  ,this.colorToString(cm.getFontColor()),String.valueOf(fontSize-5),this.getFromColor(c.xfrom),String.valueOf(fontSize-6),"rgb(142, 131, 131)"
		});
		return css;
	}
	/**
	 * Night stylesheet built by concatenation; its sizes follow the same offsets, plus -3 for
	 * reference items, and it uses no per-article colours.
	 */
	private String getThemeNight(int fontSize){

		String css = "html {\n" +
				"    background-color: #eeeeee;\n" +
				"    background-image: linear-gradient(bottom, rgb(238,238,238) 18%, rgb(153,153,153) 59%, rgb(238,238,238) 80%);\n" +
				"    background-image: -o-linear-gradient(bottom, rgb(238,238,238) 18%, rgb(153,153,153) 59%, rgb(238,238,238) 80%);\n" +
				"    background-image: -moz-linear-gradient(bottom, rgb(238,238,238) 18%, rgb(153,153,153) 59%, rgb(238,238,238) 80%);\n" +
				"    background-image: -webkit-linear-gradient(bottom, rgb(238,238,238) 18%, rgb(153,153,153) 59%, rgb(238,238,238) 80%);\n" +
				"    background-image: -ms-linear-gradient(bottom, rgb(238,238,238) 18%, rgb(153,153,153) 59%, rgb(238,238,238) 80%);\n" +
				"}\n" +
				"\n" +
				"body {\n" +
				"    margin: 0 auto;\n" +
				"    padding: 1.5em;\n" +
				"    max-width: 95%;\n" +
				"    font-family: \"Helvetica Neue\", Helvetica, Arial, sans-serif;\n" +
				"    font-size: "+fontSize+"px;\n" +
				"    line-height: 1.5em;\n" +
				"    color: #ffffff;\n" +
				"    background-color: #3c3838;\n" +
				"    -webkit-box-shadow: 0 0 12px rgba(0, 0, 0, 0.4);\n" +
				"    -moz-box-shadow: 0 0 12px rgba(0, 0, 0, 0.4);\n" +
				"    box-shadow: 0 0 12px rgba(0, 0, 0, 0.4);\n" +
				"}\n" +
				"\n" +
				"h1 {\n" +
				"    line-height: 1.3em;\n" +
				"\tfont-size: "+(fontSize+6)+"px;" +
				"}\n" +
				"\n" +
				"ol.reference-item {" +
				"font-size: "+(fontSize-3)+"px;" +
				"color: #999;" +
				"line-height: 2;" +
				"}" +
				" h2 {" +
				"color: #4ba733;" +
				"font-size: "+(fontSize+2)+"px;" +
				"}" +
				" a {" +
				"color: #0078b6;" +
				"text-decoration: none;" +
				"}" +
				"span.tm {" +
				"margin-left: 10px;" +
				"padding-left: 10px;" +
				"color:"+"rgb(142, 131, 131)"+";" +
				"border-left: 1px solid #ededed;" +
				"}" +
				"b.author {" +
				"color:#10a6cc;" +
				"}";
		return css;
	}

	/**
	 * MessageFormat pattern: a quoted '{' or '}' gives a literal brace, a doubled quote gives one
	 * quote, so ''myfont'' becomes 'myfont'. The quotes around the font URL are consumed as
	 * quoting, which leaves an unquoted url(), still valid CSS.
	 */
	private final static String CSS_TEMPLATE_STRING="html '{' background-color: #ffffff;}  \n"+
				"@font-face '{' font-family: ''myfont''; src: url('file:///android_asset/myfont.ttf'); '}'\n"+
				"body '{'\n"+
				"    margin: 0 auto;\n"+
				"    padding: 1.2em;\n"+
				"    padding-top:0.3em;\n"+
				"    max-width: 100%;\n"+
				"    font-family: {0};\n"+
				"    font-size:  {1}px;\n"+
				"    line-height: 1.5em;\n"+
				"    color: #333333;\n"+
				"    background-color: #ffffff;\n"+
				"    -webkit-box-shadow: 0 0 0px rgba(0, 0, 0, 0.4);\n"+
				"    -moz-box-shadow: 0 0 0px rgba(0, 0, 0, 0.4);\n"+
				"    box-shadow: 0 0 0px rgba(0, 0, 0, 0.4);\n"+
				"\t max-width: 100%;   word-wrap: break-word;word-break:break-all;"+
				"'}'\n"+
				"h1 '{'\n"+
				"    line-height: 1.3em;\n"+
				"\tfont-size: {2}px;"+
				"   color: {3} ;"+
				"'}'\n\n"+
				"h2 '{'"+
				"color:  {4} ;"+
				"font-size:  {5}px;"+
				"'}'"+
				" a '{'"+
				"color: {6};"+
				"text-decoration: none;"+
				"'}'"+
				"b '{'"+
				"color: {7};"+
				"'}'"+
				"img '{'display: block; margin: 0 auto; max-width: 100%;'}'\n"+
				"from '{'"+
				"color: #f5f5f2;"+
				"padding: 0;"+
				"margin: 2px 0 0;"+
				"font-size: {8}px;"+
				"line-height: 14px;\n"+
				"'}'\n"+
				"#news_from '{'padding: 7px 10px;top: 10px;left: -10px;background: {9};text-align: center;padding-right:14px; padding-left:14px; padding-top:8px; padding-bottom:8px; "+
				"'}'\n" +
				"#news_date '{'"+
				"right:5%;"+
				"position:absolute;"+
				"font-size:{10}px;"+
				"color:{11};"+
				"'}'\n"+
				"embed '{'"+
				"max-width: 100%;"+
				"'}'\n"+
				"iframe '{'"+
				"max-width: 100%; "+
				"'}'"
				;
}
