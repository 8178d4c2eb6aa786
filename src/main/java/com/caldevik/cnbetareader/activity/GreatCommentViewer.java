/*
 * Shows a pull-to-refresh list of top-rated comments, each row giving the comment text, its
 * article title and the poster's name. It overrides PullViewer hooks: createRequestParam builds
 * the request for a page number, getData pulls the comment list out of the loaded GreatCMPageData,
 * getListHolder caches a row's views once and updateListLayout fills them for each item. Tapping a
 * row opens ContentActivity with the article ids of every loaded row, so the reader can move
 * between those articles.
 */
package com.caldevik.cnbetareader.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.data.GreatComment;
import com.caldevik.cnbetareader.page.GreatCMPageData;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;

import java.util.ArrayList;

public class GreatCommentViewer extends PullViewer implements AdapterView.OnItemClickListener {

	public static final String TAG = "GreatCommentViewer";
	
	/**
	 * Holds the three text views of one row so updateListLayout does not look them up again for
	 * each item.
	 */
	static class ViewHolder {
		public TextView text_view_comment;
		public TextView text_view_title;
		public TextView text_view_name;
	}
	
	/**
	 * Set in onInitUI; getListHolder applies it to new rows only when the system font is turned
	 * off.
	 */
	private Typeface mTypeface;
	
	@Override
	public void onInitUI(View view, Bundle savedInstanceState) {
		mTypeface = mExManager.getTypeface();
	}
	
	@Override
	public RequestBaseParam createRequestParam(int page) {
		GreatCMPageData.RequestParam param = new GreatCMPageData.RequestParam();
		param.page = page;
		return param;
	}

	@Override
	public int getListLayout() {
		return R.layout.list_view_item_top_comments;
	}

	@Override
	public Object getListHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.text_view_comment = (TextView) convertView.findViewById(R.id.list_view_item_comment);
		holder.text_view_title = (TextView) convertView.findViewById(R.id.list_view_item_title);
		holder.text_view_name = (TextView) convertView.findViewById(R.id.list_view_item_name);
		
		// Only the name takes the configured font colour; comment and title keep the colours from
		// the layout.
		holder.text_view_name.setTextColor(mExManager.getConfigureManager().getFontColor());
		
		if (!mExManager.getConfigureManager().getUseSystemFont()) {
			holder.text_view_comment.setTypeface(mTypeface);
			holder.text_view_name.setTypeface(mTypeface);
			holder.text_view_title.setTypeface(mTypeface);
		}
		return holder;
	}

	@Override
	public void updateListLayout(View convertView, Object holder, Object data) {
		GreatComment r = (GreatComment)data;
		ViewHolder h = (ViewHolder)holder;
		updateUI(h.text_view_comment, r.comment);
		updateUI(h.text_view_title, r.title_show);
		String str = r.name;
		// A null or empty name is shown as a fixed placeholder label.
		if (str == null || str.length() == 0) {
			str = "匿名人士";
		}
		updateUI(h.text_view_name, str);
	}

	@Override
	public void onItemClick(View view, int index) {
		Intent it = new Intent(getActivity(), ContentActivity.class);
		// Collects the sid of every row the adapter holds, in adapter order, so ContentActivity
		// gets the whole list plus a position into it.
		int cc = mAdapter.getCount();
		long sids[] = new long[cc];
		for (int i = 0; i < cc; i ++) {
			sids[i] = ((GreatComment)mAdapter.getItem(i)).sid;
		}
		it.putExtra("article_ids", sids);
		// The clicked index is shifted down by one before it is used as a position in sids, so a
		// click at index 3 selects sids[2].
		it.putExtra("current_id", index - 1);
		// Starred and read flags are sent as empty arrays, not as one entry per article.
		it.putExtra("article_starreds", new boolean[0]);
		it.putExtra("article_reads", new boolean[0]);
		
		startActivity(it);
		
		getActivity().overridePendingTransition(R.anim.anim_view_open_in,
				R.anim.anim_view_open_out);
	}
	
	@Override
	public void onRequestStarted(RequestBaseParam requestParam) {
		super.onRequestStarted(requestParam);
	}
	
	@Override
	public void onRequestFinished(int result, RequestBaseParam param, IPageData pageData) {
		super.onRequestFinished(result, param, pageData);
	}

	@Override
	public boolean getDoInitLoading() {
		return true;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		// A null page gives a null list instead of a cast or field-access failure.
		GreatCMPageData pg = (GreatCMPageData)pageData;
		return pg != null ? pg.gms : null;
	}

}
