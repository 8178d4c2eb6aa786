/*
 * A base fragment that inflates a layout holding content, empty and progress views, sends a page
 * request and swaps which view is shown when the result arrives. `request()` records the request's
 * timestamp, shows a loading state through `requestStarted()` and hands the request to the page
 * manager. The page manager's callback hops to the UI thread, where `requestFinished()` drops any
 * result whose timestamp is not the latest. `updateFinished()` then runs the content or empty hook
 * and sets visibility from `isDataEmpty()`. `onCreate()` must run before any `request()` because
 * it fills `mExManager`, and the three views are found in `onCreateView()` before `onInitView()`
 * runs.
 */
package com.caldevik.common.page;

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

public abstract class PageViewerEx extends Fragment {
	protected View mRootView;
	protected View mEmptyView;
	protected View mContentView;
	protected View mProgressView;
	protected XCnbetaManager mExManager;
	protected String mDebugTag = "PageViewerEx";
	/**
	 * Gate for `request()`: while true, new requests are only logged and dropped, not queued, and
	 * `updateFinished()` clears it.
	 */
	protected boolean mIsLoading = false;
	/**
	 * Timestamp of the last request accepted by `request()`, which `requestFinished()` compares
	 * against `param.ts`.
	 */
	protected long mRequestTimeStamp = 0;
	/**
	 * Caches images in memory and on disk, and clears the target view before each load so a reused
	 * `ImageView` does not keep showing its previous picture.
	 */
	protected DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true).build();

	abstract public int getLayout();
	abstract public int getEmptyView();
	abstract public int getProgressView();
	abstract public int getContentView();
	
	/**
	 * Decides which view is shown both when loading starts and when it finishes, so it must
	 * reflect the data currently held.
	 */
	abstract public boolean isDataEmpty(RequestBaseParam requestParam);
	
	abstract public void onInitView(View view, Bundle savedInstanceState);
	
	abstract public void onUpdateContent(View contentView, int result, RequestBaseParam param, IPageData data);
	abstract public void onEmptyLoading(RequestBaseParam requestParam);
	abstract public void onDataLoading(RequestBaseParam requestParam);
	abstract public void onUpdateEmpty(View emptyView, int result, RequestBaseParam param, IPageData data);
	
	abstract public void onRequestStarted(RequestBaseParam requestParam);
	abstract public void onRequestFinished(int result, RequestBaseParam param, IPageData data);
	
	public void debug(String func, String msg) {
		Util.Log(mDebugTag, func + "() => " + msg);
	}

	public TextView bindTextView(View root, int textViewId) {
		return (TextView) root.findViewById(textViewId);
	}

	public ImageView bindImageView(View root, int imageViewId) {
		return (ImageView) root.findViewById(imageViewId);
	}

	public void updateUI(TextView textView, String title) {
		textView.setText(title);
	}

	public void updateUI(ImageView icon, String url) {
		ImageLoader.getInstance().displayImage(url, icon, mDisplayImageOptions);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Util.debug(mDebugTag, "onCreateView", "");
		// `attachToRoot` is false because the fragment manager attaches the returned view itself.
		mRootView = inflater.inflate(getLayout(), container, false);
		mContentView = mRootView.findViewById(getContentView());
		mProgressView = mRootView.findViewById(getProgressView());
		mEmptyView = mRootView.findViewById(getEmptyView());

		initView(mRootView, savedInstanceState);
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.debug(mDebugTag, "onCreate", "");
		MainApplication application = (MainApplication) (getActivity()
				.getApplication());
		// Requires the hosting activity's application to be a `MainApplication`, otherwise the
		// cast throws.
		mExManager = application.getCnbetaManager();
		super.onCreate(savedInstanceState);
	}

	private void requestFinished(final int result, final RequestBaseParam param,
			final IPageData data) {
		Util.Log(mDebugTag, "onRequestFinished()");
		// Ignore results that belong to an older request
		if (mRequestTimeStamp != param.ts) {
			debug("requestFinished", "Filter Request !");
			return;
		}
		// Runs before the subclass hook, so `mIsLoading` is already false and
		// `onRequestFinished()` may start a follow-up request.
		updateFinished(result, param, data);
		debug("onRequestFinished", "");
		onRequestFinished(result, param, data);
	}

	/**
	 * On success the content hook runs, otherwise the empty hook runs. Visibility is then decided
	 * only by `isDataEmpty()`, not by the result code, so a failed refresh over existing data
	 * still shows the content.
	 */
	private void updateFinished(final int result, final RequestBaseParam param, final IPageData data) {
		debug("updateFinished", "" + isSuccess(result));
		
		if (isSuccess(result)) {
			debug("updateFinished", "onUpdateContent");
			onUpdateContent(mContentView, result, param, data);
		} else {
			debug("updateFinished", "onUpdateEmpty");
			onUpdateEmpty(mEmptyView, result, param, data);
		}

		boolean isEmpty = isDataEmpty(param);
		debug("updateFinished", "isDataEmpty() ? " + isEmpty);
		if (isEmpty) {
			mEmptyView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
		}
		mProgressView.setVisibility(View.GONE);
		mIsLoading = false;
	}

	private boolean isSuccess(final int result) {
		// Both result codes count as success, so either one sends the data to `onUpdateContent()`.
		return result == PageManager.IRequest.RESULT_OK
				|| result == PageManager.IRequest.RESULT_REMOTE_304;
	}
	
	
	protected void requestStarted(final RequestBaseParam requestParam) {
		Util.Log(mDebugTag, "onRequestStarted() => " + requestParam);
		mIsLoading = true;

		// With no data yet, the full-screen progress view replaces everything. With data already
		// shown, the subclass shows its own loading hint instead.
		if (isDataEmpty(requestParam)) {
			debug("requestStarted", "empty data loading...");
			emptyLoading(requestParam);
		} else {
			debug("requestStarted", "data loading...");
			onDataLoading(requestParam);
		}

		onRequestStarted(requestParam);
	}

	private void emptyLoading(RequestBaseParam requestParam) {
		mProgressView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		mContentView.setVisibility(View.GONE);
		onEmptyLoading(requestParam);
	}
	
	public void request(RequestBaseParam requestParam) {
		if (mIsLoading) {
			Util.Log(mDebugTag, "request() => " + requestParam + " pending.");
		} else {
			mIsLoading = true;
			// Stored before the request goes out so the callback can match its result to this
			// request.
			mRequestTimeStamp = requestParam.ts;
			requestStarted(requestParam);
			Util.Log(mDebugTag, "request() => " + requestParam);
			mExManager.getPageManager().request(requestParam, mRequestCallback);
		}
	}

	protected PageManager.IRequest mRequestCallback = new PageManager.IRequest() {
		@Override
		public void onLoadStarted(RequestBaseParam param) {
		}
		@Override
		public void onLoadFinished(final int result, final RequestBaseParam param, final IPageData data) {
			// If the fragment is no longer attached there is no activity to post to, so the result
			// is discarded and the gate is reopened.
			if (PageViewerEx.this == null || PageViewerEx.this.getActivity() == null) {
				Util.Log(mDebugTag, "onResult() => viewer is null.");
				mIsLoading = false;
				return;
			}
			// The page manager may call back off the main thread, so view updates are posted to
			// the UI thread.
			PageViewerEx.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestFinished(result, param, data);
				}
			});
		}
	};

	private void initView(View view, Bundle savedInstanceState) {
		onInitView(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
