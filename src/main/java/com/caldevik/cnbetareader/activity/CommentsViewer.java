/*
 * Shows the comments of one article in a pull-to-refresh list and lets the user quote, support,
 * oppose, report or share a single comment through a pop-up menu. requestLoad resets paging state
 * and starts loading. createRequestParam then picks a local or network source for each page. When
 * a request finishes, onRequestFinished stores the comment count and the token from the page data
 * and sends a count label to the hosting ContentActivity. postComment needs that token, and
 * markComment sends it with each request. While offline mode is on, posting, supporting, opposing
 * and reporting are refused.
 */
package com.caldevik.cnbetareader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XRequestCallback;
import com.caldevik.cnbetareader.data.Commentx;
import com.caldevik.cnbetareader.page.CommentPageData;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;
import com.caldevik.common.page.ui.PopMenuEx;

import java.util.ArrayList;

public class CommentsViewer extends PullViewer
	                                    implements  AdapterView.OnItemClickListener {
	
	private static final String TAG = "CommentsViewer";
	private long mArticleId = 0;
	private String mArticleSn = "";
	private String mToken = "";
	private int mIndex = 0;
	private boolean mCommentIcon = false;
	private int mCMState = ContentActivity.STATE_NOTHING;
	private Typeface mTypeface;
	private boolean mDoinitLoading = false;
	/**
	 * Asking again for the same article id does nothing, so returning to this view does not
	 * reload. A new id resets paging to page 1, clears the token and the list, and scrolls to the
	 * top before initLoading runs.
	 */
	public void requestLoad(long id, int index, String newsSn, int cmsState){
		
		if(mArticleId == id ){
			debug("requestLoad", "mArticleId == id or sn is empty do nothing.");
		}else{
			mCMState = cmsState;
			mArticleId = id;
			mCurrentPage = 1;
			mArticleSn = newsSn;
			mIsLoading = false;
			// Clearing the token makes postComment refuse until a request for the new article
			// finishes and supplies a fresh one.
			mToken = "";
			mPage1updated = false; 
			mIndex = index;
			if(mDatas != null)
				mDatas.clear();
			
			// getDoInitLoading reports this flag, and nothing in this class sets it back to false.
			mDoinitLoading = true ; 
			mListView.getRefreshableView().setSelection(0);
			   
			initLoading();
		}
	}
	
	public boolean isLoading(){
		return 	mIsLoading;	   
	}
	
	private String getArticleTitle(){
		ContentActivity  ca = (ContentActivity) getActivity();
	    if( ca != null){
	    	return ca.getArticleTitle();
	    }
		
		return "";
	}
	
	/**
	 * A null comment starts a top-level post with tid 0 and an empty quote. Otherwise the quote
	 * text is built from the commenter's name and comment, and the comment's tid is sent with it.
	 */
	public void postComment(Commentx cm){
		Util.Log(TAG, "onPostComments.");
		
		if( mExManager.getConfigureManager().isOfflineMode() ){
			Util.showResult(getActivity(), R.string.comments_viewer_cannot_post);
		}else{
			if( mToken == null || mToken.isEmpty() ){
				Util.showResult(getActivity(), "token 为空，无法发表评论，请尝试刷新评论后再尝试。");
			}else{
				Intent intent = new Intent(getActivity(), PostCommentView.class);
				intent.putExtra("title", getArticleTitle());
				intent.putExtra("sid", mArticleId);
				intent.putExtra("token", mToken);
				if( cm != null ){
					intent.putExtra("tid", cm.tid);
					intent.putExtra("quto", "引用 <a>"+cm.name+"</a> 的话:\n" +cm.comment);
				}else{
					intent.putExtra("tid", 0L);
					intent.putExtra("quto", "");
				}
				startActivityForResult(intent,0);
				getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
			}
		}
		
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from PostCommentView tells the host that a comment was posted on this
		// article.
		if( resultCode == Activity.RESULT_OK ){
			getContentActivity().onCommentPosted(mArticleId);
		}
	}
	
	/**
	 * Reporting uses op 2 and does not check or set mark, so one comment can be reported more than
	 * once.
	 */
	private void reportComment(Commentx cm){
		if( mExManager.getConfigureManager().isOfflineMode() ){
			Util.showResult(getActivity(), R.string.comments_viewer_cannot_post);
		}else{
			markComment(2, cm.sid, cm.tid);
		}
	}
	
	private void againstComment(Commentx cm){
		if( mExManager.getConfigureManager().isOfflineMode() ){
			Util.showResult(getActivity(), R.string.comments_viewer_cannot_post);
		}else{
			// Setting mark before the request means a second support or against on the same
			// comment is ignored. The count is raised and saved to the database at once, without
			// waiting for the server's reply.
			if( !cm.mark ){
				cm.mark = true ;
				markComment(1, cm.sid, cm.tid);
				cm.reason += 1 ;
				mExManager.getDatabaseHelper().updateComment(cm);
				mAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	private void supportComment(Commentx cm){
		if( mExManager.getConfigureManager().isOfflineMode() ){
			Util.showResult(getActivity(), R.string.comments_viewer_cannot_post);
		}else{
			if( !cm.mark ){
				cm.mark = true ;
				markComment(0, cm.sid, cm.tid);
				cm.score += 1 ;
				mExManager.getDatabaseHelper().updateComment(cm);
				mAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	private void sharedComment(Commentx cm){
		String sharedString = getSharedString(cm);
		if(! sharedString.isEmpty() ){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);  
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharedString );  
			sendIntent.setType("text/plain"); 
			startActivity(sendIntent);  
		}
	}
	/**
	 * A null comment gives an empty string, so sharedComment then sends nothing. The article link
	 * is built from the comment's sid.
	 */
	private String getSharedString(Commentx cm){
		StringBuilder sb = new StringBuilder();
		if( cm != null){
			sb.append("分享 : \"");
			sb.append(cm.comment);
			sb.append("\" ---- ");
			sb.append(cm.name+" 评论");
			sb.append("文章:");
			sb.append(getArticleTitle());
			sb.append("(");
			sb.append( "http://www.cnbeta.com/articles/" + cm.sid  + ".htm");
			sb.append(")");
			sb.append(" 来自于pure cnbeta 阅读器.");
		}
		return sb.toString();
	}
	
	// op: 0 = support, 1 = against, 2 = report
	private void markComment(int op, long sid, long tid){
		// The request runs on its own thread, and its callback ignores the result. A failed
		// request is not shown to the user, and the local counts stay raised.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mExManager.getRequestManager().operateComment (tid, sid, op,  getToken(), null , new XRequestCallback() {
					
					@Override
					public void onResult(int resultType, Object extend) {
					}
				});
			}
		});
		thread.start();
	}
	
	private String getToken(){
		synchronized(mToken){
			return mToken;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.comments_view;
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
	public void onInitUI( View rootView, Bundle savedInstanceState) {
		mDebugTag = "CommentsViewer";
		mCommentIcon = mExManager.getConfigureManager().getCommentIconEnable();
		
		mTypeface = mExManager.getTypeface();
		
		View layoutPost = rootView.findViewById(R.id.layout_post);
		layoutPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postComment(null);
			}
		});
		
	}

	/**
	 * Offline, every page is read from local storage. Online, page 1 comes from local storage only
	 * when the host has marked this article STATE_UPDATED, and that case also turns off
	 * mInitLoading. Every other page comes from the network. For example, an updated article gives
	 * FROM_LOCAL for page 1 and FROM_NETWORK for page 2.
	 */
	@Override
	public RequestBaseParam createRequestParam( int page) {
		CommentPageData.RequestParam cpr = new CommentPageData.RequestParam();
		cpr.page = page;
		cpr.sn = mArticleSn;
		cpr.sid= mArticleId;
		if( mExManager.getConfigureManager().isOfflineMode() ){
			cpr.from = RequestBaseParam.FROM_LOCAL;
		}	
		else{
			
			if(cpr.page == 1 )
				if( mCMState == ContentActivity.STATE_UPDATED){
					cpr.from = RequestBaseParam.FROM_LOCAL;
			
					debug("createRequestParam","updated ! load from local.");
					
					this.mInitLoading = false  ; 
					
				}else{
					cpr.from = RequestBaseParam.FROM_NETWORK;
					debug("createRequestParam","nothing ! load from local and network.");
					
				}
			else{
				cpr.from = RequestBaseParam.FROM_NETWORK;
				debug("createRequestParam","not page 1 !  load from network.");
			}
		}
		debug("createRequestParam", cpr.toString());
		return cpr;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData data) {
		if(data != null){
			CommentPageData cpd = (CommentPageData) data;
			
			return cpd.data.list;
		}else{
			return null;
		}
		
	}

	@Override
	public int getListLayout() {
		return R.layout.list_view_item_comment;
	}

	@Override
	public Object getListHolder(View itemView) {
		ViewHolder holder = new ViewHolder();
		holder.tvName = bindTextView(itemView, R.id.list_view_item_name);
		holder.tvName.setTextColor( mExManager.getConfigureManager().getFontColor());
		holder.tvQuote = bindTextView(itemView, R.id.list_view_item_quto);
		
		holder.tvTime = bindTextView(itemView, R.id.list_view_item_time);
		holder.tvSupport= bindTextView(itemView, R.id.list_view_item_support);
		holder.tvContent = bindTextView(itemView, R.id.list_view_item_content);
		
		holder.ivIcon = bindImageView(itemView, R.id.list_view_item_account);
		
		if( ! mExManager.getConfigureManager().getUseSystemFont() ){
			holder.tvName.setTypeface(mTypeface);
			holder.tvQuote.setTypeface(mTypeface);
			holder.tvSupport.setTypeface(mTypeface);
			holder.tvContent.setTypeface(mTypeface);
			holder.tvTime.setTypeface(mTypeface);
		}
		
		return holder;
	}

	@Override
	public void updateListLayout(View layoutView, Object holder, Object item) {
		ViewHolder h = (ViewHolder) holder;
		
		Commentx cx = (Commentx) item;
		updateUI(h.tvName, cx.name+" ["+cx.host_name+"]");
		
		updateUI(h.tvContent, cx.comment);
		updateUI(h.tvTime, cx.date);
		// The quote view is hidden for a null or empty quote and shown again otherwise, because
		// row views are reused.
		if( cx.quote == null || cx.quote.length() == 0 ){
			
				h.tvQuote.setVisibility(View.GONE);
			
		}else{
			updateUI(h.tvQuote, cx.quote);
			h.tvQuote.setVisibility(View.VISIBLE);
		}
		
		updateUI(h.tvSupport, "支持 ("+ cx.score +")  反对 ("+cx.reason+")");
		
		
		// mCommentIcon is read once in onInitUI, so a change to that setting affects only viewers
		// created after it.
		if( mCommentIcon ){
			h.ivIcon.setVisibility(View.VISIBLE);
			 
			
			if( cx.icon !=null && cx.icon.length() != 0 ){
				updateUI(h.ivIcon, cx.icon);
			}
		}else{
			h.ivIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// The clicked position is one higher than the adapter index, so it is lowered by one
		// before the comment is looked up.
		popContextMenu(position - 1);
	}
	
	static class ViewHolder{
		public TextView tvName;
		public TextView tvQuote;
		public TextView tvTime;
		public TextView tvSupport;
		public TextView tvContent;
		
		public ImageView ivIcon;
	}
	
	private Commentx getCommentx( int pos ){
		return (Commentx) mAdapter.getItem(pos);
	}

	
	
	private void popContextMenu(final int pos){	
		final Commentx comment = getCommentx(pos);
		// The switch below uses each label's index in this order: 0 quote, 1 support, 2 against, 3
		// report and 4 share.
		String [] data = new String[]{"引用","支持","反对","举报","分享"};
		PopMenuEx pm = new PopMenuEx();
		pm.init(getActivity(), data);
		pm.pop( new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch ( position ){
				case 0: postComment(comment); break;
				case 4: sharedComment(comment); break;
				case 1: supportComment(comment); break;
				case 2: againstComment(comment);break;
				case 3: reportComment(comment); break;
				}
			}
		});
		
	}

	@Override
	public void onRequestStarted(RequestBaseParam requestParam) {
	    super.onRequestStarted(requestParam);
	}

	@Override
	public void onRequestFinished(int type, RequestBaseParam param, IPageData data) {
	    super.onRequestFinished(type, param, data);
	    // A remote 304 counts as success, just like RESULT_OK.
	    boolean result = type == PageManager.IRequest.RESULT_OK || type == PageManager.IRequest.RESULT_REMOTE_304;
	    int join_num = 0;
	    
	    if( data!= null){
	    	CommentPageData pageData = (CommentPageData)data;
		    if( pageData.data != null && pageData.data!= null){
		    	join_num = pageData.data.join_num;
		    	mToken = pageData.data.token;
		    	debug("onRequestFinished", "join_num => " +join_num + "  token => " +mToken);
		    }
	    }
	    
	    String cm = "";
	    
	    // The label sent to the host depends on the mode and the page. Offline, it is just the
	    // count. Online on page 1, STATE_UPDATED gives the count. A local result gives the count
	    // with " + " after it, for example "12 + ". A network success gives the count, for example
	    // "15", and marks this index updated in the host, while a failure gives "-". On later
	    // pages a success gives the count only when it is not zero, and otherwise the label stays
	    // empty.
	    if( mExManager.getConfigureManager().isOfflineMode() ){
		 	cm += join_num;
	    }else{
	    	if( param.page == 1 ){
	    	// 本地数据的条数
				if( mCMState == ContentActivity.STATE_UPDATED){
					cm += join_num;
					// Going back to STATE_NOTHING means the next page-1 request for this article
					// goes to the network.
					mCMState = ContentActivity.STATE_NOTHING;
				}else if(param.from == RequestBaseParam.FROM_LOCAL) {
					cm += join_num + " + ";
				}else{
				// 从server获取的评论数
					if( result ){
						cm += join_num;
						//    加载完成.
						getContentActivity().setCMSLoadState(mIndex, ContentActivity.STATE_UPDATED);
					}else{
						cm += "-";
					}
				
				}
	    	}else{
	    		if( result ){
	    			
	    			if( join_num != 0 )
	    				cm += join_num;
	    		}
	    	}
	    }
		
		getContentActivity().onLoadCommentFinished(result,mArticleId,cm);
	}
	private ContentActivity getContentActivity(){
		return (ContentActivity) getActivity();
		
	}
	@Override
	public boolean getDoInitLoading() {
		
		return this.mDoinitLoading ;
	}
	

}
