/*
 * Shows a paged, pull-to-refresh list of article summaries and opens the chosen articles in
 * ContentActivity. Each page request is built in createRequestParam, which picks a local or
 * network source from the view type and offline setting and resets paging when that choice flips.
 * getData then trims each result and, past page one, drops articles already shown. Rows are bound
 * through a ViewHolder, with icons loaded by ImageLoader. A long press starts MainActivity's
 * action mode, where taps toggle isChecked and mCheckCount, which the clear, invert, cancel and
 * readList methods reset or use.
 */
package com.caldevik.cnbetareader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XRequestManager;
import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.page.SummaryPageData;
import com.caldevik.cnbetareader.util.Util;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;

import java.util.ArrayList;
import java.util.HashMap;

public class SummaryViewer extends PullViewer implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private boolean mArticleIconShow = false;
	private Typeface mTypeface;
	
	/**
	 * Checkbox drawables indexed by the "setting_color" preference in getListHolder, so that
	 * setting must parse to 0–4.
	 */
	private static final int RES_CHECK_ON [] = {
		R.drawable.check_on1,	
		R.drawable.check_on2,	
		R.drawable.check_on3,	
		R.drawable.check_on4,	
		R.drawable.check_on5
	};
	
	/**
	 * Last source choice from onlyFromLocal; createRequestParam compares against it to detect a
	 * switch between local-only and network loading.
	 */
	private boolean mMode = false;
	
	@Override
	public void onInitUI(View view , Bundle savedInstanceState) {
		mListView.getRefreshableView().setOnItemLongClickListener(this);
		mArticleIconShow = mExManager.getConfigureManager().getArticleIconEnable();
		mTypeface = mExManager.getTypeface();
		
		// Seeded here so the first createRequestParam call sees no mode change and keeps any
		// existing data.
		mMode = onlyFromLocal();
	}
	
	@Override
	public RequestBaseParam createRequestParam(int page) {
		SummaryPageData.RequestParam r = new SummaryPageData.RequestParam();
		r.page = page;
		r.rtype = "industry";		
		
		boolean mode = onlyFromLocal();
		// Example: the user switches to the starred view while browsing online, so onlyFromLocal
		// turns true against a stored false; paging restarts at 1 with an empty list so local
		// results don't mix with network ones.
		if(mode != mMode){
			mMode = mode;
			mCurrentPage = 1;
			mDatas.clear();
			mIsLoading = false;
			debug("createRequestParam" , "change mode. clear.");
		}
		
		// 2: local only, 1: network
		if(mode){
			r.from = RequestBaseParam.FROM_LOCAL;			
		}else{
			r.from = RequestBaseParam.FROM_NETWORK;
		}
		
		debug("createRequestParam" , "r.from : " + r.from);
		
		return r;
	}
	
	/**
	 * Local-only when viewing starred or "my" articles, or whenever offline mode is on.
	 */
	private boolean onlyFromLocal(){
		ConfigureManager cm = mExManager.getConfigureManager();
		return cm.getViewType() == ConfigureManager.VIEW_TYPE_STARRED || cm.getViewType() == ConfigureManager.VIEW_TYPE_MY ||  cm.isOfflineMode();
	}
	
	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		ArrayList<ArticleSummary> summarys = null;
		if(pageData != null){
			summarys = ((SummaryPageData)pageData).summarys;
			if(summarys != null){
				if(summarys.size() > XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE){
					// keep at most 60 items
					int cc = summarys.size() - XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE;
					for(int i = 0 ; i < cc ; i++){
						// Removing repeatedly at the limit index drops the tail one element at a
						// time; e.g. with 65 items and a limit of 60, cc is 5 and index 60 is
						// removed five times.
						summarys.remove(XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE);
					}
				}
			}
			
			// Page one replaces the list, so duplicates only matter when appending later pages.
			if(param.page != 1){
				removeSames(summarys);
			}
		}
		return summarys;
	}
	
	/**
	 * Drops incoming articles whose sid already appears in the adapter, so appending a page that
	 * overlaps the previous one shows no repeats.
	 */
	private void removeSames(ArrayList<ArticleSummary> summarys){
		HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
		int cc = mAdapter.getCount();
		for(int i = 0 ; i < cc ;i++){
			ArticleSummary s = (ArticleSummary)mAdapter.getItem(i);
			map.put(s.sid, true);
		}
		
		for(int i = 0 ; i < summarys.size() ;i++){
			Boolean b = map.get(summarys.get(i).sid);
			if(b != null && b){
				debug("removeSames", "remove => " + summarys.get(i).title);
				summarys.remove(i);
				// Steps back after a removal because the next element has shifted into index i;
				// e.g. with sid 5 shown and incoming [5, 7], 5 is removed and 7 is then checked at
				// index 0.
				i--;
			}
		}
	}
	
	@Override
	public int getListLayout() {
		return R.layout.list_view_item_summary;
	}

	
	@Override
	public Object getListHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.tvTitle = (TextView) convertView.findViewById(R.id.list_view_item_title);
		
		holder.tvTitle.setTextColor(mExManager.getConfigureManager().getFontColor());
		
		holder.tvContent = (TextView) convertView.findViewById(R.id.list_view_item_content);

		holder.tvTime = (TextView) convertView.findViewById(R.id.list_view_item_time);
		holder.imIcon = (ImageView)convertView.findViewById(R.id.image_view_icon);
		holder.tvComment = (TextView) convertView.findViewById(R.id.list_view_item_comments);
		holder.imChecked = (ImageView)convertView.findViewById(R.id.imageViewCheck);
		
		// The setting is stored as a string, so it is parsed to pick the checkbox image for this
		// row.
		int val = Integer.parseInt(mExManager.getConfigureManager().getStringSetting("setting_color", "0"));
		holder.imChecked.setImageResource(RES_CHECK_ON[val]);
		
		return holder;
	}
	
	@Override
	public void updateListLayout(View convertView, Object h, Object r) {
		ArticleSummary item = (ArticleSummary)r;
		ViewHolder holder = (ViewHolder)h;
		
		if(!mExManager.getConfigureManager().getUseSystemFont()){
			holder.tvTitle.setTypeface(mTypeface);
			holder.tvContent.setTypeface(mTypeface);
		}
		
		holder.tvTitle.setText(item.title);
		holder.tvContent.setText(item.summary);
		holder.tvTime.setText(item.date.toString());
		holder.tvComment.setText(String.valueOf(item.comments));
		
		// A checked row shows its mark; an unchecked one in action mode is INVISIBLE so it keeps
		// its space, and outside action mode it is GONE.
		if(item.isChecked){
			holder.imChecked.setVisibility(View.VISIBLE);
		}else{
			if(mExManager.getActionMode()){
				holder.imChecked.setVisibility(View.INVISIBLE);
			}else{
				holder.imChecked.setVisibility(View.GONE);
			}
		}
		
		updateImageView(holder, item);
	}
	
	private void updateImageView(ViewHolder holder , ArticleSummary item){
		if(mArticleIconShow){
			// Empty image URLs and GIFs are never loaded; the icon is hidden instead.
			if(item.image.length() == 0 || item.image.endsWith(".gif")){
				holder.imIcon.setVisibility(View.GONE);
			}else{
				ImageLoader.getInstance().displayImage(item.image, holder.imIcon , mDisplayImageOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Hides the icon on a failed load so a recycled row doesn't keep a blank
						// slot.
						if(holder != null && holder.imIcon != null){
							holder.imIcon.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(holder != null && holder.imIcon != null){
							holder.imIcon.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		}else{
			holder.imIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// Shifts the list position down by one before using it as an adapter index, so list
		// position 1 reads adapter item 0.
		position--;
		
		ArticleSummary item = (ArticleSummary)mAdapter.getItem(position);
		
		// In action mode a tap toggles the row's check and keeps mCheckCount in step, then reports
		// the new count to MainActivity.
		if(mExManager.getActionMode() && item != null){
			item.isChecked = !item.isChecked;
			if(item.isChecked){
				mCheckCount++;
			}else{
				mCheckCount--;
			}
			mAdapter.notifyDataSetChanged();
			((MainActivity)getActivity()).onActionAddorDelItem(mCheckCount);
		}else{
			Intent intent = new Intent(getActivity() , ContentActivity.class);
			
			// Passes every loaded article, not just the tapped one, as parallel arrays indexed
			// alike, so ContentActivity can page through them starting at current_id.
			int count = mAdapter.getCount();
			long [] sids = new long[count];
			boolean [] starreds = new boolean[count];
			boolean [] reads = new boolean[count];
			for(int i = 0 ;i < count ; i++){
				ArticleSummary a = (ArticleSummary)mAdapter.getItem(i);
				
				sids[i] = a.sid;
				
				// Articles without a status object leave their starred and read flags at the
				// default false.
				if(a.status != null){
					starreds[i] = a.status.starred == 1;
					reads[i] = a.status.read == 1;
				}
				
			}
			
			intent.putExtra("current_id", position);
			intent.putExtra("article_ids", sids);
			intent.putExtra("article_starreds", starreds);
			intent.putExtra("article_reads", reads);
			
			startActivityForResult(intent, 0);
			getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
		}
	}
	
	private void testHtml(){
		Intent intent = new Intent(getActivity() , ContentActivity.class);
		
		long sids[] = new long[]{291571, 289655, 289505};
		boolean starreds[] = new boolean[sids.length];
		boolean reads[] = new boolean[sids.length];
		
		intent.putExtra("current_id", 0);
		intent.putExtra("article_ids", sids);
		intent.putExtra("article_starreds", starreds);
		intent.putExtra("article_reads", reads);
		
		startActivityForResult(intent, 0);
		getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
		
	}
	
	/**
	 * Number of checked rows in action mode; it is raised and lowered per tap, recounted by
	 * invertChecked and zeroed by the cancel, clear and readList paths.
	 */
	private int mCheckCount = 0;
	
	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvContent;
		public TextView tvTime;
		public ImageView imIcon;
		public TextView tvComment;
		public ImageView imChecked;
	}

	public boolean getArticleIconShow() {
		return mArticleIconShow;
	}

	public void setArticleIconShow(boolean show) {
		this.mArticleIconShow = show;
		reloadView(true);
	}
	
	@Override
	public boolean getDoInitLoading(){
		return true;
	}
	
	/**
	 * Requests page 1 whatever needRequest is, so the list is rebuilt from the start.
	 */
	public void reloadView(boolean needRequest){
		requestData(1);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Only starts action mode when it isn't already active; returning false leaves the long
		// press unconsumed.
		if(!mExManager.getActionMode()){
			((MainActivity)getActivity()).onActionStart();
		}
		
		return false;
	}
	
	public void onActionModeCancel(){
		Util.Log("onActionModeCancel()");
	
		int cc = mAdapter.getCount();
		for(int i = 0 ; i < cc ; i++){
			ArticleSummary a = (ArticleSummary)mAdapter.getItem(i);
			a.isChecked = false;
		}
		
		mCheckCount = 0;
		
		mAdapter.notifyDataSetChanged();
		
	}
	
	public void clearChecked(){
		SummaryPageData pg = (SummaryPageData)mPageData;
		// Iterates the current page data's list rather than the adapter, unlike
		// onActionModeCancel.
		for(ArticleSummary a : pg.summarys){
			a.isChecked = false;
		}
		mCheckCount = 0;
		mAdapter.notifyDataSetChanged();
	}
	
	public void invertChecked(){
		SummaryPageData pg = (SummaryPageData)mPageData;
		// The count is rebuilt from scratch while flipping, so it matches the new checks; e.g. 2
		// of 5 checked becomes 3 checked.
		mCheckCount = 0;
		for(ArticleSummary a : pg.summarys){
			a.isChecked = !a.isChecked;
			if(a.isChecked){
				mCheckCount++;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public void readList(){
		int cc = mAdapter.getCount();
		int count = 0;
		// First pass counts checked rows so the arrays can be sized exactly; with none checked,
		// nothing opens.
		for(int i = 0 ;i < cc ; i++){
			ArticleSummary a = (ArticleSummary)mAdapter.getItem(i);
			if(a.isChecked){
				count++;
			}
		}
				
		if(count == 0){
			return;
		}
			
		long [] sids = new long[count];
		boolean [] starreds = new boolean[count];
		boolean [] reads = new boolean[count];
		int pt = 0;
		for(int i = 0 ;i < cc ; i++){
			ArticleSummary a = (ArticleSummary)mAdapter.getItem(i);
			if(a.isChecked){
				sids[pt] = a.sid;
				if(a.status != null){
					starreds[pt] = a.status.starred == 1;
					reads[pt] = a.status.read == 1;
				}
				pt++;
				// Each row is unchecked as it is copied, so the list has no checks left once the
				// reader opens.
				a.isChecked = false;
			}
		}
		
		mCheckCount = 0;
		
		Intent intent = new Intent(getActivity() , ContentActivity.class);
		
		// Reading starts at the first checked article, since the arrays hold only checked ones in
		// list order.
		intent.putExtra("current_id", 0);
		intent.putExtra("article_ids", sids);
		intent.putExtra("article_starreds", starreds);
		intent.putExtra("article_reads", reads);
		
		startActivityForResult(intent, 0);
		getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
		
		((MainActivity)getActivity()).onActionStop();
		
		return;
	}

}
