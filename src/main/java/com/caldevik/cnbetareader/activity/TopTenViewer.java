/*
 * Loads the top-ten page data and shows it in a sticky-header list split into three sections by
 * position: 0–9, 10–19 and 20 onward. loadData builds a request that reads locally when offline
 * and from the network otherwise; it runs on view init and again when the empty view is tapped.
 * onUpdateContent swaps in the new ToptenPageData only when it carries a list, and the adapter
 * reads mPageData directly. Tapping a row opens ContentActivity with the sids of every item.
 */
package com.caldevik.cnbetareader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.data.TopTen;
import com.caldevik.cnbetareader.page.ToptenPageData;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageViewerEx;
import com.caldevik.common.page.RequestBaseParam;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TopTenViewer extends PageViewerEx implements AdapterView.OnItemClickListener{

	public static final String TAG = "TopTenViewer";
	
	/**
	 * Rank badges; a TopTen number from 1 to 10 maps to n1–n10.
	 */
	private static int RES_NUMBER_IMAGE [] = {
		R.drawable.n1,	
		R.drawable.n2,	
		R.drawable.n3,	
		R.drawable.n4,	
		R.drawable.n5,	
		R.drawable.n6,	
		R.drawable.n7,	
		R.drawable.n8,	
		R.drawable.n9,	
		R.drawable.n10
	};
	
	/**
	 * Section titles in position order: positions 0–9 use the first, 10–19 the second, the rest
	 * the third.
	 */
	private static int RES_TOP_TEN_TYPE [] = {
		R.string.top_ten_type_top_ten_this_week,
		R.string.top_ten_type_top_dispute,
		R.string.top_ten_type_editor_recommand
	};
	
	private Typeface mTypeface;
	
	/**
	 * Starts as an empty ToptenPageData so the adapter has an object to read before the first load
	 * completes.
	 */
	private ToptenPageData mPageData = new ToptenPageData();
	
	static class ViewHolderTitle {
	    public TextView tvTitle;
	}
	
	static class ViewHolder {
		public TextView text_view_title;
		public ImageView image_view_number;
	}
	
	class DataAdapter extends BaseAdapter implements StickyListHeadersAdapter{

		private LayoutInflater mLayoutInflater;
		
		public DataAdapter(Context context){
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Null checks make the list report zero rows until data with a non-null toptens list
			// is in place.
			return mPageData != null && mPageData.toptens != null ? mPageData.toptens.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mPageData != null && mPageData.toptens != null ? mPageData.toptens.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TopTen item = (TopTen) getItem(position);
			
			final ViewHolder holder;
			// Inflates a row only when there is no recycled view; a recycled view carries its
			// holder in the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView=mLayoutInflater.inflate(R.layout.list_view_item_topten,null);
				holder.text_view_title=(TextView)convertView.findViewById(R.id.list_view_item_title);
				holder.image_view_number=(ImageView)convertView.findViewById(R.id.image_view_number);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}

			updateUI(holder.text_view_title, item.title);
			
			// Only numbers 1–10 set a badge; a number of 0 or above 10 leaves the image view
			// unchanged.
			if(item.number-1 < RES_NUMBER_IMAGE.length && item.number != 0){
				holder.image_view_number.setImageResource(RES_NUMBER_IMAGE[item.number-1]);
			}
			
			return convertView;
		}
		
		@Override
		public View getHeaderView(final int position, View convertView, ViewGroup parent) {
		    final ViewHolderTitle holder;

		    if (convertView == null) {
		        holder = new ViewHolderTitle();
		        convertView = mLayoutInflater.inflate(R.layout.list_view_item_topten_header, parent, false);
		        holder.tvTitle = (TextView)convertView.findViewById(R.id.textView1);
		        // Theme colour and font are applied only on inflation, so reused header views keep
		        // what they got then.
		        holder.tvTitle.setBackgroundColor(mExManager.getConfigureManager().getThemeColor());
		        
		        if(!mExManager.getConfigureManager().getUseSystemFont()){
		        	holder.tvTitle.setTypeface(mTypeface);
		        }
		        
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolderTitle) convertView.getTag();
		    }

		    // Uses the same position ranges as getHeaderId so each section gets the matching
		    // title; e.g. position 15 shows the second title.
		    if (position < 10) {
		    	updateUI(holder.tvTitle, getResources().getString(RES_TOP_TEN_TYPE[0]));
		    } else if(position < 20){
		    	updateUI(holder.tvTitle, getResources().getString(RES_TOP_TEN_TYPE[1]));
		    }else{
		    	updateUI(holder.tvTitle, getResources().getString(RES_TOP_TEN_TYPE[2]));
		    }

		    return convertView;
		}

		@Override
		public long getHeaderId(int position) {
		    // Rows sharing an id share a sticky header, so positions 0–9, 10–19 and 20 onward form
		    // three groups; e.g. position 25 returns 21.
		    if (position < 10) {
		        return 0;
		    } else if (position < 20) {
		        return 11;
		    } else {
		        return 21;
		    }
		}

	}

	private DataAdapter mDataAdapter;
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent(getActivity() , ContentActivity.class);
		
		int cc = mDataAdapter.getCount();
		// Collects sids of all rows in adapter order so the clicked position works directly as
		// current_id in ContentActivity.
		long [] sids = new long[cc];
		for(int i = 0 ;i < cc ; i++){
			TopTen a = (TopTen)mDataAdapter.getItem(i);
			sids[i] = a.sid;
		}
		
		intent.putExtra("current_id", position);
		intent.putExtra("article_ids", sids);
		// no starred/read state is passed for top ten items
		intent.putExtra("article_starreds", new boolean[0]);
		intent.putExtra("article_reads", new boolean[0]);
		
		// Started without a result request, unlike the summary list, so nothing comes back to this
		// viewer.
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
	}

	@Override
	public void onInitView(View view , Bundle savedInstanceState) {
		mTypeface = mExManager.getTypeface();
		
		StickyListHeadersListView listView = (StickyListHeadersListView)mContentView;
	
		mDataAdapter = new DataAdapter(getActivity());
		listView.setAdapter(mDataAdapter);
		listView.setOnItemClickListener(this);
		
		mEmptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the empty view retries the same load used on init.
				loadData();
			}
		});
		
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.getWrappedList().setDrawSelectorOnTop(true);
		
		loadData();
		
	}
	
	private void loadData(){
		ToptenPageData.RequestParam r = new ToptenPageData.RequestParam();
		ConfigureManager cm = mExManager.getConfigureManager();
		// 2: local only, 1: network
		if(cm.isOfflineMode()) r.from = RequestBaseParam.FROM_LOCAL;
		else r.from = RequestBaseParam.FROM_NETWORK;
						
		request(r);
	}

	@Override
	public int getLayout() {
		return R.layout.top_ten_viewer;
	}

	@Override
	public int getEmptyView() {
		return R.id.topten_text_view;
	}

	@Override
	public int getProgressView() {
		return R.id.progressBar;
	}

	@Override
	public int getContentView() {
		return R.id.list_view;
	}

	@Override
	public void onEmptyLoading(RequestBaseParam requestParam) {
		
	}

	@Override
	public void onDataLoading(RequestBaseParam requestParam) {
		
	}

	@Override
	public void onRequestFinished(int result, RequestBaseParam param, IPageData pageData) {
	
	}

	@Override
	public void onUpdateContent(View contentView,  int result, RequestBaseParam param, IPageData pageData) {
		if(pageData != null && ((ToptenPageData)pageData).toptens != null){
			// A response without a toptens list is ignored, so the previous data stays on screen.
			mPageData = (ToptenPageData)pageData;
			mDataAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onUpdateEmpty(View emptyView,  int result, RequestBaseParam param, IPageData pageData) {
		
		
	}

	@Override
	public boolean isDataEmpty(RequestBaseParam requestParam) {
		// Emptiness is judged by the adapter's row count, which is 0 until data with a non-null
		// list has been applied.
		return mDataAdapter.getCount() == 0;
	}

	@Override
	public void onRequestStarted(RequestBaseParam requestParam) {
		
	}

}
