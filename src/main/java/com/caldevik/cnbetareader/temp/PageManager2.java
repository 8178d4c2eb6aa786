/*
 * Routes a page request through an IPageData built from the request type, reading from local
 * storage, from the network, or from both as the request's from field selects, and reports each
 * stage to an IRequest callback. request reads local data on the caller's thread, then checks
 * connectivity and starts the remote fetch. The fetched body goes to parserPage, which parses on a
 * new thread and, on success, saves on another thread. On no network or an empty body, all four
 * remote callbacks fire with the same failure code, so every stage a listener waits on gets an
 * answer.
 */
package com.caldevik.cnbetareader.temp;

import android.content.Context;

import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.util.Util;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class PageManager2{

	public static final int PAGE_TYPE_COMMENT = 0;
	public static final int PAGE_TYPE_CONTENT = 1;
	public static final int PAGE_TYPE_GREAT = 2;
	public static final int PAGE_TYPE_TOPTEN = 3;
	public static final int PAGE_TYPE_SUMMARY = 4;

	private final static String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";
	private static final int TIME_OUT = 6000;

	/**
	 * On a 304 only onRemoteLoad fires. Otherwise the remote callbacks arrive in the order http,
	 * parse, save, load, except that after a successful parse the save notice comes from its own
	 * thread and may come after onRemoteLoad.
	 */
	public interface IRequest{
		int RESULT_OK = 0; //均返回正常数据
		int RESULT_FAILED = 1; //请求失败，返回内容为空
		int RESULT_REMOTE_304 = 2; //304
		int RESULT_NETWORK_ERROR = 10; //网络连接错误
		int RESULT_PARSE_ERROR = 11; //解析数据错误
		int RESULT_LOAD_FAILED = 12; //加载本地数据失败

		void onRemoteHttpFinished(int resultCode,Object requestParam,String content,List<Cookie> cookies);

		void onRemoteParseFinished(int resultCode,Object requestParam,IPageData data);
		void onRemoteSavedFinished(int resultCode,Object requestParam,IPageData data);
		void onRemoteLoad(int resultCode,Object requestParam,IPageData data);  //网络加载的数据，包含失败，304，成功
		void onLocalLoad(int resultCode,Object requestParam,IPageData data); //从本地读取的数据是否成功
	}

	private XCnbetaManager mExManager;

	public static String TAG = "PageManager";
	private Context mContext;
	public PageManager2(Context context,XCnbetaManager exManager){
		mContext = context;
		mExManager = exManager;
	}

	public XCnbetaManager getExManager(){
		return mExManager;
	}

	/**
	 * onLocalLoad is delivered before any network work starts. FROM_LOCAL stops after it,
	 * FROM_LOCAL_AND_NETWORK goes on to the network, and any other from value skips the local read
	 * and only fetches remotely.
	 */
	public void request(final Object requestParam,final IRequest callback){
		// requestParam must be a RequestBaseParam; its type picks the IPageData implementation,
		// and that one instance is reused for the local read, the parse and the save.
		final IPageData pageData = mExManager.getPageManager().pageDataCreator(((RequestBaseParam)requestParam).type);
		final String debugTag = pageData.getDescription();
		debug("request",debugTag);
		int loadResult = IRequest.RESULT_OK;
		RequestBaseParam rp = (RequestBaseParam)requestParam;
		
		//from：2 只读本地，3 先读本地再请求网络
		if(rp.from == RequestBaseParam.FROM_LOCAL_AND_NETWORK || rp.from == RequestBaseParam.FROM_LOCAL){
			debug("request" + debugTag,"getData from local.");
			long dbLoadPage = System.currentTimeMillis();
			IPageData localPageData = pageData.getFromLocal(mExManager.getPageManager(),requestParam);
			Util.Log("load " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - dbLoadPage));
			// A null local result is reported as RESULT_LOAD_FAILED, and the null data is still
			// passed to onLocalLoad.
			if(localPageData == null){
				loadResult = IRequest.RESULT_LOAD_FAILED;
				debug("request" + debugTag,"localPageData is null.");
			}else{
				loadResult = IRequest.RESULT_OK;
				debug("request" + debugTag,"localPageData : " + localPageData.toString());
			}
			if(callback != null){
				callback.onLocalLoad(loadResult,requestParam, localPageData);
			}
		}
		if(rp.from != RequestBaseParam.FROM_LOCAL){
			debug("request" + debugTag,"getData from network.");
			// When offline, each remote stage is reported at once with RESULT_NETWORK_ERROR and
			// null data, and no fetch is started.
			if(!mExManager.getConfigureManager().getNetworkConnected()){
				debug("request" + debugTag,"network error, return");
				if(callback != null){
					callback.onRemoteHttpFinished(IRequest.RESULT_NETWORK_ERROR, requestParam, null, null);
					callback.onRemoteParseFinished(IRequest.RESULT_NETWORK_ERROR, requestParam, null);
					callback.onRemoteSavedFinished(IRequest.RESULT_NETWORK_ERROR, requestParam, null);
					callback.onRemoteLoad(IRequest.RESULT_NETWORK_ERROR, requestParam, null);
				}
			}else{
				final long ts = System.currentTimeMillis();
				pageData.getFromRemote(mExManager.getPageManager(), requestParam, new PageManager.RequestCallback() {
					
					@Override
					public void onResult(Object task, long result, Object extend) {
						Util.Log("load remote " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
						// A 304 means the remote content is unchanged: only onRemoteLoad is
						// called, with RESULT_REMOTE_304 and null data, and nothing is parsed or
						// saved.
						if(result == 304L){
							debug("request" + debugTag,"remote 304.");

							if(callback != null){
								callback.onRemoteLoad(IRequest.RESULT_REMOTE_304, requestParam, null);
							}
							return;
						}
						
						debug("request" + debugTag,"remote " + result);
						// Any other result is treated as a body carried in extend, which must be a
						// String; the cookies come from the shared page manager rather than from
						// this response.
						parserPage(pageData,
								(String) extend, requestParam,
								mExManager.getPageManager().getCookies(),
								callback);
					}
				});
			}
		}

	}

	public void debug(String function,String message){
		Util.Log(TAG,function + "() => " + message);
	}

	private void parserPage(final IPageData pageData,final String stream,final Object param,final List<Cookie> cookies,final IRequest callback){
		Util.Log(TAG,"parserPage()");
		// A null or empty body is reported as RESULT_FAILED for all four remote stages, and
		// nothing is parsed.
		if(stream == null || stream.length() == 0){
			Util.Log(TAG,"parserPage() => " + "Empty content.");
			callback.onRemoteHttpFinished(IRequest.RESULT_FAILED, param, null, null);
			callback.onRemoteParseFinished(IRequest.RESULT_FAILED, param,null);
			callback.onRemoteSavedFinished(IRequest.RESULT_FAILED, param,null);
			callback.onRemoteLoad(IRequest.RESULT_FAILED, param,null);
			return;
		}
		callback.onRemoteHttpFinished(IRequest.RESULT_OK, param, stream, cookies);
		// Parsing runs on a new thread, so the parse, save and load callbacks are delivered off
		// the caller's thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				int result = pageData.parse(mExManager.getPageManager(),stream,param,cookies);
				Util.Log("parse " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
				// The save is started before onRemoteLoad fires, but it runs on its own thread, so
				// onRemoteSavedFinished can arrive on either side of onRemoteLoad. On a parse
				// failure nothing is saved, and the save stage is reported directly with
				// RESULT_PARSE_ERROR.
				if(result == IPageData.PARSE_OK){
					result = IRequest.RESULT_OK;
					callback.onRemoteParseFinished(result, param,pageData);
					savePageData(pageData, param, callback);
					callback.onRemoteLoad(result, param,pageData);
				}else{
					result = IRequest.RESULT_PARSE_ERROR;
					callback.onRemoteParseFinished(result, param,pageData);
					callback.onRemoteSavedFinished(result, param,pageData);
					callback.onRemoteLoad(result, param,pageData);
				}
			}
		}).start();
	}

	/**
	 * Reports RESULT_OK once save returns; no failure code is ever sent from here.
	 */
	private void savePageData(final IPageData pageData,final Object param,final IRequest callback){
		Util.Log(TAG,"savePageData()");
		new Thread(new Runnable() {

			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				pageData.save(mExManager.getPageManager(),param);
				Util.Log("save " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
				callback.onRemoteSavedFinished(IRequest.RESULT_OK, param,pageData);
			}
		}).start();
	}

	/**
	 * Returns the value of the first cookie whose name matches ignoring case, or an empty string
	 * when the list is null or nothing matches.
	 */
	public String getCookie(String name,List<Cookie> cookies){
		if(cookies != null){
			for(Cookie ck:cookies){
				if(ck.getName().equalsIgnoreCase(name)){
					return ck.getValue();
				}
			}
		}
		return "";
	}

}
