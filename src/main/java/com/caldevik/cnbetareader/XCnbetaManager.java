/*
 * Fetches articles, comment lists, the top-ten list, great comments and article summaries,
 * choosing between the local database and the network and handing each result to an
 * XRequestCallback. Each public getter first checks offline mode and the view type in the shared
 * ConfigureManager. Offline requests read XDatabaseHelper on a new thread. Online requests go
 * through XRequestManager, then CnBetaParserV2 parses the response on a new thread, asyncSave
 * stores the parsed objects, and the objects are returned. When a first page or the top-ten list
 * fails online, cached rows are returned tagged FAILURE so the caller can tell stale data from
 * fresh, and a timestamp lets repeated first-page refreshes fetch only the realtime feed.
 */
package com.caldevik.cnbetareader;

import android.content.Context;
import android.graphics.Typeface;

import com.j256.ormlite.dao.Dao;
import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.cnbetareader.data.Commentx;
import com.caldevik.cnbetareader.data.GreatComment;
import com.caldevik.cnbetareader.data.TopTen;
import com.caldevik.cnbetareader.parser.CnBetaParserV2;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.Util;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class XCnbetaManager {
    private static final String TAG = "XCnbetaManager";
    
    private Context mContext; 
    private XRequestManager mRequestManager;
    private XDatabaseHelper mDataManager;
    private PageManager mPageManager;
    private DownloadManager mDownloadManager;
    public ConfigureManager mConfigureManager;
    public CnBetaParserV2 mParserManager = new CnBetaParserV2();

    /**
     * This flag is only stored and returned here; nothing in this class reads it.
     */
    private boolean mIsArticleActionMode = false;
    /**
     * getTypeface creates this lazily from the font asset on first use and returns the same
     * instance on later calls.
     */
    private Typeface mTypeface = null;

    
    public boolean getActionMode() { return mIsArticleActionMode; }
    public void setActionMode(boolean v) { mIsArticleActionMode = v; }
    
    public XRequestManager getRequestManager() { return mRequestManager; }    
    public Context getContext() { return mContext; }
        
    /**
     * ConfigureManager is built first because the request, database and page managers each receive
     * it right after they are created; DownloadManager receives this manager itself.
     */
    public XCnbetaManager(Context context) {
      mContext = context;
      
      mConfigureManager = new ConfigureManager(context);
      mDownloadManager = new DownloadManager(this);
      
      mRequestManager = new XRequestManager(context);
      mRequestManager.setConfigureManager(mConfigureManager);
      
      mDataManager = new XDatabaseHelper(context);
      mDataManager.setConfigureManager(mConfigureManager);
      
      mPageManager = new PageManager(context, this);

      mPageManager.setConfigureManager(mConfigureManager);
    }
    
    public Typeface getTypeface() {
      if(mTypeface == null)
        mTypeface = Typeface.createFromAsset(mContext.getAssets(), "myfont.ttf");
      
      return mTypeface;
    }
  
    public ConfigureManager getConfigureManager() {
      return mConfigureManager;
    }

    public PageManager getPageManager() {
      return mPageManager;
    }

    public DownloadManager getDownloadManager() {
      return mDownloadManager;
    }

    public XDatabaseHelper getDatabaseHelper() {
      return mDataManager;
    }
    
    public KeywordFilter getKeywordFilter() {
      return null;
    }

    /**
     * The cache is read first: a stored copy supplies the etag and Last-Modified values for a
     * conditional request and becomes the fallback result. In offline mode the callback gets
     * SUCCESS with the stored article, or FAILURE with null when nothing is stored. This runs on a
     * new thread because the database read blocks.
     */
    public void getArticle(final long sid, final XRequestCallback callback) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          int ret = XRequestCallback.FAILURE;
          String etag = "";
          String lastModified = "";
          
          Articlex oldArticle = mDataManager.getArticle(sid);
          if(oldArticle != null) {
            etag = oldArticle.etag;
            lastModified = oldArticle.lastModified;
            ret = XRequestCallback.SUCCESS;
          } 
          
          // Online mode always asks the network, even when a copy is cached, so a newer server
          // copy replaces the cached one.
          if(!mConfigureManager.isOfflineMode())
            getArticleFromNetwork(sid, etag, lastModified, oldArticle, callback);
          else
            callback.onResult(ret, oldArticle);
        }
      }).start();
    }
    
    /**
     * Handles the three request outcomes. FAILURE returns the cached original, possibly null, with
     * FAILURE. SUCCESS expects a String array of body, etag and Last-Modified and parses it on
     * another thread. NOCHANGE reports SUCCESS with the cached original, since the server copy
     * matches it. Any other code produces no callback at all.
     */
    private void getArticleFromNetwork(final long sid, String etag, String lastModified,
        final Articlex original, final XRequestCallback callback) {
      Util.Log(TAG,"getArticleFromNetwork() => " + sid + " etag => " + etag + " lastModified => " + lastModified);
      mRequestManager.getArticle(sid, etag, lastModified, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          // The null check on callback covers only this branch; the SUCCESS and NOCHANGE branches
          // call it directly.
          if(ret == XRequestCallback.FAILURE && callback != null) {
            callback.onResult(XRequestCallback.FAILURE, original);
          }else if(ret == XRequestCallback.SUCCESS) {
            Util.Log(TAG, "getArticleFromNetwork() " + sid + " save to db.");
            new Thread(new Runnable() {
              @Override
              public void run() {    
                // Index 0 is parsed as the HTML page, and indexes 1 and 2 are stored on the
                // article as the new etag and Last-Modified, so the array order must match.
                String[] arr = (String[])extend;
                if(arr == null || arr.length == 0) {
                  callback.onResult(XRequestCallback.FAILURE, original);
                  return;
                }
                
                Articlex sm = parserArticleAndSave(sid, arr[0], arr[1], arr[2]);  
                // A parse failure still hands back the cached article with FAILURE, so the caller
                // can keep showing the old content.
                if(sm == null) {
                  callback.onResult(XRequestCallback.FAILURE, original);
                } else {
                  callback.onResult(XRequestCallback.SUCCESS, sm);
                }
              }
            }).start();
          } else if(ret == XRequestCallback.NOCHANGE) {
            Util.Log(TAG, "getArticleFromNetwork() " + sid + " no change.");
            callback.onResult(XRequestCallback.SUCCESS, original);
          }
        }
      });
    }

    /**
     * The validators from this response are copied onto the parsed article before saving, so the
     * next getArticle call can send them. When the parser returns null, nothing is saved and null
     * is returned.
     */
    private Articlex parserArticleAndSave(long sid, String str, String etag, String lastModified) {
      Articlex result = mParserManager.parserHtmlArticle(sid, str);
      if(result != null) {
        result.lastModified = lastModified;
        result.etag = etag;
        Util.Log(TAG, "parserArticleAndSave() sid " + sid + " etag => " + etag);
        Util.Log(TAG, "parserArticleAndSave() sid " + sid + " lastModified => " + lastModified);    
        mDataManager.asyncSave(XDatabaseHelper.TYPE_ARTICLE, result, 0);
      }
      
      return result;
    }
    
    /**
     * Offline mode reads the cached page and reports SUCCESS; otherwise the network path runs and
     * falls back to the cache only for page 1.
     */
    public void getGreatCommentList(final int page, final XRequestCallback callback) {
      Util.Log(TAG, "getGreatCommentList() page : " + page);
      if(mConfigureManager.isOfflineMode())
        getGreatCommentFromLocal(XRequestCallback.SUCCESS, page, callback);
      else
        getGreatCommentFromNetwork(page, callback);
    }

    private void getGreatCommentFromLocal(final int code, final int page, final XRequestCallback callback) {
      Util.Log(TAG, "getGreatCommentFromLocal() => " + page);
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Pages are 1-based: with a page size of 20, page 3 reads 20 rows starting at offset 40.
          ArrayList<GreatComment> result = mDataManager.getGreatCommentList((page - 1) * XRequestManager.GREAT_COMMENTS_COUNT_PER_PAGE, XRequestManager.GREAT_COMMENTS_COUNT_PER_PAGE);

          if(callback != null) {
            callback.onResult(code, result);
          }
        }
      }).start();
    }

    private void getGreatCommentFromNetwork(final int page, final XRequestCallback callback) {
      Util.Log(TAG, "getGreatCommentFromNetwork() page => " + page);
      mRequestManager.getGreatComments(page, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          if(ret == XRequestCallback.FAILURE && callback != null) {
            // Only the first page falls back to cached rows, tagged FAILURE; later pages get
            // FAILURE with null.
            if(page == 1) {
              Util.Log(TAG, "getGreatCommentFromNetwork() page 1 => Error.");
              getGreatCommentFromLocal(XRequestCallback.FAILURE, page, callback);
            }
            else {
              Util.Log(TAG, "getToptenFromNetwork() => page Error." + page);
              callback.onResult(XRequestCallback.FAILURE, null);
            }
          }else if(ret == XRequestCallback.SUCCESS) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                ArrayList<GreatComment> sm = parserGreatCommentsAndSave(page, (String) extend);
                // An empty or null first page is treated like a network error and replaced by
                // cached rows, while an empty or null later page is passed on as SUCCESS.
                if(page == 1 && (sm == null || sm.size() == 0)) {
                  Util.Log(TAG, "getToptenFromNetwork() => page 1 No content.");
                  getGreatCommentFromLocal(XRequestCallback.FAILURE, page, callback);
                } else { 
                  Util.Log(TAG, "getToptenFromNetwork() => page Success " + page);  
                  callback.onResult(XRequestCallback.SUCCESS, sm);
                }
              }
            }).start();
          }
        }
      });    
    }

    private  ArrayList<GreatComment> parserGreatCommentsAndSave(int page, String str) {
      ArrayList<GreatComment> result = mParserManager.parserJsonGreatCommentsList(str);
      // The list is handed to asyncSave even when the parser returns null or empty, along with the
      // page number.
      mDataManager.asyncSave(XDatabaseHelper.TYPE_GREATCOMMENT_LIST, result, page);
      return result;
    }

    /**
     * Same offline and online split as the great-comment list, but with a single page, so any
     * network error or empty result falls back to the cache with FAILURE.
     */
    public void getToptenList(final XRequestCallback callback) {
      if(mConfigureManager.isOfflineMode())
        getToptenFromLocal(XRequestCallback.SUCCESS, callback);
      else
        getToptenFromNetwork(callback);
    }
    
    private void getToptenFromLocal(final int code, final XRequestCallback callback) {
      Util.Log(TAG, "getToptenFromLocal().");
      new Thread(new Runnable() {
        @Override
        public void run() {
          ArrayList<TopTen> result = mDataManager.getToptenList();
          if(callback != null) {
            callback.onResult(code, result);
          }
        }
      }).start();
    }
    
    private void getToptenFromNetwork(final XRequestCallback callback) {
      Util.Log(TAG, "getToptenFromNetwork()");
      mRequestManager.getToptenList(new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          if(ret == XRequestCallback.FAILURE && callback != null) {
            Util.Log(TAG, "getToptenFromNetwork() => Error.");       
            getToptenFromLocal(XRequestCallback.FAILURE, callback);
          }else if(ret == XRequestCallback.SUCCESS) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                ArrayList<TopTen> sm = parserToptenAndSave((String) extend);     
                if(sm == null || sm.size() == 0) {
                  Util.Log(TAG, "getToptenFromNetwork() => No content.");        
                  getToptenFromLocal(XRequestCallback.FAILURE, callback);
                } else { 
                  Util.Log(TAG, "getToptenFromNetwork() => Success.");
                  callback.onResult(XRequestCallback.SUCCESS, sm);
                }
              }
    
            }).start();
          }
        }
      });
    }

    /**
     * Any exception from parsing or saving is swallowed. A parse exception leaves null, which the
     * caller treats as no content and answers from the cache.
     */
    private ArrayList<TopTen> parserToptenAndSave(String str) {
      ArrayList<TopTen> result = null;
      
      try {
        result = mParserManager.parserHtmlToptenPage(str);
        mDataManager.asyncSave(XDatabaseHelper.TYPE_TOPTEN_LIST, result, 0);
      } catch (Exception e) { }
      
      return result;
    }
        
    /**
     * Measured in seconds: it is compared against the elapsed milliseconds divided by 1000.
     */
    public static final int TS_NEED_UPDATE = 300;
    /**
     * Wall-clock milliseconds of the last time the refresh window restarted. Zero means never, so
     * the first online call always reloads everything.
     */
    private long mRealtimeUpdateTs = 0;
    
    /**
     * Result of a summary request. content holds one page of summaries and realtime holds the
     * realtime items in reversed order. type tells the caller whether the page was reloaded
     * (TYPE_UPDATE_ALL) or only realtime was fetched (TYPE_UPDATE_REAL), in which case content is
     * null.
     */
    public static class SummaryListRet {
      public ArrayList<ArticleSummary> content;
      public ArrayList<ArticleSummary> realtime;
      public int type;
      
      public static final int TYPE_UPDATE_ALL = 0;
      public static final int TYPE_UPDATE_REAL = 1;
    }
    
    /**
     * Chooses among three sources. Offline mode and the starred and own-comment views only read
     * the database. Otherwise page 1 refreshes just the realtime feed when the shown list is close
     * to current and the window was restarted under 300 seconds ago. Every other case reloads the
     * page together with its realtime feed.
     */
    public void getArticleSummaryList(int page, long lastSid, long realsid, long firstsid, XRequestCallback callback) {
      int type = mConfigureManager.getViewType();
      Util.Log(TAG, "getArticleSummaryList() lastSid : " + lastSid + " page : " + page + " view type : " + type);      
      if(mConfigureManager.isOfflineMode() || type == ConfigureManager.VIEW_TYPE_MY || type == ConfigureManager.VIEW_TYPE_STARRED) {
        Util.Log(TAG, "getArticleSummaryList() only need load from db");
        getSummariesFromDb(XRequestCallback.SUCCESS, SummaryListRet.TYPE_UPDATE_ALL, lastSid, page, callback);
      } else {        
        long ts = System.currentTimeMillis();
        // Example: 120 s after the stamp this is true. At 400 s it is false and the stamp is reset
        // to now, so a call within the next 300 s counts as recent.
        boolean updateRecently = ( (ts - mRealtimeUpdateTs) / 1000) < TS_NEED_UPDATE;
        if(!updateRecently) {
          mRealtimeUpdateTs = System.currentTimeMillis();
          
          Util.Log(TAG, "getArticleSummaryList() update ts => " + mRealtimeUpdateTs);
        }
       
        // 范围控制在8条
        boolean onlyUpdateReal = (page == 1 && realsid != 0 && firstsid != 0 && (realsid - firstsid) <= 8)
            && updateRecently;
        
        // Example: realsid 1005 and firstsid 1000 differ by 5, so a recent page-1 call fetches
        // only the realtime list from 1005. A gap of 9 or more, a zero sid, any other page or a
        // stale stamp forces a full reload.
        if(onlyUpdateReal) {
          Util.Log(TAG, "getArticleSummaryList() => only need update real.");
          getRealtimeIfNeed(realsid, callback);
        } else {
          Util.Log(TAG, "getArticleSummaryList() => need update all.");
          getAllSummary(page, callback);
        }
      }      
    }

    /**
     * The parameter receives realsid from the caller. The result is a TYPE_UPDATE_REAL result with
     * content left null. Because getRealtime reports network errors as SUCCESS with an empty list,
     * a failed fetch normally arrives here as an empty realtime list.
     */
    private void getRealtimeIfNeed(final long firstsid, final XRequestCallback callback) {
      getRealtime(firstsid, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          SummaryListRet ret2 = new SummaryListRet();
          ret2.type = SummaryListRet.TYPE_UPDATE_REAL;
          if (ret == XRequestCallback.FAILURE || extend == null) {
            Util.Log(TAG, "getRealtimeIfNeed() firstsid => " + firstsid + " Failed.");
            callback.onResult(XRequestCallback.FAILURE, ret2);
          } else {
            ArrayList<ArticleSummary> real = (ArrayList<ArticleSummary>) extend;
            ret2.realtime = new ArrayList<ArticleSummary>();
            // Reversed copy: the last item received becomes the first item of realtime.
            for(int i = real.size() - 1 ; i >= 0; i--) {
              ret2.realtime.add(real.get(i));
            }                  
            Util.Log(TAG, "getRealtimeIfNeed() firstsid => " + firstsid + " Success " + real.size());
            callback.onResult(XRequestCallback.SUCCESS, ret2);
          }
        }
      });
    }

    /**
     * Reads one page from the database on a new thread. The unread filter and the starred or
     * own-comment view are read from the configuration when the thread runs. code and type are
     * passed through unchanged, so network fallbacks can mark cached data as FAILURE.
     */
    private void getSummariesFromDb(final int code, final int type, final long lastSid, final int page, final XRequestCallback callback) {
      new Thread(new Runnable() {
        @Override
        public void run() {                  
          Util.Log(TAG, "getSummariesFromDb() from local db.");  
          
          boolean isUnreadFilter = mConfigureManager.getFilterType() == ConfigureManager.VIEW_TYPE_FILTER_UNREAD;
          boolean isStarred = mConfigureManager.getViewType() == ConfigureManager.VIEW_TYPE_STARRED;
          boolean isPostComment = mConfigureManager.getViewType() == ConfigureManager.VIEW_TYPE_MY;
          
          ArrayList<ArticleSummary> result = mDataManager.getArticleSummary(page, XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE,
              isUnreadFilter, isStarred, isPostComment);
          if(callback != null) {
            SummaryListRet ret = new SummaryListRet();
            ret.content = result;
            ret.type = type;
            callback.onResult(code, ret);
          }
        }
      }).start();
    }

    /**
     * Never reports FAILURE: a network error or a null body becomes SUCCESS with an empty list,
     * and any body goes to parserAndSaveRealtime to be parsed on a new thread.
     */
    private void getRealtime(final long firstsid, final XRequestCallback callback) {
      Util.Log(TAG, "getRealtime() sid => " + firstsid);
      mRequestManager.getRealtimeList(firstsid, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          if (ret == XRequestCallback.FAILURE || extend == null) {
            callback.onResult(XRequestCallback.SUCCESS, new ArrayList<ArticleSummary>());
          } else {
            parserAndSaveRealtime((String) extend, callback);
          }
        }
      });
    }

    /**
     * Loads the page from the network and, on success, chains a realtime request keyed by the
     * first summary's sid, so the callback receives both lists in one result.
     */
    private void getAllSummary(final int page, final XRequestCallback callback) {
      Util.Log(TAG, "getAllSummary() from network page => " + page);
      getSummaryFromNetwork(page, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          // extend is null when the page parsed to no items, so an empty page is handled like a
          // failure. Page 1 falls back to the database with FAILURE; later pages get a
          // TYPE_UPDATE_ALL result with no content.
          if (ret == XRequestCallback.FAILURE || extend == null) {
            if(page == 1) {
              Util.Log(TAG, "getAllSummary() page => " + page + " Failed. try to load local.");
              getSummariesFromDb(XRequestCallback.FAILURE, SummaryListRet.TYPE_UPDATE_ALL, 0, page, callback);
            } else {
              Util.Log(TAG, "getAllSummary() page => " + page + " Failed.");
              SummaryListRet ret2 = new SummaryListRet();
              ret2.type = SummaryListRet.TYPE_UPDATE_ALL;
              callback.onResult(XRequestCallback.FAILURE, ret2);
            }
          } else {
            final SummaryListRet ret2 = new SummaryListRet();
            ret2.content = (ArrayList<ArticleSummary>) extend;
            ret2.type = SummaryListRet.TYPE_UPDATE_ALL;
            Util.Log(TAG, "getAllSummary() page => " + page + " Success " + ret2.content.size());
            // content has at least one item here, because parserAndSaveSummaries turns an empty
            // list into null and the branch above catches null.
            final long firstsid = ret2.content.get(0).sid;
            getRealtime(firstsid, new XRequestCallback() {
              @Override
              public void onResult(int ret, Object extend) {
                if (ret == XRequestCallback.FAILURE || extend == null) {
                  Util.Log(TAG, "getAllSummary() firstsid => " + firstsid + " Failed.");
                  // A realtime failure does not fail the page: content is still returned as
                  // SUCCESS, with realtime left null.
                  callback.onResult(XRequestCallback.SUCCESS, ret2);
                } else {
                  ArrayList<ArticleSummary> real = (ArrayList<ArticleSummary>) extend;
                  ret2.realtime = new ArrayList<ArticleSummary>();
                  for(int i = real.size() - 1 ; i >= 0; i--) {
                    ret2.realtime.add(real.get(i));
                  } 
                  
                  Util.Log(TAG, "getAllSummary() firstsid => " + firstsid + " Success " + real.size());
                  callback.onResult(XRequestCallback.SUCCESS, ret2);
                }
              }
            });
          }
        }
      });
    }

    /**
     * Any code other than FAILURE is treated as a body to parse. Parsing runs on a new thread, and
     * the callback gets SUCCESS even when the result is null because no items were parsed.
     */
    private void getSummaryFromNetwork(final int page, final XRequestCallback callback) {
      Util.Log(TAG, "getSummaryFromNetwork() page => " + page);
      mRequestManager.getArticleSummaryList("industry", page, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          if (ret == XRequestCallback.FAILURE) {
            Util.Log(TAG, "getSummaryFromNetwork() page => " + page + " Failed.");
            callback.onResult(XRequestCallback.FAILURE, null);
          } else {
            new Thread(new Runnable() {
              @Override
              public void run() {
                ArrayList<ArticleSummary> sm = parserAndSaveSummaries((String) extend);
                if(sm != null)                
                  Util.Log(TAG, "getSummaryFromNetwork() page => " + page + " success " + sm.size());
                else
                  Util.Log(TAG, "getSummaryFromNetwork() page => " + page + " success 0.");

                callback.onResult(XRequestCallback.SUCCESS, sm);
              }

            }).start();
          }
        }
      });
    }

    /**
     * For pages after the first: the page is read from the database first. The network is used
     * only when online and not in the starred or own-comment view, and only when the cached page
     * is short or is not a consecutive run of sids below lastSid.
     */
    public void getNextSummaryList(final int page, final long lastSid, final XRequestCallback callback) {
      if(page <= 1) {
        Util.Log(TAG, "getNextSummaryList() => Error page " + page);
        callback.onResult(XRequestCallback.FAILURE, null);
      } else {   
        Util.Log(TAG, "getNextSummaryList() page => " + page + " lastsid => " + lastSid);
        
        Util.Log(TAG, "getNextSummaryList() try to load from db...");
        getSummariesFromDb(XRequestCallback.SUCCESS, SummaryListRet.TYPE_UPDATE_ALL, lastSid, page, new XRequestCallback() {         
          @Override
          public void onResult(int ret, Object extend) {
            // The configuration is read again inside the callback, after the database read, so a
            // mode change made in between takes effect here.
            final int type = mConfigureManager.getViewType();
            if(mConfigureManager.isOfflineMode() || type == ConfigureManager.VIEW_TYPE_MY || type == ConfigureManager.VIEW_TYPE_STARRED) {
              Util.Log(TAG, "getNextSummaryList() offline mode => query ok.");
              callback.onResult(ret, extend);              
            } else {
              SummaryListRet ret2 = null; 
              
              boolean needLoadFromNetwork = true;
              // A null result or null content leaves needLoadFromNetwork true, so missing cache
              // data always triggers the network.
              if(extend != null) {
                ret2 = (SummaryListRet) extend;
                if(ret2.content != null) {
                  needLoadFromNetwork = checkIdReduce(lastSid, ret2.content);
                }
              }
              
              if(needLoadFromNetwork) {
                Util.Log(TAG, "getNextSummaryList() need to load from network.");
                getSummaryFromNetwork(page, new XRequestCallback() {
                  @Override
                  public void onResult(int ret, Object extend) {
                    // The network code is passed through as it is; content may be null when the
                    // request failed or returned no items.
                    SummaryListRet ret2 = new SummaryListRet();
                    ret2.type = SummaryListRet.TYPE_UPDATE_ALL;
                    ret2.content = (ArrayList<ArticleSummary>) extend;
                    callback.onResult(ret, ret2); 
                  }
                });
              } else {
                Util.Log(TAG, "getNextSummaryList() don't need load from network, finished.");
                callback.onResult(XRequestCallback.SUCCESS, ret2);
              }
            }
          }
        });
      }
    }
    
    /**
     * Empty parses are turned into null so callers test a single case; non-empty lists go through
     * fillSummaryStatus before they are saved.
     */
    private ArrayList<ArticleSummary> parserAndSaveSummaries(String str) {
      ArrayList<ArticleSummary> result = mParserManager.parserJsonArticlesList(str);
      if(result==null || result.size()==0){
        result = null;
      } else {
        mDataManager.fillSummaryStatus(result);
        mDataManager.asyncSave(XDatabaseHelper.TYPE_SUMMARY_LIST, result, 0);
      }
     
      return result;
    }

    /**
     * Parses and saves on a new thread and always answers SUCCESS, with an empty list in place of
     * a null parse; empty or null lists are not saved.
     */
    private void parserAndSaveRealtime(final String str, final XRequestCallback callback) {
      new Thread(new Runnable() {
        @Override
        public void run() {          
          ArrayList<ArticleSummary> result = mParserManager.parserJsonRealtimeList(str);
          if(result!=null&&result.size()!=0) {
            mDataManager.fillSummaryStatus(result);
            mDataManager.asyncSave(XDatabaseHelper.TYPE_REALTIME_LIST, result, 0);
          }
          
          if(result == null) {
            result = new ArrayList<ArticleSummary>();
          }
          callback.onResult(XRequestCallback.SUCCESS, result);
        }
      }).start();
    }

    public void getArticle(long sid) {
    }
    

    /**
     * Offline mode reads cached comments with SUCCESS; online mode falls back to the cache only
     * when page 1 fails.
     */
    public void getCommentList(int page, long sid, String tokenid, XRequestCallback callback) {
      Util.Log(TAG, "getCommentList() sid : " + sid + " page : " + page);
      if(mConfigureManager.isOfflineMode()) {        
        getCommentsFromLocal(page, sid, XRequestCallback.SUCCESS, callback);
      } else {
        getCommentsFromNetwork(sid, page, tokenid, callback);
      }
    }

    private void getCommentsFromLocal(final int page, final long sid, final int code, 
        final XRequestCallback callback) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          ArrayList<Commentx> result = mDataManager.getCommentList(sid, (page - 1) * XRequestManager.COMMENT_COUNT_PER_PAGE, XRequestManager.COMMENT_COUNT_PER_PAGE);
          // Cached comments carry no token, so the result gets an empty token string.
          CnBetaParserV2.CommentResult ret = new CnBetaParserV2.CommentResult();
          ret.list = result;
          ret.token = "";
          if(result != null) {
            fillQuote(ret.list);
          }
          
          if(callback != null) {
            callback.onResult(code, ret);
          }
        }
      }).start();
    }

    /**
     * A page-1 network error returns cached comments tagged FAILURE, while later pages get FAILURE
     * with null. On success the parsed result, which holds the list and a token, is returned as
     * SUCCESS even if parsing produced null.
     */
    private void getCommentsFromNetwork(final long sid, final int page, String tokenid,
        final XRequestCallback callback) {
      Util.Log(TAG, "getCommentsFromNetwork() from network.");
      mRequestManager.getArticleCommentsList(sid, page, tokenid, new XRequestCallback() {
        @Override
        public void onResult(int ret, Object extend) {
          if(ret == XRequestCallback.FAILURE) {
            Util.Log(TAG, "getCommentsFromNetwork() page => " + page + " Failed.");
            if(page == 1) {
              getCommentsFromLocal(page, sid, XRequestCallback.FAILURE, callback);
            } else {
              callback.onResult(XRequestCallback.FAILURE, null);
            }            
          } else {
            new Thread(new Runnable() {
              @Override
              public void run() {
                CnBetaParserV2.CommentResult sm = parserAndSaveComments((String) extend);
                if(sm != null && sm.list != null) {
                  fillQuote(sm.list);
                }
                
                if(callback != null) {
                  callback.onResult(XRequestCallback.SUCCESS, sm);
                }
              }
            
            }).start();
          }
        }
      });
    }

    private void fillQuote(ArrayList<Commentx> cms) {
      HashMap<Long, Commentx> map = new HashMap<Long, Commentx>();
      for(Commentx cm : cms) {
        map.put(cm.tid, cm);
      }
      
      for(int j = cms.size() - 1 ; j >= 0; j--){
        Commentx cm = cms.get(j);
        if(cm.pid != 0) {
          Commentx cp = map.get(cm.pid);
          if(cp == null) {
           // A database error is ignored; like a parent that cannot be found, it leaves this
           // reply's quote unchanged.
           try {
              Dao<Commentx, Long> dao = mDataManager.getCommentDao();
              cp = dao.queryForId(cm.pid);
            } catch (SQLException e) { }
          }
          
          if(cp != null) {
            cm.quote = buildQuoteString(cp); 
          }
        } else {
          cm.quote = "";
        }
      }
    }

    private String buildQuoteString(Commentx cm) {
      StringBuilder sb = new StringBuilder();
      sb.append("@");
      sb.append(cm.name);
      sb.append(":");
      sb.append(cm.comment);
      if(!cm.quote.isEmpty()) {
        sb.append("//");
        sb.append(cm.quote);
      }
      return sb.toString();
    }

    /**
     * Only the comment list is saved; the token is returned to the caller but not stored.
     */
    private CnBetaParserV2.CommentResult  parserAndSaveComments(String str) {
      CnBetaParserV2.CommentResult result = mParserManager.parserJsonCommentsList(str);
      if(result != null) {
        mDataManager.asyncSave(XDatabaseHelper.TYPE_COMMENT_LIST, result.list, 0);
      }
     
      return result;
    }
    
    /**
     * Returns true when the cached page must be fetched again: it has fewer rows than a full page,
     * or its sids are not exactly lastId-1, lastId-2 and so on in list order. Example: lastId 500
     * with a full page starting 499, 498, 497 returns false, while 499, 497 returns true at the
     * second item.
     */
    private boolean checkIdReduce(long lastId, ArrayList<ArticleSummary> list) {
      boolean needRequestNetwork = false;
      if(list.size() < XRequestManager.ARTICLE_LIST_COUNT_PER_PAGE) {
        return true;
      } else {
        long id = lastId;
        for(int i = 0; i < list.size(); i++) {
          if(id - 1 == list.get(i).sid) {
            id -= 1;
          } else {
            needRequestNetwork = true;
            break;
          }
        }
      }
      return needRequestNetwork;
    }

    /**
     * Deletes the cached image folder through a shell rm -r, then sets the clear flag in the
     * configuration. Runtime.exec starts the process without waiting for it, so the flag can be
     * set before the files are gone; an exec failure is only logged.
     */
    public void clearData() {
      Util.Log(TAG, "start to delete image folder ...");
      String cmd = "rm -r /mnt/sdcard/.com.caldevik.cnbeta/images/";
      File file = new File("/mnt/sdcard/.com.caldevik.cnbeta/images/");
      if(file.exists()) {
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(cmd);
        } catch (IOException e) {
          Util.Log(TAG, "delete image folder exception " + e);
        }
      }
      
      Util.Log(TAG, "delete image folder finish.");
      
      mConfigureManager.setClearFlag(true);
      
      Util.Log(TAG, "set clear flag finish.");
    }
}
