/*
 * Fragment base that switches between a content, a progress and an empty view while a page request
 * runs, and leaves page-specific drawing to subclasses. request records the request's ts, shows
 * the loading state and hands the request to PageManager2 with mRequestCallback. Local and remote
 * load results are posted to the UI thread and pass through requestFinished, which drops results
 * whose ts no longer matches. Subclasses supply the layout and view ids, decide whether data is
 * empty, and fill in the views. onCreate must run before request, because it creates the
 * PageManager2.
 */
package com.caldevik.cnbetareader.temp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.util.List;

import org.apache.http.cookie.Cookie;

public abstract class PageViewerEx2 extends Fragment{

	protected String mDebugTag = "PageViewerEx";
	protected View mContentView;
	protected View mProgressView;
	protected View mEmptyView;
	protected View mRootView;
	
	/**
	 * Set by request and cleared when a network result is handled, when a local-only request
	 * finishes, or when the activity is gone; while it is true, further request calls are dropped,
	 * not queued.
	 */
	protected boolean mIsLoading = false;
	/**
	 * ts of the latest accepted request, checked by requestFinished against each result.
	 */
	protected long mRequestTimeStamp = 0;
	protected XCnbetaManager mExManager;
	/**
	 * Images are cached in memory and on disc, and each image view is reset before a new load.
	 */
	protected DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.build();
	
	public void debug(String function,String value){
		Util.Log(mDebugTag,function + "() => " + value);
	}
	
	public TextView bindTextView(View root,int id){
		return ((TextView)root.findViewById(id));
	}
	public ImageView bindImageView(View root,int id){
		return ((ImageView)root.findViewById(id));
	}
	
	public void updateUI(TextView tv,String r){
		tv.setText(r);
	}
	
	public void updateUI(ImageView tv,String url){
		ImageLoader.getInstance().displayImage(url, tv,mDisplayImageOptions);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	Util.debug(mDebugTag,"onCreateView","");
    	// All three view ids must resolve in the layout, because the visibility changes later call
    	// setVisibility on them without null checks.
    	mRootView = inflater.inflate(getLayout(),container,false);
    	mContentView = mRootView.findViewById(getContentView());
    	mProgressView = mRootView.findViewById(getProgressView());
    	mEmptyView = mRootView.findViewById(getEmptyView());
    	initView(mRootView,savedInstanceState);
    	return mRootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Util.debug(mDebugTag,"onCreate","");
    	// The activity's application must be a MainApplication.
    	mExManager = ((MainApplication)getActivity().getApplication()).getCnbetaManager();
    	mPageManager = new PageManager2(getActivity(), mExManager);
        super.onCreate(savedInstanceState);
    }
    
    private PageManager2 mPageManager;
    /**
     * Only local and remote load results act; the http, parse and save stages are ignored. Because
     * results can arrive on worker threads, they are posted to the UI thread. If the fragment has
     * no activity, the loading flag is cleared and the result is dropped.
     */
    protected PageManager2.IRequest mRequestCallback = new PageManager2.IRequest(){

		@Override
		public void onRemoteLoad(final int result,final Object param, final IPageData pageData) {
			if(PageViewerEx2.this == null || PageViewerEx2.this.getActivity() == null){
				Util.Log(mDebugTag, "onResult() => viewer is null.");
				mIsLoading = false;
				return;
			}
			PageViewerEx2.this.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PageViewerEx2.this.requestFinished(result, false, param, pageData);
				}
			});
		}

		@Override
		public void onRemoteHttpFinished(int resultCode, Object requestParam,
				String content, List<Cookie> cookies) {
			
		}

		@Override
		public void onRemoteParseFinished(int resultCode, Object requestParam,
				IPageData data) {
			
		}

		@Override
		public void onRemoteSavedFinished(int resultCode, Object requestParam,
				IPageData data) {
			
		}

		@Override
		public void onLocalLoad(final int res,final Object param, final IPageData pageData) {
			if(PageViewerEx2.this == null || PageViewerEx2.this.getActivity() == null){
				Util.Log(mDebugTag, "onResult() => viewer is null.");
				mIsLoading = false;
				return;
			}
			PageViewerEx2.this.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PageViewerEx2.this.requestFinished(res, true, param, pageData);
				}
			});
		}
    	
    };
	
	/**
	 * Drops stale results: if mRequestTimeStamp is 200 and a result carries ts 100, it returns at
	 * once, so an older request cannot overwrite the views of a newer one. Otherwise it dispatches
	 * by source and then calls the subclass hook.
	 */
	private void requestFinished(int result,boolean fromLocal,Object requestParam,IPageData pageData){
		Util.Log(mDebugTag, "onRequestFinished()");
		
		if(mRequestTimeStamp != ((RequestBaseParam)requestParam).ts){
			//滤掉过期的请求
			debug("requestFinished","Filter Request !");
			return;
		}
		if(fromLocal){
			localRequestFinished(result,(RequestBaseParam)requestParam,pageData);
		}else{
			networkRequestFinished(result,(RequestBaseParam)requestParam,pageData);
		}
		debug("onRequestFinished","");
		onRequestFinished(result, fromLocal, requestParam,pageData);
	}
	
	/**
	 * If the local read fails and a network fetch will follow, it returns early and the progress
	 * state stays until the network result arrives. An empty result turns on the empty view only
	 * for local-only requests. When content is shown and a network fetch is pending, onDataLoading
	 * marks a refresh running over visible content.
	 */
	private void localRequestFinished(int result,RequestBaseParam requestParam,IPageData pageData){
		debug("localRequestFinished",isSuccess(result) + "");
		
		if(!isSuccess(result)){
			//from == 2：只读本地数据
			if(requestParam.from != RequestBaseParam.FROM_LOCAL){
				debug("localRequestFinished failed","get from local error and do nothing.");
				return;
			}
			debug("localRequestFinished failed","only get data from local.");
			onUpdateEmpty(mEmptyView, result, true, requestParam, pageData);
		}else{
			onUpdateContent(mContentView, result, true, requestParam, pageData);
		}
		
		if (isDataEmpty(requestParam)) {
			if(requestParam.from == RequestBaseParam.FROM_LOCAL){
				mProgressView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mContentView.setVisibility(View.GONE);
				mIsLoading = false;
			}
			
		} else {
			
			mEmptyView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			
			if(requestParam.from == RequestBaseParam.FROM_LOCAL){
				mIsLoading = false;
			}else{
				onDataLoading(requestParam);
			}
		}
	}
	
	/**
	 * A 304 counts as success, so onUpdateContent can receive null pageData. When earlier data is
	 * still on screen, a failure is shown through onPopupErrorMsg instead of the empty view.
	 * Progress is hidden and loading ends in every case.
	 */
	private void networkRequestFinished(int result,RequestBaseParam requestParam,IPageData pageData){
		debug("networkRequestFinished",isSuccess(result) + "");
		if(isSuccess(result)){
			debug("networkRequestFinished","onUpdateContent");
			onUpdateContent(mContentView, result, false, requestParam,pageData);
		}else{
			debug("networkRequestFinished","onUpdateEmpty");
			onUpdateEmpty(mEmptyView, result, false, requestParam,pageData);
		}
		boolean b = isDataEmpty(requestParam);
		debug("networkRequestFinished","isDataEmpty() ? " + b);
		if(b){
			mEmptyView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}else{		
			mEmptyView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			if(!isSuccess(result)){
				onPopupErrorMsg(result, false, requestParam, pageData);
			}
		}
		
		mProgressView.setVisibility(View.GONE);
		mIsLoading = false;

	}
	
	private boolean isSuccess(int result){
		return PageManager2.IRequest.RESULT_OK == result || PageManager2.IRequest.RESULT_REMOTE_304 == result;
	}

	/**
	 * With no data yet it shows the full-screen progress view; otherwise it keeps the content and
	 * calls onDataLoading.
	 */
	protected void requestStarted(Object requestParam){
		Util.Log(mDebugTag, "onRequestStarted() => " + requestParam);
		
		mIsLoading = true;
		if (isDataEmpty((RequestBaseParam)requestParam)) {
			emptyLoading((RequestBaseParam)requestParam);
		}else{
			onDataLoading((RequestBaseParam)requestParam);
		}
		onRequestStarted(requestParam);
	}
	
	private void emptyLoading(RequestBaseParam requestParam){
		mProgressView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		mContentView.setVisibility(View.GONE);
		onEmptyLoading(requestParam);
	}
	
	/**
	 * The timestamp is stored before the manager is called. Local results can arrive during that
	 * call, and if this runs on the UI thread runOnUiThread runs them at once, so they must
	 * already pass the staleness check. requestParam must be a RequestBaseParam.
	 */
	public void request(Object requestParam){
		if(mIsLoading){
			Util.Log(mDebugTag, "request() => " + requestParam + " pending.");
			return;
		}
		mIsLoading = true;
		mRequestTimeStamp = ((RequestBaseParam)requestParam).ts;
		requestStarted(requestParam);
		Util.Log(mDebugTag, "request() => " + requestParam);
		mPageManager.request(requestParam, mRequestCallback);
	}
	
	//请求结束，由子类提供异步回调，做不同的UI更新
	public abstract void onRequestFinished(int errCode,boolean isLocal,Object requestParam,IPageData pageData);
	public abstract void onRequestStarted(Object requestParam);
	public abstract boolean isDataEmpty(RequestBaseParam requestParam);
	public abstract void onEmptyLoading(RequestBaseParam requestParam);
	public abstract void onDataLoading(RequestBaseParam requestParam);
	public abstract void onUpdateEmpty(View emptyView,int result,boolean isLocal,RequestBaseParam requestParam,IPageData pageData);
	public abstract void onUpdateContent(View contentView,int result,boolean isLocal,RequestBaseParam requestParam,IPageData pageData);
	public abstract void onPopupErrorMsg(int result,boolean isLocal,RequestBaseParam requestParam,IPageData pageData);
	
	public abstract int getLayout();
	public abstract int getContentView();
	public abstract int getProgressView();
	public abstract int getEmptyView();
	
	public abstract void onInitView(View root, Bundle savedInstanceState);

    private void initView(View root,Bundle savedInstanceState){
    	onInitView(root, savedInstanceState);
    }
    
    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    }
}
