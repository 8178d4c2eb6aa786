/*
 * Drives the article reader under Robolectric against the CnBetaSite stub that setUp starts before
 * each test. open builds a ContentActivity from an intent of article ids, viewer finds the
 * fragment for a pager page, and shown reads the HTML last handed to that page's WebView. Each
 * test acts on the screen, then polls with waitFor until the page, the database or the site's own
 * counters show the result.
 */
package com.caldevik.cnbetareader;

import static com.caldevik.cnbetareader.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.caldevik.cnbetareader.activity.ContentActivity;
import com.caldevik.cnbetareader.activity.ContentViewer;
import com.caldevik.cnbetareader.activity.ImageViewerActivity;
import com.caldevik.cnbetareader.activity.MainActivity;

import cnbetasite.CnBetaSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	private CnBetaSite site;

	@Before
	public void setUp() throws Exception {
		site = CnBetaSite.start();
	}

	/** The first sentence of the article's text, as the WebView is given it. */
	static String text(CnBetaSite.Article a) {
		// Drops the first three characters and stops before the first </p>, so
		// "<p>One.</p><p>Two.</p>" gives "One.".
		return a.text.substring(3, a.text.indexOf("</p>"));
	}

	/**
	 * Each sid becomes one pager page, and current_id 0 starts on the first. The starred and read
	 * flags are all-false arrays of the same length. setup() takes the activity through create,
	 * start and resume before it is returned.
	 */
	static ContentActivity open(long... sids) {
		Intent intent = new Intent().putExtra("article_ids", sids).putExtra("current_id", 0)
				.putExtra("article_starreds", new boolean[sids.length]).putExtra("article_reads", new boolean[sids.length]);
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	static ContentViewer viewer(ContentActivity content, int index) {
		// This is the tag FragmentPagerAdapter gives page fragments, built from the pager id and
		// the page index. It is null until that page has been created.
		return (ContentViewer) content.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	static String shown(ContentViewer viewer) {
		WebView web = (WebView) viewer.getView().findViewById(R.id.web_view);
		// Gives an empty string until the WebView has had data loaded, so waitFor predicates can
		// call contains without a null check.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Opens the option popup through its button, then calls the popup's click listener directly
	 * with the item found by id.
	 */
	private void menu(ContentActivity content, int item) {
		content.findViewById(R.id.comment_viewer_option).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/**
	 * Opens the second newest article, then opens it again to check that it is still shown after
	 * one more not-modified reply. Last, it swipes a two-page pager to the next article.
	 */
	@Test
	public void readAnArticleThenItsStoredCopyOn304AndSwipe() throws Exception {
		CnBetaSite.Article a = site.newestFirst().get(1), next = site.newestFirst().get(2);
		ContentActivity first = open(a.sid);
		assertTrue(waitFor(() -> shown(viewer(first, 0)).contains(text(a))));
		String page = shown(viewer(first, 0));
		assertTrue(page.contains("<h1>" + a.title + "</h1>"));
		assertTrue(page.contains("font-size:  18px"));
		assertEquals(a.sn, viewer(first, 0).getSN());
		XDatabaseHelper db = ((MainApplication) first.getApplication()).getCnbetaManager().getDatabaseHelper();
		// Waiting for the stored copy first means it is in the database before the second open,
		// which is where the not-modified count is expected to rise.
		assertTrue(waitFor(() -> db.getArticle(a.sid) != null));

		// Reading the counter before the second open lets the wait below require exactly one more
		// not-modified reply.
		int before = site.notModified.get();
		ContentActivity again = open(a.sid);
		assertTrue(waitFor(() -> site.notModified.get() == before + 1));
		assertTrue(waitFor(() -> shown(viewer(again, 0)).contains(text(a))));

		ContentActivity content = open(a.sid, next.sid);
		((ViewPager) content.findViewById(R.id.pager)).setCurrentItem(1);
		assertTrue(waitFor(() -> shown(viewer(content, 1)).contains(text(next))));
		assertEquals(next.title, content.getArticleTitle());
	}

	@Test
	public void unknownArticleShowsTheFailure() throws Exception {
		// Loading this sid is expected to fail, so the viewer's failure string shows in place of
		// the page.
		ContentActivity content = open(99);
		View empty = content.findViewById(R.id.content_viewer_text_view);
		assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals(content.getString(R.string.content_viewer_get_content_failed),
				((android.widget.TextView) empty).getText().toString());
	}

	@Test
	public void offlineModeReadsTheStoredCopy() throws Exception {
		CnBetaSite.Article a = site.newestFirst().get(3);
		ContentActivity online = open(a.sid);
		assertTrue(waitFor(() -> shown(viewer(online, 0)).contains(text(a))));
		XCnbetaManager manager = ((MainApplication) online.getApplication()).getCnbetaManager();
		assertTrue(waitFor(() -> manager.getDatabaseHelper().getArticle(a.sid) != null));
		// The offline view type together with a stopped site leaves the stored copy as the source
		// for the second open.
		manager.getConfigureManager().setViewType(ConfigureManager.VIEW_TYPE_OFFLINE);
		CnBetaSite.stop();
		ContentActivity offline = open(a.sid);
		assertTrue(waitFor(() -> shown(viewer(offline, 0)).contains(text(a))));
	}

	@Test
	public void starShareAndTheOptionMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = StartApp.newsList(main);
		// Waits until the adapter holds more than PAGE_SIZE rows. Item position 1 then opens the
		// newest article, as the check against newestFirst().get(0) shows.
		assertTrue(waitFor(() -> list.getAdapter().getCount() > CnBetaSite.PAGE_SIZE));
		list.performItemClick(null, 1, 0);
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		CnBetaSite.Article a = site.newestFirst().get(0);
		assertTrue(waitFor(() -> shown(viewer(content, 0)).contains(text(a))));

		content.findViewById(R.id.comment_viewer_starred).performClick();
		XDatabaseHelper db = ((MainApplication) content.getApplication()).getCnbetaManager().getDatabaseHelper();
		assertTrue(waitFor(() -> db.getArticleSummary(1, 60, false, true, false).stream().anyMatch(s -> s.sid == a.sid)));

		content.findViewById(R.id.comment_viewer_shared).performClick();
		// Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, which carries
		// the title and the article address.
		Intent share = shadowOf(content).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.title));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("cnbeta.com/articles/" + a.sid + ".htm"));

		int rated = a.rateCount;
		menu(content, R.id.action_rate);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		RatingBar stars = (RatingBar) rate.findViewById(R.id.dialog_view_content_ratingBar);
		stars.setRating(4);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A rating of 4 on the first bar must raise the site's rate count by exactly one.
		assertTrue(waitFor(() -> a.rateCount == rated + 1));
		// the second bar is the minus one: its 2 is -2 分
		int sum = a.rateSum;
		menu(content, R.id.action_rate);
		rate = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) rate.findViewById(R.id.dialog_view_content_ratingBar2)).setRating(2);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> a.rateCount == rated + 2));
		assertEquals(sum - 2, a.rateSum);

		menu(content, R.id.action_change_theme);
		assertTrue(waitFor(() -> shown(viewer(content, 0)).contains("background-color: #3c3838")));

		menu(content, R.id.action_font_size);
		ListView sizes = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view_site);
		// Choosing entry 0 stores font size 0, and the reloaded page then uses 26px.
		sizes.performItemClick(null, 0, 0);
		assertEquals(0, ((MainApplication) content.getApplication()).getCnbetaManager().getConfigureManager().getFontSize());
		assertTrue(waitFor(() -> shown(viewer(content, 0)).contains("font-size: 26px")));

		menu(content, R.id.action_full_screen);
		assertTrue(((MainApplication) content.getApplication()).getCnbetaManager().getConfigureManager()
				.getBooleanSetting("full_screen", false));

		menu(content, R.id.action_load_src);
		Intent src = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, src.getAction());
		assertEquals("http://www.cnbeta.com/articles/" + a.sid + ".htm", src.getDataString());

		menu(content, R.id.action_reload);
		assertTrue(waitFor(() -> shown(viewer(content, 0)).contains(text(a))));
	}

	/**
	 * Builds a two-finger spread centred at x 400, y 200. Each finger is d pixels from the centre,
	 * and d moves from the from value to the to value over eleven steps, 20 ms apart. For 100 and
	 * 300, step 5 gives d 200, so the fingers are at x 200 and x 600.
	 */
	private static void pinch(View view, float from, float to) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		long t = SystemClock.uptimeMillis();
		for (int step = 0; step <= 10; step++) {
			float d = from + (to - from) * step / 10;
			at[0].x = 400 - d;
			at[1].x = 400 + d;
			at[0].y = at[1].y = 200;
			// The first step adds the second pointer, with pointer index 1 packed into the
			// action's index bits. Later steps move both pointers.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			if (step == 0)
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void tappedImageOpensTheViewer() throws Exception {
		CnBetaSite.Article a = site.newestFirst().get(4);
		ContentActivity content = open(a.sid);
		assertTrue(waitFor(() -> shown(viewer(content, 0)).contains(text(a))));
		String url = CnBetaSite.IMAGE_BASE + a.sid + ".png";
		// Deleting any stored copy makes the viewer download the image, so the isURLImageExist
		// check below shows that the download was saved.
		new File(XRequestManager.IMAGE_FOLDER + XRequestManager.getLocalName(url)).delete();
		WebView web = (WebView) viewer(content, 0).getView().findViewById(R.id.web_view);
		// The page's JavaScript bridge is reached only by its registered name, so openImage is
		// invoked through reflection, as a tap inside the page would.
		Object images = shadowOf(web).getJavascriptInterface("imagelistner");
		images.getClass().getMethod("openImage", String.class).invoke(images, url);
		Intent intent = shadowOf(content).getNextStartedActivity();
		assertEquals(url, intent.getStringExtra("image"));

		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		ImageView image = (ImageView) viewer.findViewById(R.id.show_webimage_imageview);
		assertTrue(waitFor(() -> image.getVisibility() == View.VISIBLE));
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(XRequestManager.isURLImageExist(url));
		pinch(image, 100, 300);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		// The fingers spread from 200 to 600 pixels apart, a threefold spread. The test asks only
		// for a horizontal scale above 1.5.
		assertTrue(m[android.graphics.Matrix.MSCALE_X] > 1.5f);

		// without a network the stored copy still shows
		ConnectivityManager network = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		ImageViewerActivity stored = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		ImageView again = (ImageView) stored.findViewById(R.id.show_webimage_imageview);
		assertTrue(waitFor(() -> again.getVisibility() == View.VISIBLE));
		assertEquals(160, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));

		// For an address tied to no article here, the viewer still becomes visible, but with a
		// 16-pixel-wide bitmap and not the first viewer's drawable.
		ImageViewerActivity missing = Robolectric.buildActivity(ImageViewerActivity.class,
				new Intent().putExtra("image", CnBetaSite.IMAGE_BASE + "1.png")).setup().get();
		ImageView blank = (ImageView) missing.findViewById(R.id.show_webimage_imageview);
		assertTrue(waitFor(() -> blank.getVisibility() == View.VISIBLE));
		assertEquals(16, ((BitmapDrawable) blank.getDrawable()).getBitmap().getWidth());
		assertFalse(blank.getDrawable() == image.getDrawable());
	}
}
