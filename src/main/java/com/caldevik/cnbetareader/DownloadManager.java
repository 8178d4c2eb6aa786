/*
 * Downloads articles for offline reading as a chain of asynchronous callbacks: start reads the
 * download settings and fetches the first page of summaries, then nextArticle walks the list, each
 * article fetch optionally pulling its images synchronously and then its comments before moving
 * on. Progress lives in shared fields, the summary list, mCurrentId and mDownloadNewsCount, that
 * each step reads and advances. cancel only sets a flag, which the steps check between requests
 * and answer with onCancel. A failed list or article fetch ends the run with onFinished FAILURE,
 * while comment and image failures are passed over.
 */
package com.caldevik.cnbetareader;

import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.common.page.Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class DownloadManager {
	public static String TAG = "DownloadManager";
	private static final int DOWNLOAD_PAGE_DEFAULT = 1;
	private XCnbetaManager mCnbetaManager;
	/**
	 * Set by cancel and checked at step boundaries; a request already in flight still completes
	 * before the check.
	 */
	private boolean mCancel = false;
	private boolean mIsDownloading = false;
	/**
	 * Index into mArticleSummaries of the next article to fetch; nextArticle advances it before
	 * starting each request.
	 */
	private int mCurrentId = 0;

	private ArrayList<ArticleSummary> mArticleSummaries = new ArrayList<ArticleSummary>();
	/**
	 * Replaced from settings in start, then capped at the number of summaries received.
	 */
	private int mDownloadNewsCount = 60;
	private boolean mDownloadComment = false;
	private boolean mDownloadCommentIcon = false;
	private boolean mDownloadImage = false;
	private boolean mDownloadNewsIcon = false;

	/**
	 * The int passed with onFinished is a string resource id describing the outcome, such as
	 * R.string.download_finished.
	 */
	public static interface IDownloadListener{
		public static final int SUCCESS = 0;
		public static final int FAILURE = 1;
		public void onFinished(int result, int message);
		public void onProgress(String progress, int percent);
		public void onStart();
		public void onCancel();
	}
	
	public DownloadManager(XCnbetaManager manager){
		mCnbetaManager = manager;
	}
	
	public void cancel(){
		Util.Log(TAG, "stop download.");
		mCancel = true;
		mIsDownloading = false;
	}
	
	/**
	 * Resets run state and rereads the settings each time, so changes made between runs take
	 * effect.
	 */
	public void start(IDownloadListener callback){
		Util.Log(TAG, "start download.");
		mIsDownloading = true;
		mCancel = false;
		mCurrentId = 0;
		mArticleSummaries.clear();
		mDownloadNewsCount = mCnbetaManager.getConfigureManager().getDownloadNewsCount();
		mDownloadComment = mCnbetaManager.getConfigureManager().getDownloadCommentEnable();
		mDownloadCommentIcon = mCnbetaManager.getConfigureManager().getDownloadCommentIconEnable();
		mDownloadImage = mCnbetaManager.getConfigureManager().getDownloadNewsImageEnable();
		mDownloadNewsIcon = mCnbetaManager.getConfigureManager().getDownloadNewsIconEnable();
		callback.onStart();
		downloadArticleList(DOWNLOAD_PAGE_DEFAULT, callback);
	}
	
	public boolean isDownloading(){
		return mIsDownloading;
	}	
	
	private void downloadArticleList(int pages, final IDownloadListener callback){
		Util.Log(TAG, "downloadArticleList pages : " + pages);
		if(mCancel){
			callback.onCancel();
			return;
		}
		callback.onProgress("下载新闻列表中...\n", 0);
		mCnbetaManager.getArticleSummaryList(DOWNLOAD_PAGE_DEFAULT, 0L, 0L, 0L, new XRequestCallback(){
			@Override
			public void onResult(int result, Object extend) {
				if(result == XRequestCallback.FAILURE || extend == null){
					Util.Log(TAG, "downloadArticleList() => Failure.");
					mIsDownloading = false;
					callback.onFinished(IDownloadListener.FAILURE, R.string.download_error_cannot_download_list);
					return;
				}

				if(mCancel){
					callback.onCancel();
					return;
				}

				callback.onProgress("下载新闻列表完成.\n", 100);
				XCnbetaManager.SummaryListRet ret = (XCnbetaManager.SummaryListRet)extend;
				// Realtime summaries come first, then content ones; e.g. a setting of 60 with 35
				// summaries downloads 35, and an empty list ends as a failure.
				if(ret.realtime != null)
					mArticleSummaries.addAll(ret.realtime);
				if(ret.content != null)
					mArticleSummaries.addAll(ret.content);
				
                mDownloadNewsCount = Math.min(mDownloadNewsCount, mArticleSummaries.size());

                if(mDownloadNewsCount == 0){
    				mIsDownloading = false;
    				callback.onFinished(IDownloadListener.FAILURE, R.string.download_error_cannot_download_list);
    				return;
                }
                
				nextArticle(callback);
			}

		}); 			
	}

	private void nextArticle(final IDownloadListener callback){

		// Reaching the capped count is the only successful end of the chain.
		if(mCurrentId >= mDownloadNewsCount){
			Util.Log(TAG, "nextArticle() finished.");
			mIsDownloading = false;
			callback.onFinished(IDownloadListener.SUCCESS, R.string.download_finished);
			return;
		}
		
		if(mCancel){
			callback.onCancel();
			return;
		}
		
		ArticleSummary s = mArticleSummaries.get(mCurrentId);
		
		// Percent uses the 1-based position: with 35 articles the first reports 100 / 35 = 2 by
		// integer division. mCurrentId is advanced before the request, so later progress for the
		// same article uses the new value.
		callback.onProgress("下载新闻:" + s.sid + "\n", (mCurrentId + 1) * 100 / mDownloadNewsCount);
		mCurrentId ++;
		downloadArticle(s.sid, callback);
	}
	
	private void downloadArticle(long sid, final IDownloadListener callback){
		Util.Log(TAG, "downloadArticle() sid => " + sid);
		mCnbetaManager.getArticle(sid, new XRequestCallback(){
			@Override
			public void onResult(int result, Object extend) {
				if(result == XRequestCallback.FAILURE || extend == null){
					Util.Log(TAG, "downloadArticle() => Failure.");
					mIsDownloading = false;
					callback.onFinished(IDownloadListener.FAILURE, R.string.download_error_cannot_download_article);
					return;
				}

				if(mCancel){
					callback.onCancel();
					return;
				}
				
				Articlex a = (Articlex)extend;

				Util.Log(TAG, "downloadArticle() sid => " + a.sid + " content ok.");
				// Images are fetched on the callback's thread before comments; a true result means
				// cancel was already reported, so the chain must stop here.
				if(mDownloadImage && downloadImages(a.sid, a.content, callback))
					return;

				if(mDownloadComment)
					downloadComment(a.sid, a.sn, callback);
				else
					nextArticle(callback);
			}
		});
	}

	private void downloadComment(final long sid, String sn, final IDownloadListener callback){
		Util.Log(TAG, "downloadComment() sid => " + sid);
		callback.onProgress("下载新闻:" + sid + "\n" + "下载评论中...", mCurrentId * 100 / mDownloadNewsCount);
		// Only the first page of comments is requested.
		mCnbetaManager.getCommentList(1, sid, sn, new XRequestCallback() {
			@Override
			public void onResult(int result, Object extend) {
				// A failed comment fetch does not stop the run; the chain moves on to the next
				// article.
				if(result == XRequestCallback.FAILURE || extend == null){
					nextArticle(callback);
					return;
				}
				
				Util.Log(TAG, "downloadComment() ok sid => " + sid);
				if(mDownloadComment)
					nextArticle(callback);
			}
		});
	}

	// true when it stopped for a cancel and told the listener
	private boolean downloadImages(long sid, String content, final IDownloadListener callback){
		Util.Log(TAG, "downloadImages() sid => " + sid);
		// Null or empty content has no images, so the caller goes on to comments.
		if(content == null || content.isEmpty()){
			Util.Log(TAG, "downloadImages finished. empty content.");
			return false;
		}

		// Each image is fetched synchronously in turn; a file already present under its local name
		// is skipped, and cancel is checked after every image.
		ArrayList<String> urls = getImageList(content);
		int count = urls.size();
		int cc = 0;
		String name;		
		for(String url : urls){
			// The count shown is taken before incrementing, so the first image reports 0/count.
			callback.onProgress("下载新闻:" + sid + "\n" + "下载图片:" + cc + "/" + count, mCurrentId * 100 / mDownloadNewsCount);
			cc ++;
			name = XRequestManager.getLocalName(url);
			if(XRequestManager.isImageExist(name)){
				Util.Log(TAG, "downloadImages() skip image : " + url);
			}else{
				downloadImage(url, name);
			}
			if(mCancel){
				callback.onCancel();
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * The outer pattern matches an img tag, but its greedy .* can run across several tags on one
	 * line, so the inner loop collects every src value in the match. A value ends at a quote, > or
	 * whitespace, e.g. <img src="a.jpg" alt=x> gives a.jpg.
	 */
	private ArrayList<String> getImageList(String content){
		ArrayList<String> result = new ArrayList<String>();
        Pattern p = Pattern.compile("<img.*src=(.*?)[^>]*?>", Pattern.CASE_INSENSITIVE);   
        Matcher imageMatcher= p.matcher(content); 
        while(imageMatcher.find()){
        	Matcher m=Pattern.compile("src=\"?(.*?)(\"|>|\\s+)").matcher(imageMatcher.group());
            while(m.find()){
                result.add(m.group(1));
                Util.Log(TAG, "getImageList() found a image : " + m.group(1));
            }	
        }
		return result;
	}
	
	/**
	 * Only an HTTP 200 response with an entity stream is saved; anything else, including an
	 * exception, is just logged, so one bad image does not stop the run.
	 */
	private void downloadImage(String url, String name){
		HttpResponse r = mCnbetaManager.getRequestManager().getsync(url);
		if(r != null && r.getStatusLine().getStatusCode() == 200){
			try{
				InputStream stream = r.getEntity().getContent();
				if(stream != null){
					Util.Log(TAG, "downloadImage() ok => " + url);
					mCnbetaManager.getRequestManager().saveToFile(name, stream);
					return;
				}
			}catch(Exception e){}
		}
		Util.Log(TAG, "downloadImage() failed => " + url);
	}	
	
	/**
	 * Builds articleId, an underscore, 40 lowercase hex digits of the URL's SHA-1, a dot and
	 * mimeType, e.g. article 123 with jpg gives 123_ plus the hash plus .jpg. ISO-8859-1 encodes
	 * one byte per character, so url.length() covers the whole byte array. On an exception the
	 * partly built, possibly empty, name is returned.
	 */
	public String generateNameByURL(String url, String articleId, String mimeType){
		StringBuilder result = new StringBuilder();
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(url.getBytes("iso-8859-1"), 0, url.length());
			byte[] keyData = md.digest();

			int expectedStringLen = keyData.length * 2;
			StringBuilder sb = new StringBuilder(expectedStringLen);

			for (int i = 0; i < keyData.length; ++i) {
				// Masking with 0xff turns the signed byte into 0 to 255, and single digits are
				// padded, e.g. 10 gives "a" and then "0a".
				String hexStr = Integer.toString(keyData[i] & 0x00ff, 16);
				if (hexStr.length() == 1)
					hexStr = "0" + hexStr;
				sb.append(hexStr);
			}
			result.append(articleId + "_");
			result.append(sb);
			result.append("." + mimeType);
		}catch(Exception e){
			Util.Log("[generateNameByURL] exception ! ");
		}
		return result.toString();
	}
	
	public static String getImageMimeType(String url){
		String result = null;
		// Returns the text after the last dot, e.g. "pic.png" gives "png"; no dot, or a dot only
		// at index 0, gives null.
		int pos = url.lastIndexOf(".");
		if(pos > 0){
			result = url.substring(pos + 1);
		}
		
		return result;
	}

	public InputStream getImageByUrl(String url){
		Util.Log("Couldn't download image : " + url);
		return null;
	}
	
	public static long getImageSizeByUrl(String url){
		return 0L;
	}
	
	public static String imageUrltoFileName(String imageUrl){
		return null;
	}
	public static String imageUrltoFileFullName(String imageUrl){
		return null;
	}
}
