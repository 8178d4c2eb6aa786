/*
 * Stores and reads the reader's data in a local SQLite database through ORMLite DAOs: article
 * summaries, per-article read/starred/commented status rows, full articles, comments, a top-ten
 * list and a highlighted-comment list. Callers choose what to save with a TYPE_ code. asyncSave
 * runs the save on a new thread, and syncSave runs it on the caller's thread; both go to the same
 * private save methods. Most methods log SQL errors instead of throwing them, so a failure usually
 * shows up as null, an empty list or an unsaved row. Summary reads are driven by the status table:
 * status rows are filtered and paged first, and then each summary is loaded by its sid.
 */
package com.caldevik.cnbetareader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.caldevik.cnbetareader.data.ArticleStatus;
import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.cnbetareader.data.Commentx;
import com.caldevik.cnbetareader.data.GreatComment;
import com.caldevik.cnbetareader.data.TopTen;
import com.caldevik.common.page.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class XDatabaseHelper extends OrmLiteSqliteOpenHelper {

  private final static String TAG = "XDatabaseHelper";

  /**
   * Supplies and resets the clear flag. It stays null until setConfigureManager is called, and
   * while it is null clearIfNeed only logs.
   */
  private ConfigureManager mConfigureManager;

  /**
   * Opens the fixed database file at the current schema version. The constants are static, so they
   * can be used inside the this(...) call.
   */
  public XDatabaseHelper(Context context) {
    this(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public XDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
      int databaseVersion) {
    super(context, databaseName, factory, databaseVersion);
  }

  /**
   * Runs the clear check at once, so all six tables may be emptied during this call.
   */
  public void setConfigureManager(ConfigureManager cfgMgr) {
    mConfigureManager = cfgMgr;
    clearIfNeed();
  }

  /**
   * If any clearTable call throws, the remaining tables are not cleared and the flag stays set, so
   * the next setConfigureManager call tries the whole clear again.
   */
  private void clearIfNeed() {
    if (mConfigureManager != null) {
      if (mConfigureManager.isClearFlag()) {
        try {
          TableUtils.clearTable(connectionSource, ArticleSummary.class);
          TableUtils.clearTable(connectionSource, ArticleStatus.class);
          TableUtils.clearTable(connectionSource, Articlex.class);
          TableUtils.clearTable(connectionSource, Commentx.class);
          TableUtils.clearTable(connectionSource, GreatComment.class);
          TableUtils.clearTable(connectionSource, TopTen.class);
          // Reset only after every table was cleared; without this, the data would be wiped again
          // each time a manager is set.
          mConfigureManager.setClearFlag(false);
        } catch (SQLException e) {
          Util.Log(TAG, "clear table exception " + e);
        }
        Util.Log(TAG, "clear table finished.");
      } else {
        Util.Log(TAG, "didn't need clear.");
      }
    } else {
      Util.Log(TAG, "mConfigureManager is null.");
    }
  }

  /**
   * Creates each missing table. A failure is rethrown unchecked, so opening the database fails
   * instead of going on with missing tables.
   */
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      TableUtils.createTableIfNotExists(connectionSource, ArticleSummary.class);
      TableUtils.createTableIfNotExists(connectionSource, ArticleStatus.class);
      TableUtils.createTableIfNotExists(connectionSource, Articlex.class);
      TableUtils.createTableIfNotExists(connectionSource, Commentx.class);
      TableUtils.createTableIfNotExists(connectionSource, GreatComment.class);
      TableUtils.createTableIfNotExists(connectionSource, TopTen.class);
    } catch (SQLException e) {
      Util.Log(TAG, "Can't create database : " + e);
      throw new RuntimeException(e);
    }
  }

  /**
   * With nothing here, raising DATABASE_VERSION keeps the existing tables unchanged, and new
   * entity fields get no columns.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
      int newVersion) {
    // do nothing now.
  }

  @Override
  public void close() {
    super.close();
  }

  private void dumpList(List<?> lst) {
  }

  /**
   * Save type codes for asyncSave and syncSave. Any other value makes both methods do nothing.
   * Only TYPE_GREATCOMMENT_LIST reads the ext argument, which it uses as the page number.
   */
  public static final int TYPE_SUMMARY_LIST = 1;
  public static final int TYPE_COMMENT_LIST = 2;
  public static final int TYPE_REALTIME_LIST = 3;
  public static final int TYPE_TOPTEN_LIST = 4;
  public static final int TYPE_GREATCOMMENT_LIST = 5;
  public static final int TYPE_ARTICLE = 6;

  /**
   * Inserts only summaries whose sid is not stored yet, so a stored row keeps its old contents. A
   * null or empty list does nothing. An exception stops the remaining inserts and is only logged.
   */
  private void saveRealtimeList(final ArrayList<ArticleSummary> list) {
    Util.Log(TAG, "saveRealtimeList() ...");
    if (null == list || list.size() == 0) {
      return;
    }

    // Used only for the elapsed-time log line.
    long now = System.currentTimeMillis();
    dumpList(list);

    try {
      final Dao<ArticleSummary, Long> dao = getDao(ArticleSummary.class);
      dao.callBatchTasks(new Callable<Void>() {

        @Override
        public Void call() throws SQLException {
          for (ArticleSummary a : list) {
            if (!dao.idExists(a.sid)) {
              dao.create(a);
            }
          }
          return null;
        }

      });
    } catch (Exception e) {
      Util.Log(TAG, "saveRealtimeList() exception : " + e);
    }

    Util.Log(TAG, "saveRealtimeList() time => " + (System.currentTimeMillis() - now));
  }

  /**
   * Each call starts its own Thread, and there is no ordering between calls, so two saves of the
   * same type can interleave. The cast happens inside run, so an obj of the wrong class throws
   * ClassCastException on the worker thread, not to the caller.
   */
  public void asyncSave(int type, final Object obj, final int ext) {
    if (null == obj) {
      return;
    }
    Runnable r = null;
    switch (type) {
      case TYPE_SUMMARY_LIST:
        r = new Runnable() {

          @SuppressWarnings("unchecked")
          @Override
          public void run() {
            saveArticleSummaryList((ArrayList<ArticleSummary>) obj);
          }
        };
        break;
      case TYPE_COMMENT_LIST:
        r = new Runnable() {

          @SuppressWarnings("unchecked")
          @Override
          public void run() {
            saveCommentList((ArrayList<Commentx>) obj);
          }
        };
        break;
      case TYPE_REALTIME_LIST:
        r = new Runnable() {

          @SuppressWarnings("unchecked")
          @Override
          public void run() {
            saveRealtimeList((ArrayList<ArticleSummary>) obj);
          }
        };
        break;
      case TYPE_TOPTEN_LIST:
        r = new Runnable() {

          @SuppressWarnings("unchecked")
          @Override
          public void run() {
            saveToptenList((ArrayList<TopTen>) obj);
          }
        };
        break;
      case TYPE_GREATCOMMENT_LIST:
        r = new Runnable() {

          @SuppressWarnings("unchecked")
          @Override
          public void run() {
            saveGreatCommentList(ext, (ArrayList<GreatComment>) obj);
          }
        };
        break;
      case TYPE_ARTICLE:
        r = new Runnable() {

          @Override
          public void run() {
            saveArticle((Articlex) obj);
          }
        };
        break;
    }
    // r is still null for an unknown type, so no thread is started.
    if (null != r) {
      new Thread(r).start();
    }
  }

  /**
   * Same dispatch as asyncSave, but on the caller's thread. An obj that is not an ArrayList for a
   * list type, or not an Articlex for TYPE_ARTICLE, throws ClassCastException here.
   */
  @SuppressWarnings("unchecked")
  public void syncSave(int type, Object obj, int ext) {
    if (null == obj) {
      return;
    }
    switch (type) {
      case TYPE_SUMMARY_LIST:
        saveArticleSummaryList((ArrayList<ArticleSummary>) obj);
        break;
      case TYPE_COMMENT_LIST:
        saveCommentList((ArrayList<Commentx>) obj);
        break;
      case TYPE_REALTIME_LIST:
        saveRealtimeList((ArrayList<ArticleSummary>) obj);
        break;
      case TYPE_TOPTEN_LIST:
        saveToptenList((ArrayList<TopTen>) obj);
        break;
      case TYPE_GREATCOMMENT_LIST:
        saveGreatCommentList(ext, (ArrayList<GreatComment>) obj);
        break;
      case TYPE_ARTICLE:
        saveArticle((Articlex) obj);
        break;
    }
  }

  /**
   * Sets each summary's status in place from its stored row. For a sid with no row, it creates a
   * default status and stores it, so after a successful batch every element has a non-null status.
   * Errors, including a null list, are only logged.
   */
  public void fillSummaryStatus(final ArrayList<ArticleSummary> list) {
    Util.Log(TAG, "fillSummaryStatus()... ");
    try {
      final Dao<ArticleStatus, Long> ds = getDao(ArticleStatus.class);
      ds.callBatchTasks(new Callable<Void>() {

        @Override
        public Void call() throws SQLException {
          for (ArticleSummary a : list) {
            a.status = ds.queryForId(a.sid);
            if (null == a.status) {
              a.status = new ArticleStatus();
              a.status.sid = a.sid;
              ds.create(a.status);
            }
          }
          return null;
        }
      });
    } catch (Exception e) {
      Util.Log(TAG, "fillSummaryStatus() exception " + e);
    }
  }

  /**
   * Inserts only summaries that are not stored yet, like saveRealtimeList. Status is not saved
   * here; status rows come from fillSummaryStatus or updateArticleStatus.
   */
  private void saveArticleSummaryList(final ArrayList<ArticleSummary> list) {
    Util.Log(TAG, "saveArticleSummaryList() ...");
    if (null == list || list.size() == 0) {
      return;
    }
    long now = System.currentTimeMillis();
    try {
      final Dao<ArticleSummary, Long> dao = getDao(ArticleSummary.class);
      dao.callBatchTasks(new Callable<Void>() {

        @Override
        public Void call() throws SQLException {
          for (ArticleSummary a : list) {
            if (!dao.idExists(a.sid)) {
              dao.create(a);
            }
          }
          return null;
        }

      });
    } catch (Exception e) {
      Util.Log(TAG, "save summary exception : " + e);
    }
    Util.Log(TAG, "saveArticleSummaryList() time => " + (System.currentTimeMillis() - now));
  }

  /**
   * Returns all rows with no ordering. Returns null on a SQL error. The cast assumes queryForAll
   * returns an ArrayList.
   */
  public ArrayList<TopTen> getToptenList() {
    Util.Log(TAG, "getToptenList()...");
    try {
      Dao<TopTen, Integer> dao = getDao(TopTen.class);
      List<TopTen> list = dao.queryForAll();
      dumpList(list);
      return (ArrayList<TopTen>) list;
    } catch (SQLException e) {
      Util.Log(TAG, "getToptenList() exception : " + e);
    }
    return null;
  }

  /**
   * Replaces the whole table: it deletes every row, then inserts the list. The delete runs before
   * and outside the batch, so if the inserts fail, the table can be left empty or only partly
   * filled. A null or empty list returns before the delete, so the old rows are kept.
   */
  private void saveToptenList(final ArrayList<TopTen> list) {
    Util.Log(TAG, "saveToptenList()...");

    if (null == list || list.size() == 0) {
      return;
    }
    long now = System.currentTimeMillis();
    try {
      final Dao<TopTen, Integer> dao = getDao(TopTen.class);
      dao.deleteBuilder().delete();
      dumpList(list);
      dao.callBatchTasks(new Callable<Void>() {

        @Override
        public Void call() throws SQLException {
          for (TopTen a : list) {
            dao.create(a);
          }
          return null;
        }

      });
    } catch (Exception e) {
      Util.Log(TAG, "saveToptenList() exception : " + e);
    }

    Util.Log(TAG, "saveToptenList() time => " + (System.currentTimeMillis() - now));
  }

  /**
   * Pages by offset and limit with no orderBy, so the order is whatever the table returns. For
   * example, offset 20 and count 10 gives the 21st to 30th rows. Returns null on error.
   */
  public ArrayList<GreatComment> getGreatCommentList(long offset, long count) {
    Util.Log(TAG, "getGreatCommentList() offset : " + offset + " count : " + count);
    List<GreatComment> result = null;
    try {
      Dao<GreatComment, Integer> dao = getDao(GreatComment.class);
      result = dao.queryBuilder().limit(count).offset(offset).query();
      dumpList(result);
    } catch (SQLException e) {
      Util.Log(TAG, "getGreatCommentList() exception : " + e);
    }
    return (ArrayList<GreatComment>) result;
  }

  /**
   * Page 1 clears the table first, so a fresh first page replaces the old list. Later pages are
   * appended with create. As in saveToptenList, the delete happens outside the batch.
   */
  private void saveGreatCommentList(final int page, final ArrayList<GreatComment> list) {
    Util.Log(TAG, "saveGreatCommentList() page : " + page);
    if (null == list || list.size() == 0) {
      return;
    }
    long now = System.currentTimeMillis();
    try {
      final Dao<GreatComment, Long> dao = getDao(GreatComment.class);
      if (page == 1) {
        dao.deleteBuilder().delete();
      }
      dumpList(list);
      dao.callBatchTasks(new Callable<Void>() {

        @Override
        public Void call() throws SQLException {
          for (GreatComment a : list) {
            dao.create(a);
          }
          return null;
        }

      });
    } catch (Exception e) {
      Util.Log(TAG, "saveGreatCommentList() exception " + e);
    }

    Util.Log(TAG, "saveGreatCommentList() time => " + (System.currentTimeMillis() - now));
  }

  /**
   * Returns one article's comments, newest first by descending tid, paged by offset and count. The
   * limit and offset are set on the same builder as the where clause, so prepare() includes them.
   * Returns null on error.
   */
  public ArrayList<Commentx> getCommentList(long sid, long offset, long count) {
    Util.Log(TAG, "getCommentList() sid : " + sid + " offset : " + offset + " count : " + count);
    ArrayList<Commentx> result = null;
    try {
      Dao<Commentx, String> dao = getDao(Commentx.class);
      Where<Commentx, String> where = dao.queryBuilder().orderBy("tid", false).limit(count)
          .offset(offset).where();
      where.eq("sid", sid);
      result = (ArrayList<Commentx>) dao.query(where.prepare());
      dumpList(result);

    } catch (SQLException e) {
      Util.Log(TAG, "getCommentList() excpetion : " + e);
    }

    return result;
  }

  /**
   * Uses createOrUpdate rather than the insert-if-absent step used for summaries, so a comment
   * fetched again overwrites the stored row with the same id.
   */
  private void saveCommentList(final ArrayList<Commentx> list) {
    Util.Log(TAG, "saveCommentList() ...");
    if (null == list || list.size() == 0) {
      return;
    }
    long now = System.currentTimeMillis();
    dumpList(list);

    try {
      final Dao<Commentx, String> dao = getDao(Commentx.class);
      dao.callBatchTasks(new Callable<Void>() {

        @Override
        public Void call() throws SQLException {
          for (Commentx a : list) {
            dao.createOrUpdate(a);
          }
          return null;
        }

      });
    } catch (Exception e) {
      Util.Log(TAG, "save comments exception : " + e);
    }
    Util.Log(TAG, "saveCommentList() time => " + (System.currentTimeMillis() - now));
  }

  /**
   * Pages over status rows, not summaries. Rows are sorted by sid descending, and the offset is
   * (page - 1) * count. For example, page 3 with count 20 skips 40 rows, so page must be at least
   * 1. Each true flag adds an equality test against 1, joined by AND. A false flag adds no filter;
   * it does not require 0. Summaries without a status row never appear.
   */
  public ArrayList<ArticleSummary> getArticleSummary(int page, long count, boolean read,
      boolean starred, boolean postcomment) {
    Util.Log(TAG, "getArticleSummary() count : " + count + " read : " + read + " starred : "
        + starred + " postcomment : " + postcomment);
    ArrayList<ArticleSummary> result = new ArrayList<ArticleSummary>();

    try {
      Dao<ArticleStatus, Long> dao = getDao(ArticleStatus.class);
      Where<ArticleStatus, Long> where = dao.queryBuilder().orderBy("sid", false).limit(count)
          .offset((page - 1) * count).where();
      // Tracks whether a condition was already added, so and() is only placed between two
      // conditions. When no flag is set, the query runs without a where clause.
      boolean f = false;

      if (read) {
        if (f)
          where.and();
        where.eq("read", 1);
        f = true;
      }

      if (postcomment) {
        if (f)
          where.and();
        where.eq("postcomment", 1);
        f = true;
      }

      if (starred) {
        if (f)
          where.and();
        where.eq("starred", 1);
        f = true;
      }

      ArrayList<ArticleStatus> statuses;
      if (f) {
        Util.Log(TAG, "getArticleSummary() query : " + where.getStatement());
        statuses = (ArrayList<ArticleStatus>) dao.query(where.prepare());
      } else {
        Util.Log(TAG, "getArticleSummary() query all.");
        statuses = (ArrayList<ArticleStatus>) dao.queryBuilder().limit(count).offset((page - 1) * count)
            .orderBy("sid", false).query();
      }

      Dao<ArticleSummary, Long> ds = getDao(ArticleSummary.class);
      // Expects every matched status to have a summary row with the same sid; the status is
      // attached to the loaded summary.
      for (ArticleStatus s : statuses) {
        ArticleSummary a = ds.queryForId(s.sid);
        a.status = s;
        result.add(a);
      }
      dumpList(result);

      return result;
    } catch (SQLException e) {
      Util.Log(TAG, "getArticleSummary() excpetion : " + e);
    }

    // On a SQL error, returns the summaries collected so far, so the result is never null.
    return result;
  }

  /**
   * Returns null both when the sid is not stored and on a SQL error.
   */
  public Articlex getArticle(long sid) {
    Util.Log(TAG, "getArticle() sid : " + sid);
    Articlex result = null;
    try {
      Dao<Articlex, Long> dao = getDao(Articlex.class);
      result = dao.queryForId(sid);
      if (null != result) {
        Util.Log(TAG, "getArticle() " + result);
      } else {
        Util.Log(TAG, "getArticle() null.");
      }
    } catch (SQLException e) {
      Util.Log(TAG, "getArticle() exception : " + e);
    }
    return result;
  }

  /**
   * createOrUpdate replaces any stored article with the same id. A null article is only logged.
   */
  private void saveArticle(Articlex a) {
    Util.Log(TAG, "saveArticle() " + a);
    if (null == a) {
      return;
    }
    long now = System.currentTimeMillis();
    try {
      final Dao<Articlex, Long> dao = getDao(Articlex.class);
      dao.createOrUpdate(a);
    } catch (SQLException e) {
      Util.Log(TAG, "saveArticle() exception : " + e);
    }
    Util.Log(TAG, "saveArticle() time => " + (System.currentTimeMillis() - now));
  }

  /**
   * type 0 sets read, 1 sets starred and 2 sets postcomment. For example, (42, 1, 1) marks sid 42
   * as starred. Any other type changes no field, but the row is still written, so a default row is
   * created if none existed.
   */
  public void updateArticleStatus(long sid, int type, int value) {
    Util.Log(TAG, "updateArticleStatus() sid : " + sid + " type : " + type + " value : " + value);
    try {
      Dao<ArticleStatus, Long> dao = getDao(ArticleStatus.class);
      ArticleStatus s = dao.queryForId(sid);
      if (null == s) {
        Util.Log(TAG, "updateArticleStatus() can't find " + sid);
        s = new ArticleStatus();
        s.sid = sid;
      }
      if (type == 0) {
        s.read = value;
      } else if (type == 1) {
        s.starred = value;
      } else if (type == 2) {
        s.postcomment = value;
      }
      dao.createOrUpdate(s);
    } catch (SQLException e) {
      Util.Log(TAG, "save summary exception : " + e);
    }
  }

  /**
   * Runs on a new thread, so the caller is not blocked. update only changes an existing row; a
   * comment not stored yet is not inserted, and a failure is only logged.
   */
  public void updateComment(final Commentx cm) {
    if (null != cm) {
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            final Dao<Commentx, Long> dao = getDao(Commentx.class);
            dao.update(cm);
          } catch (SQLException e) {
            Util.Log(TAG, "save comments exception : " + e);
          }
        }

      }).start();
    }
  }

  /**
   * Unlike the other methods, this lets SQLException reach the caller.
   */
  public Dao<Commentx, Long> getCommentDao() throws SQLException {
    return getDao(Commentx.class);
  }

  /**
   * Passed to the open helper; onCreate and onUpgrade are chosen against this value.
   */
  private final static int DATABASE_VERSION = 1;
  private final static String DATABASE_NAME = "xcnbeta.db";

}
