/*
 * Tests the main screen against the CnBetaSite stub: its three pager pages and the drop-down of
 * view types and actions. It covers paging and refreshing the news list, read and starred marks,
 * select-to-read mode, downloading for offline reading, the hot comments and top ten pages, and
 * the first-start tip. setUp keeps the ActivityController so one test can recreate the activity.
 * The helpers read list rows by type and drive the drop-down and the pull-to-refresh listener.
 */
package com.caldevik.cnbetareader;

import static com.caldevik.cnbetareader.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevik.cnbetareader.activity.ContentActivity;
import com.caldevik.cnbetareader.activity.MainActivity;
import com.caldevik.cnbetareader.activity.PostCommentView;
import com.caldevik.cnbetareader.activity.SummaryViewer;
import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.data.GreatComment;
import com.caldevik.cnbetareader.data.TopTen;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cnbetasite.CnBetaSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private CnBetaSite site;
	private MainActivity main;

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		site = CnBetaSite.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Keeps only adapter items of the given type, in order, so any rows of other types are
	 * skipped. A missing adapter gives an empty list.
	 */
	static <T> List<T> rows(ListView list, Class<T> type) {
		List<T> items = new ArrayList<T>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (type.isInstance(adapter.getItem(i)))
				items.add(type.cast(adapter.getItem(i)));
		return items;
	}

	private List<ArticleSummary> news() {
		return rows(StartApp.newsList(main), ArticleSummary.class);
	}

	private TextView title() {
		return (TextView) main.getActionBar().getCustomView().findViewById(R.id.ab_title);
	}

	private void chooseDropDown(int position) throws Exception {
		title().performClick();
		ListView entries = StartApp.dropDown(main).getListView();
		entries.performItemClick(null, position, 0);
	}

	/**
	 * Reads the private refresh listener through reflection and calls it directly, with no touch
	 * gesture. Up loads the next page, as the wait for every site article shows. Down refreshes
	 * back to one page.
	 */
	private void pull(boolean up) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.gr_list_view);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
		if (up)
			l.onPullUpToRefresh(ptr);
		else
			l.onPullDownToRefresh(ptr);
	}

	/**
	 * Returns null when the click started no activity. Select mode relies on this.
	 */
	private Intent tap(ListView list, int position) {
		list.performItemClick(null, position, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void startShowsThePagesAndTheDropDown() throws Exception {
		assertEquals("业界资讯", title().getText().toString());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals("排行榜", title().getText().toString());
		pager.setCurrentItem(0);
		title().performClick();
		ListView list = StartApp.dropDown(main).getListView();
		ListAdapter entries = list.getAdapter();
		// The drop-down has eight entries, and the last one toggles the stored list_full_screen
		// setting.
		assertEquals(8, entries.getCount());
		assertEquals("离线阅读", entries.getItem(3));
		assertEquals("阅读设置", entries.getItem(6));
		TextView row = (TextView) entries.getView(1, null, list).findViewById(R.id.text_view_text);
		assertEquals(main.getResources().getColor(R.color.system_menu_text_color), row.getCurrentTextColor());
		assertEquals("全屏模式", entries.getItem(7));
		list.performItemClick(null, 7, 0);
		ConfigureManager cm = ((MainApplication) main.getApplication()).getCnbetaManager().getConfigureManager();
		assertTrue(cm.getBooleanSetting("list_full_screen", false));
	}

	@Test
	public void newsListPagesRefreshesAndMarksRead() throws Exception {
		// The first page holds exactly PAGE_SIZE summaries, and the newest comes first with its
		// title, summary, time and comment count.
		assertTrue(waitFor(() -> news().size() == CnBetaSite.PAGE_SIZE));
		CnBetaSite.Article newest = site.newestFirst().get(0);
		ArticleSummary first = news().get(0);
		assertEquals(newest.title, first.title);
		assertEquals(newest.summary, first.summary);
		assertEquals(newest.time, first.date);
		assertEquals(site.comments(newest.sid).size(), first.comments);
		pull(true);
		assertTrue(waitFor(() -> news().size() == site.newestFirst().size()));
		pull(false);
		assertTrue(waitFor(() -> news().size() == CnBetaSite.PAGE_SIZE));

		Intent open = tap(StartApp.newsList(main), 3);
		assertEquals(ContentActivity.class.getName(), open.getComponent().getClassName());
		// List position 3 becomes current_id 2, because positions count one row ahead of the
		// summaries.
		assertEquals(2, open.getIntExtra("current_id", -1));
		Robolectric.buildActivity(ContentActivity.class, open).setup();
		XDatabaseHelper db = ((MainApplication) main.getApplication()).getCnbetaManager().getDatabaseHelper();
		long sid = news().get(2).sid;
		// Opening the article marks news index 2 as read, shown by the summary query with these
		// flags.
		assertTrue(waitFor(() -> db.getArticleSummary(1, 60, true, false, false).stream().anyMatch(a -> a.sid == sid)));
	}

	@Test
	public void viewTypesListWhatTheDatabaseHolds() throws Exception {
		assertTrue(waitFor(() -> news().size() == CnBetaSite.PAGE_SIZE));
		long starred = news().get(5).sid;
		XDatabaseHelper db = ((MainApplication) main.getApplication()).getCnbetaManager().getDatabaseHelper();
		// Sets the status of news index 5 with these arguments. The list of the second drop-down
		// entry then shows that sid alone.
		db.updateArticleStatus(starred, 1, 1);
		long commented = news().get(7).sid;
		// Position 8 opens news index 7, the article that this test comments on.
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, tap(StartApp.newsList(main), 8)).setup().get();
		assertTrue(waitFor(() -> ((TextView) content.findViewById(R.id.comment_viewer_textview)).getText().toString()
				.equals(site.comments(commented).size() + " 条评论")));
		content.findViewById(R.id.layout_post).performClick();
		Intent intent = shadowOf(content).getNextStartedActivity();
		String token = intent.getStringExtra("token");
		PostCommentView post = Robolectric.buildActivity(PostCommentView.class, intent).setup().get();
		assertTrue(waitFor(() -> site.captchaCode(token) != null));
		((TextView) post.findViewById(R.id.edit_view_post_comment_comment)).setText("沙发");
		((TextView) post.findViewById(R.id.edit_view_post_comment_safe_code)).setText(site.captchaCode(token));
		post.onPostComment(null);
		assertTrue(waitFor(() -> post.isFinishing()));
		// Hands the post's result back to the content activity, as the framework would when
		// PostCommentView finishes.
		shadowOf(content).receiveResult(intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		// an article opened from 精彩评论 has no stored summary, so a post there marks nothing
		Intent hot = new Intent().putExtra("article_ids", new long[] { site.newestFirst().get(CnBetaSite.PAGE_SIZE).sid })
				.putExtra("article_starreds", new boolean[0]);
		Robolectric.buildActivity(ContentActivity.class, hot).setup().get().getCommentViewer().onActivityResult(0, Activity.RESULT_OK, null);

		chooseDropDown(1);
		assertEquals("我的收藏", title().getText().toString());
		// Each view type lists from the database: the second entry shows the one starred sid, the
		// third the one commented sid, and the fourth the PAGE_SIZE stored summaries.
		assertTrue(waitFor(() -> news().size() == 1 && news().get(0).sid == starred));
		chooseDropDown(2);
		assertEquals("我的评论", title().getText().toString());
		assertTrue(waitFor(() -> news().size() == 1 && news().get(0).sid == commented));
		chooseDropDown(3);
		assertEquals("离线阅读", title().getText().toString());
		assertTrue(waitFor(() -> news().size() == CnBetaSite.PAGE_SIZE));
	}

	@Test
	public void selectToReadOpensTheTickedArticles() throws Exception {
		// after a restart (a rotation) the pages on screen are the ones the fragment manager restored
		main = controller.recreate().get();
		assertTrue(waitFor(() -> news().size() == CnBetaSite.PAGE_SIZE));
		ListView list = StartApp.newsList(main);
		// Entry 4 enters select mode. Taps there tick rows and start no activity, so they return
		// null.
		chooseDropDown(4);
		TextView read = (TextView) main.findViewById(R.id.action_text_view);
		assertEquals("阅读 (0)", read.getText().toString());
		assertNull(tap(list, 2));
		assertNull(tap(list, 5));
		assertEquals("阅读 (2)", read.getText().toString());
		SummaryViewer viewer = (SummaryViewer) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		viewer.invertChecked();
		tap(list, 1);
		// With 60 rows, two ticked rows inverted become 58 ticked, and the tap on row 1 unticks
		// one, leaving 57.
		assertEquals("阅读 (57)", read.getText().toString());
		viewer.clearChecked();
		tap(list, 2);
		tap(list, 5);
		assertEquals("阅读 (2)", read.getText().toString());
		// The read button opens the ticked sids in list order. Positions 2 and 5 map to news
		// indices 1 and 4, and the ticks are cleared.
		read.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		long[] sids = open.getLongArrayExtra("article_ids");
		assertEquals(2, sids.length);
		assertEquals(news().get(1).sid, sids[0]);
		assertEquals(news().get(4).sid, sids[1]);
		assertFalse(news().get(1).isChecked);

		main.onActionStart();
		tap(list, 1);
		// Back leaves select mode and clears its ticks, so the next tap opens an article again.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(news().get(0).isChecked);
		assertNotNull(tap(list, 1));
	}

	@Test
	public void downloadNewsStoresTheNewestForOfflineReading() throws Exception {
		ConfigureManager cm = ((MainApplication) main.getApplication()).getCnbetaManager().getConfigureManager();
		// With this download setting, ten articles are stored, which the checks on newest indices
		// 9 and 10 confirm.
		cm.setStringSetting("download_news", "0");
		chooseDropDown(5);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到您当前并未连接WIFI，确定要下载?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the confirmed download show its progress dialog before it
		// is read.
		ShadowLooper.idleMainLooper();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waitFor(() -> !progress.isShowing()));
		assertEquals(100, progress.getProgress());

		XDatabaseHelper db = ((MainApplication) main.getApplication()).getCnbetaManager().getDatabaseHelper();
		List<CnBetaSite.Article> newest = site.newestFirst();
		assertTrue(waitFor(() -> db.getArticle(newest.get(9).sid) != null));
		// The newest article's body carries the site's number for it, which equals the list size.
		assertTrue(db.getArticle(newest.get(0).sid).content.contains("这是第" + (newest.size()) + "条新闻的正文"));
		assertNull(db.getArticle(newest.get(10).sid));

		CnBetaSite.stop();
		chooseDropDown(3);
		assertTrue(waitFor(() -> news().size() == CnBetaSite.PAGE_SIZE));
		// Position 6 opens pager page 5. With the site stopped, it must show the stored copy of
		// newest index 5.
		Intent open = tap(StartApp.newsList(main), 6);
		ContentActivity offline = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
		assertTrue(waitFor(() -> ArticleTest.shown(ArticleTest.viewer(offline, 5)).contains(ArticleTest.text(newest.get(5)))));
	}

	@Test
	public void hotCommentsOpenTheirArticle() throws Exception {
		// The hot comments list is in the second pager page.
		ListView list = (ListView) ((ViewPager) main.findViewById(R.id.pager)).getChildAt(1)
				.findViewById(R.id.gr_list_view).findViewById(android.R.id.list);
		assertTrue(waitFor(() -> rows(list, GreatComment.class).size() == CnBetaSite.HOT_PAGE_SIZE));
		GreatComment top = rows(list, GreatComment.class).get(0);
		CnBetaSite.Comment best = site.comments(top.sid).stream().filter(c -> c.tid == top.tid).findFirst().get();
		assertEquals(best.text, top.comment);
		assertEquals(site.article(top.sid).title, top.title_show);
		Intent open = tap(list, 1);
		// The tapped comment's sid must be the article at current_id in the ids sent.
		assertEquals(top.sid, open.getLongArrayExtra("article_ids")[open.getIntExtra("current_id", -1)]);
	}

	@Test
	public void topTenShowsThreeGroupsUnderHeaders() throws Exception {
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.list_view);
		// Thirty rows form three groups of ten under headers: row 0 is number 1 of the first type,
		// row 19 is number 10, and row 29 has the last type.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30));
		TopTen first = (TopTen) list.getAdapter().getItem(0);
		assertEquals(1, first.number);
		assertEquals(TopTen.TYPE_RENQI, first.type);
		assertEquals(TopTen.TYPE_TUIJIAN, ((TopTen) list.getAdapter().getItem(29)).type);
		assertEquals(10, ((TopTen) list.getAdapter().getItem(19)).number);
		// Position 12 of the wrapped list matches adapter item 12, with no leading row.
		list.getWrappedList().performItemClick(null, 12, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(((TopTen) list.getAdapter().getItem(12)).sid,
				open.getLongArrayExtra("article_ids")[open.getIntExtra("current_id", -1)]);
	}

	@Test
	public void firstStartTipOnceAndBackAsksAgain() throws Exception {
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tip.isShowing());
		assertEquals("一点都不温馨的提示", shadowOf(tip).getTitle().toString());
		// After the shadow's record is cleared, a second MainActivity shows no tip, so it appears
		// only on the first start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A single back press only shows the toast, and the activity keeps running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出Pure cnBeta", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
