/*
 * Robolectric tests of how the app's readers and managers handle malformed answers, failed
 * requests, rows repeated across pages, cancelled downloads and an unreachable site. Each test
 * gets the app's XCnbetaManager through manager(). Tests that need a live server first start
 * CnBetaSite, or stop it to make requests fail. CnBetaSite keeps one server per JVM, so each test
 * sets the state it needs at its own start rather than relying on an earlier test. Asynchronous
 * results are caught in AtomicReference holders by callbacks or listeners and polled with
 * StartApp.waitFor, which also idles the main looper so that posted results get delivered.
 */
package com.caldevik.cnbetareader;

import static com.caldevik.cnbetareader.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.caldevik.cnbetareader.activity.MainActivity;
import com.caldevik.cnbetareader.activity.SummaryViewer;
import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.page.CommentPageData;
import com.caldevik.cnbetareader.page.ContentPageData;
import com.caldevik.cnbetareader.page.GreatCMPageData;
import com.caldevik.cnbetareader.page.SummaryPageData;
import com.caldevik.cnbetareader.page.ToptenPageData;
import com.caldevik.cnbetareader.parser.CnBetaParserV2;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;

import cnbetasite.CnBetaSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Casts the Robolectric application to MainApplication, so this throws ClassCastException if
	 * the test manifest names another application class.
	 */
	private static XCnbetaManager manager() {
		return ((MainApplication) RuntimeEnvironment.getApplication()).getCnbetaManager();
	}

	@Test
	public void pageReadersRefuseMalformedAnswers() {
		PageManager pm = manager().getPageManager();
		// The first answer is an HTML error page, not JSON at all. The second is JSON with a
		// success status whose one list item has a non-numeric sid and nothing else. Every reader
		// must answer both with PARSE_FAILED.
		String[] answers = { "<html>502 Bad Gateway</html>", "{\"status\":\"success\",\"result\":{\"list\":[{\"sid\":\"x\"}]}}" };
		for (String answer : answers) {
			// Each reader is built fresh and gets a default RequestParam and null as its last
			// argument, for both answers.
			assertEquals(IPageData.PARSE_FAILED, new SummaryPageData().parse(pm, answer, new SummaryPageData.RequestParam(), null));
			assertEquals(IPageData.PARSE_FAILED, new GreatCMPageData().parse(pm, answer, new GreatCMPageData.RequestParam(), null));
			assertEquals(IPageData.PARSE_FAILED, new CommentPageData().parse(pm, answer, new CommentPageData.RequestParam(), null));
			assertEquals(IPageData.PARSE_FAILED, new ToptenPageData().parse(pm, answer, new ToptenPageData.RequestParam(), null));
			ContentPageData.RequestParam r = new ContentPageData.RequestParam();
			assertEquals(IPageData.PARSE_FAILED, new ContentPageData().parse(pm, answer, r, null));
		}
		// an article page without its article part
		assertEquals(IPageData.PARSE_FAILED, new ContentPageData().parse(pm,
				"<html><body><div class=\"wrapper\"><div class=\"main_content\"><div class=\"main_content_left\"></div></div></div></body></html>",
				new ContentPageData.RequestParam(), null));
	}

	@Test
	public void siteParserRefusesMalformedAnswers() {
		CnBetaParserV2 parser = new CnBetaParserV2();
		// On an error status the article list must be empty rather than null. The comment list
		// below must instead be null on failure, so callers have to check each of them
		// differently.
		assertTrue(parser.parserJsonArticlesList("{\"status\":\"error\"}").isEmpty());
		assertTrue(parser.parserJsonGreatCommentsList("[]").isEmpty());
		assertNull(parser.parserJsonCommentsList("{\"status\":\"error\"}"));
		// A success status is not enough on its own: with this result string,
		// parserJsonCommentsList is still expected to give null.
		assertNull(parser.parserJsonCommentsList("{\"status\":\"success\",\"result\":\"ICAgICAgb29wcw==\"}"));
		// parserHtmlArticle must give null both for an empty page and for HTML that lacks the
		// wrapper and article markup.
		assertNull(parser.parserHtmlArticle(1, ""));
		assertNull(parser.parserHtmlArticle(1, "<html><body><p>moved</p></body></html>"));
		assertNull(parser.parserHtmlToptenPage(""));
		// an introduction of text alone is kept whole
		String page = "<html><body><div class=\"wrapper\"><div class=\"main_content\"><div class=\"main_content_left\"><div><div>"
				+ "<div class=\"header\"></div><div class=\"introduction\">只有文字</div></div></div></div></div></div></body></html>";
		// The introduction div holds bare text with no child elements, and the parser must return
		// that text unchanged. The two unnamed divs sit where CnBetaSite's pages put the article
		// and article_detail divs.
		assertEquals("只有文字", parser.parserHtmlArticle(1, page).introduction);
	}

	@Test
	public void failedRequestShowsTheRetryAndTheRetryLoads() throws Exception {
		// The server is stopped before MainActivity is built, so that its first list request
		// fails.
		CnBetaSite.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView empty = (TextView) main.findViewById(R.id.empty_view);
		// The empty view shows only once the failure is delivered, which happens while waitFor
		// idles the main looper.
		assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals("似乎没有内容，请点击此处重试。", empty.getText().toString());
		// The server has to be running again before the click, because the retry must now load a
		// full first page of PAGE_SIZE (60) rows.
		CnBetaSite.start();
		empty.performClick();
		assertTrue(waitFor(() -> MainScreenTest.rows(StartApp.newsList(main), ArticleSummary.class).size() == CnBetaSite.PAGE_SIZE));
	}

	@Test
	public void laterPagesDropWhatTheListShowsAlready() throws Exception {
		CnBetaSite.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitFor(() -> MainScreenTest.rows(StartApp.newsList(main), ArticleSummary.class).size() == CnBetaSite.PAGE_SIZE));
		// Finds the pager's first fragment by the tag format FragmentPagerAdapter uses:
		// "android:switcher:" + pager id + ":" + position.
		SummaryViewer viewer = (SummaryViewer) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// The wait above guarantees exactly 60 summary rows, so index 59 is the last row on page
		// 1.
		ArticleSummary shown = MainScreenTest.rows(StartApp.newsList(main), ArticleSummary.class).get(59);
		SummaryPageData page2 = new SummaryPageData();
		ArticleSummary fresh = new ArticleSummary();
		// fresh gets a sid one below the shown row, so it is a different article. Page 2 therefore
		// holds one repeat of a shown row and one new row.
		fresh.sid = shown.sid - 1;
		page2.summarys.add(shown);
		page2.summarys.add(fresh);
		SummaryPageData.RequestParam r = new SummaryPageData.RequestParam();
		// Page 2 marks this as a later page, so getData is expected to drop whatever the list
		// already shows.
		r.page = 2;
		ArrayList data = viewer.getData(r, page2);
		// Two summaries go in and one is a repeat, so 2 - 1 = 1 item must remain, and it must be
		// fresh itself.
		assertEquals(1, data.size());
		assertEquals(fresh, data.get(0));
	}

	@Test
	public void downloadCanBeCancelled() throws Exception {
		CnBetaSite.start();
		DownloadManager dm = manager().getDownloadManager();
		AtomicReference<String> end = new AtomicReference<String>();
		// The listener cancels on its first progress report, so the run must end through onCancel.
		// end holds whichever of onFinished or onCancel reported last.
		DownloadManager.IDownloadListener listener = new DownloadManager.IDownloadListener() {
			public void onFinished(int result, int message) {
				end.set("finished " + result);
			}

			public void onProgress(String progress, int percent) {
				dm.cancel();
			}

			public void onStart() {
			}

			public void onCancel() {
				end.set("cancelled");
			}
		};
		// start runs on its own thread so that the test thread stays free to poll with waitFor.
		new Thread(() -> dm.start(listener)).start();
		assertTrue(waitFor(() -> end.get() != null));
		assertEquals("cancelled", end.get());
		assertTrue(!dm.isDownloading());

		// a run that ends by itself is no longer downloading
		manager().getConfigureManager().setStringSetting("download_news", "0");
		// With download_news at "0", getDownloadNewsCount gives 10 (checked in SettingsTest). This
		// keeps the second run short enough to finish by itself.
		AtomicReference<Integer> finished = new AtomicReference<Integer>();
		new Thread(() -> dm.start(new DownloadManager.IDownloadListener() {
			public void onFinished(int result, int message) {
				finished.set(result);
			}

			public void onProgress(String progress, int percent) {
			}

			public void onStart() {
			}

			public void onCancel() {
			}
		})).start();
		assertTrue(waitFor(() -> finished.get() != null));
		// The cast unboxes the Integer, so the primitive overload of assertEquals is chosen.
		assertEquals(DownloadManager.IDownloadListener.SUCCESS, (int) finished.get());
		assertTrue(!dm.isDownloading());
	}

	@Test
	public void commentCountAndStoredListWithoutTheSite() throws Exception {
		CnBetaSite site = CnBetaSite.start();
		// newestFirst sorts by descending sid, so index 2 is the third newest. CnBetaSite builds
		// 64 articles, i = 0 to 63, which makes that article i = 61.
		CnBetaSite.Article a = site.newestFirst().get(2);
		AtomicReference<Object> got = new AtomicReference<Object>();
		// The callback's second argument carries the parsed CommentResult; got stays null until it
		// arrives.
		manager().getCommentList(1, a.sid, a.sn, (result, extend) -> got.set(extend));
		assertTrue(waitFor(() -> got.get() != null));
		// comment_num must equal the site's current count for that sid. The site starts article i
		// with 1 + i % 3 comments, so for i = 61 that is 1 + 1 = 2.
		assertEquals(site.comments(a.sid).size(), ((CnBetaParserV2.CommentResult) got.get()).comment_num);

		// the first page falls back on the stored list when the site can't be reached
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitFor(() -> MainScreenTest.rows(StartApp.newsList(main), ArticleSummary.class).size() == CnBetaSite.PAGE_SIZE));
		// The first page must have fully loaded before the stop, so that the app has stored rows
		// to fall back on.
		CnBetaSite.stop();
		AtomicReference<XCnbetaManager.SummaryListRet> stored = new AtomicReference<XCnbetaManager.SummaryListRet>();
		manager().getArticleSummaryList(1, 0L, 0L, 0L, (result, extend) -> stored.set((XCnbetaManager.SummaryListRet) extend));
		assertTrue(waitFor(() -> stored.get() != null));
		// All 60 stored rows must come back, not a partial list.
		assertEquals(CnBetaSite.PAGE_SIZE, stored.get().content.size());
	}
}
