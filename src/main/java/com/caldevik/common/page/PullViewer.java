/*
 * A pull-to-refresh list page built on `PageViewerEx` that loads data page by page. Pulling down
 * asks for page 1 and pulling up asks for the page after `mCurrentPage`. A page 1 result replaces
 * `mDatas`, while later pages are appended, and then the adapter is reloaded. When enabled, the
 * first load reads page 1 locally and, once it finishes, chains a page 1 request from the network
 * unless the view type is local only. Until page 1 has succeeded in a view that is not local only,
 * every page request is turned into page 1.
 */
package com.caldevik.common.page;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.R;

import java.util.ArrayList;

public abstract class PullViewer extends PageViewerEx implements AdapterView.OnItemClickListener {
	public abstract int getListLayout();
	public abstract boolean getDoInitLoading();
	public abstract void onInitUI(View view, Bundle savedInstanceState);
	public abstract void onItemClick(View listView, int position);
	
	public abstract ArrayList getData(RequestBaseParam param, IPageData data);
	public abstract RequestBaseParam createRequestParam(int currentPage);
	public abstract Object getListHolder(View view);
	public abstract void updateListLayout(View view, Object holder, Object data);
	
	protected PullToRefreshListView mListView;
	protected PullAdapter mAdapter;

	/**
	 * Items behind the adapter; page 1 results replace it and later pages extend it, and it may
	 * become null if `getData()` returns null for page 1.
	 */
	protected ArrayList mDatas = new ArrayList();
	
	protected int mCurrentPage = 1;
	/**
	 * Timestamp of the last request this class issued.
	 */
	protected long mCurrentTs = 0;
	
	/**
	 * True only between the initial local request and its completion, so `onRequestFinished()` can
	 * chain the network load.
	 */
	protected boolean mInitLoading = false;
	/**
	 * Set once page 1 succeeds in a view that is not local only, which unlocks paging past page 1.
	 */
	protected boolean mPage1updated = false;
	protected IPageData mPageData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before `super.onCreate()` so the base class logs with the concrete class name from
		// the start.
		mDebugTag = this.getClass().getSimpleName();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onInitView(View view, Bundle savedInstanceState) {
		// The layout's content view must be a `PullToRefreshListView`, or this cast throws.
		mListView = (PullToRefreshListView) mContentView;
		mAdapter = new PullAdapter(getActivity(), getListLayout());
		if (mExManager.getConfigureManager().getBooleanSetting("list_anim", true)) {
			// Controlled by the `list_anim` setting, which defaults to on. The animation adapter
			// wraps `mAdapter`, so `mAdapter.reload()` still drives the data in both branches.
			SwingBottomInAnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(mAdapter);
			animAdapter.setInitialDelayMillis(300);
			animAdapter.setAbsListView(mListView.getRefreshableView());
			mListView.setAdapter(animAdapter);
		} else {
			mListView.setAdapter(mAdapter);
		}
		mListView.getRefreshableView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.getRefreshableView().setDrawSelectorOnTop(true);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData(1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData(mCurrentPage + 1);
			}
		});
		mListView.setOnItemClickListener(this); 
		
		// The empty view must be a `TextView`. It shows a prompt asking the user to tap it to
		// retry, and tapping reloads page 1.
		TextView em = (TextView) mEmptyView;
		em.setText("似乎没有内容，请点击此处重试。");
		em.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData(1);
			}
		});

		onInitUI(view, savedInstanceState);
		initLoading();
	}

	protected void initLoading() {
		if (getDoInitLoading()) {
			debug("onInitView", "init loading ....");
			mInitLoading = true;
			RequestBaseParam r = createRequestParam(1);
			// The first load reads local data only, and `onRequestFinished()` follows it with a
			// network request.
			r.from = RequestBaseParam.FROM_LOCAL;
			requestData(r);
		}
	}
	
	public void requestData(int page) {
		RequestBaseParam r = createRequestParam(page);
		// Example: with `mCurrentPage` at 3 and no successful page 1 yet, pulling up calls
		// `requestData(4)`, but the page is reset to 1 unless the view is local only.
		if (!onlyFromLocal() && !mPage1updated) {
			r.page = 1;
		}
		requestData(r);
	}
	
	private void requestData(RequestBaseParam r) {
		// Recorded before `request()`, which may drop the request if a load is still running.
		mCurrentTs = r.ts;
		request(r);
	}

	public class PullAdapter extends PageAdapter {
		public PullAdapter(Context context, int resource) {
			super(context, resource);
		}
		@Override
		public Object getViewHolder(View root) {
			return getListHolder(root);
		}
		@Override
		public void updateView(View root, Object viewHolder, Object param) {
			updateListLayout(root, viewHolder, param);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemClick(view, position);
	}

	static class RankViewHolder {
		ImageView icon;
		TextView title;
		TextView member;
		TextView rank;
	}

	public Object getDataItem(int i) {
		if (mDatas == null) {
			return null;
		}
		// Locks on the list object itself. `onUpdateContent()` replaces or extends `mDatas`
		// without taking this lock.
		synchronized (mDatas) {
			return mDatas.get(i);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.page_pull_view;
	}

	@Override
	public int getEmptyView() {
		return R.id.empty_view;
	}

	@Override
	public int getProgressView() {
		return R.id.progress_bar;
	}

	@Override
	public int getContentView() {
		return R.id.gr_list_view;
	}

	@Override
	public void onEmptyLoading(RequestBaseParam requestParam) {
	}

	@Override
	public void onDataLoading(RequestBaseParam requestParam) {
		// Only reached when the list already has items, so the pull header's spinner is shown
		// instead of the full-screen progress view.
		mListView.setRefreshing(true);
	}

	@Override
	public void onUpdateContent(View contentView, int result, RequestBaseParam param, IPageData data) {
		mPageData = data;
		// The page number comes from the finished request, so a later pull-up continues from what
		// was actually loaded.
		mCurrentPage = param.page;
		if (mCurrentPage == 1) {
			mDatas = getData(param, data);
		} else {
			ArrayList newDatas = getData(param, data);
			// A null later page leaves the list and adapter unchanged.
			if (newDatas == null) {
				return;
			}
			mDatas.addAll(newDatas);
		}
		mAdapter.reload(mDatas);
		if (mCurrentPage == 1) {
			// After a page 1 reload the list scrolls back to the top.
			mListView.getRefreshableView().setSelectionFromTop(0, 0);
		}
	}

	@Override
	public void onUpdateEmpty(View emptyView, int result, RequestBaseParam param, IPageData data) {
	}

	@Override
	public boolean isDataEmpty(RequestBaseParam requestParam) {
		return mDatas == null || mDatas.size() == 0;
	}

	@Override
	public void onRequestStarted(RequestBaseParam requestParam) {
	}

	@Override
	public void onRequestFinished(int result, RequestBaseParam param, IPageData data) {
		// Ends the initial local load. Outside local-only views it immediately requests page 1
		// from the network and skips `onRefreshComplete()`, which that request's completion will
		// call.
		if (mInitLoading) {
			mInitLoading = false;
			if (!onlyFromLocal()) {
				requestData(1);
				return;
			}
		}
		
		if (param.page == 1
				&& (result == PageManager.IRequest.RESULT_OK || result == PageManager.IRequest.RESULT_REMOTE_304)
				&& !onlyFromLocal()
				) {
			mPage1updated = true;
		}

		mListView.onRefreshComplete();
	}
	
	/**
	 * These three view types read only local data, so they never need the network follow-up or the
	 * page 1 lock.
	 */
	private boolean onlyFromLocal() {
		ConfigureManager cm = mExManager.getConfigureManager();
		return (cm.getViewType() == ConfigureManager.VIEW_TYPE_OFFLINE
				|| cm.getViewType() == ConfigureManager.VIEW_TYPE_STARRED
				|| cm.getViewType() == ConfigureManager.VIEW_TYPE_MY);
	}
}
