/*
 * Robolectric tests of the settings screen: each change made through a preference is read back
 * through ConfigureManager, or through the dialog, clipboard or activity it drives. setUp starts
 * the site and launches MainActivity, then opens settings through onActionSettings. It builds
 * SettingsActivity from the intent MainActivity started and takes the PreferenceFragment at
 * android.R.id.content. click simulates a tap on a preference and touch sends raw touch events to
 * the decor view. Dialogs are inspected through ShadowAlertDialog, started activities through
 * getNextStartedActivity, and background work is awaited with StartApp.waitFor.
 */
package com.caldevik.cnbetareader;

import static com.caldevik.cnbetareader.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.caldevik.cnbetareader.activity.LoginActivity;
import com.caldevik.cnbetareader.activity.MainActivity;
import com.caldevik.cnbetareader.activity.SettingsActivity;

import cnbetasite.CnBetaSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity main;
	private SettingsActivity settings;
	private PreferenceFragment fragment;
	private ConfigureManager cm;

	@Before
	public void setUp() throws Exception {
		CnBetaSite.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onActionSettings(null);
		// getNextStartedActivity returns the intent MainActivity passed to startActivity, so
		// SettingsActivity is built from that same intent.
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The cast throws if the fragment at android.R.id.content is not a PreferenceFragment.
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		cm = ((MainApplication) settings.getApplication()).getCnbetaManager().getConfigureManager();
	}

	private void click(String key) {
		// Calls the tree-click hook directly, the way a PreferenceScreen reports a tapped row, so
		// no list layout is needed.
		fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
	}

	private void touch(int action, float x) {
		// Down time and event time are both now, y is fixed at 200 and meta state at 0, so only
		// the action and x vary between calls.
		long t = SystemClock.uptimeMillis();
		settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200, 0));
	}

	@Test
	public void preferencesAreReadBackWhereTheAppUsesThem() throws Exception {
		ListPreference font = (ListPreference) fragment.findPreference("font_size");
		// The summary shows the entry for the current value, and it must follow the value after
		// setValue below.
		assertEquals("正常", font.getSummary().toString());
		// setValue writes to the preference's shared preferences store, and ConfigureManager is
		// expected to read that store at once: "0" must give font size 0 and the summary for that
		// entry.
		font.setValue("0");
		assertEquals(0, cm.getFontSize());
		assertEquals("很大", font.getSummary().toString());
		((ListPreference) fragment.findPreference("down_image")).setValue("2");
		assertEquals(2, cm.getDownloadImageType());
		((ListPreference) fragment.findPreference("download_news")).setValue("3");
		// The stored value is an index, not a count: "3" must read back as 60 articles.
		assertEquals(60, cm.getDownloadNewsCount());
		((CheckBoxPreference) fragment.findPreference("full_screen")).setChecked(true);
		assertTrue(cm.getBooleanSetting(ConfigureManager.FULL_SCREEN_MODE, false));
		((CheckBoxPreference) fragment.findPreference("article_icon")).setChecked(true);
		assertTrue(cm.getArticleIconEnable());
		// comment_icon is checked here without ever having been set, so it must default to on.
		assertTrue(((CheckBoxPreference) fragment.findPreference("comment_icon")).isChecked());
		((CheckBoxPreference) fragment.findPreference("comment_icon")).setChecked(false);
		assertFalse(cm.getCommentIconEnable());

		((ListPreference) fragment.findPreference("setting_font_color")).setValue("1");
		((ListPreference) fragment.findPreference("setting_color")).setValue("2");
		// Changing the theme colour must finish SettingsActivity. Index "2" maps to ThemeX3, as
		// the table in the last test shows.
		assertTrue(settings.isFinishing());
		assertEquals(R.style.ThemeX3, cm.getTheme());
		// Given this result (request code 1, canceled, no data), MainActivity is expected to
		// finish and start a new MainActivity.
		main.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commonStatementsAddViewAndDelete() throws Exception {
		((EditTextPreference) fragment.findPreference("add_st")).setText("沙发");
		((EditTextPreference) fragment.findPreference("add_st")).setText("楼上说得对");
		// Each setText on add_st appends a statement rather than replacing the last, so two calls
		// give two entries in order.
		assertEquals(2, cm.getCommonStatements().length);
		assertEquals("沙发", ((ListPreference) fragment.findPreference("view_st")).getEntries()[0].toString());
		((ListPreference) fragment.findPreference("delete_st")).setValue("0");
		assertEquals("楼上说得对", cm.getCommonStatements()[0]);
		assertEquals(1, ((ListPreference) fragment.findPreference("delete_st")).getEntries().length);
	}

	@Test
	public void clearDataAsksThenRemovesImagesAndData() throws Exception {
		// The file lies under IMAGE_FOLDER in the host/path layout of an image URL, so there is a
		// cached image for clear to remove.
		File image = new File(XRequestManager.IMAGE_FOLDER + "static.cnbetacdn.com/newsimg/1.png");
		image.getParentFile().mkdirs();
		image.createNewFile();
		click("clear");
		// Clicking clear only asks first, so the image must still exist while the dialog is open.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.settings_clear_desc), shadowOf(ask).getMessage().toString());
		assertTrue(image.exists());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// waitFor allows for the removal finishing after the click returns.
		assertTrue(waitFor(() -> cm.isClearFlag() && !image.exists()));

		// A row written after the clear is removed only when a new XCnbetaManager is built. Its
		// construction must see the clear flag, empty ArticleStatus and reset the flag.
		XDatabaseHelper db = ((MainApplication) settings.getApplication()).getCnbetaManager().getDatabaseHelper();
		db.updateArticleStatus(7, 1, 1);
		new XCnbetaManager(RuntimeEnvironment.getApplication());
		assertEquals(0, db.getDao(com.caldevik.cnbetareader.data.ArticleStatus.class).countOf());
		assertFalse(cm.isClearFlag());
	}

	@Test
	public void infoDonationAndTheSwipeBack() throws Exception {
		click("info");
		assertEquals("说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The positive button of the donation dialog must fill the clipboard and start an
		// ACTION_VIEW intent. Idling the main looper first runs any work the click posted.
		click("setting_give");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ClipboardManager clip = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("donate@mail.example", clip.getText().toString());
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

		// A drag from x 200 that moves 110 pixels right must not close the screen.
		touch(MotionEvent.ACTION_DOWN, 200);
		touch(MotionEvent.ACTION_MOVE, 300);
		touch(MotionEvent.ACTION_UP, 310);
		assertFalse(settings.isFinishing());
		// A drag from x 5 that moves 245 pixels right must finish the activity. Of the two drags,
		// only this one starts near the left edge.
		touch(MotionEvent.ACTION_DOWN, 5);
		touch(MotionEvent.ACTION_MOVE, 150);
		touch(MotionEvent.ACTION_UP, 250);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void loginSavesTheUserOfTheSignInPage() throws Exception {
		// The tap must start LoginActivity with an intent that makes its WebView load WEIBO_LOGIN.
		click("weibo");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(LoginActivity.WEIBO_LOGIN, url);

		// Robolectric's WebView loads no page: the page's text is handed to the activity's JavaScript interface
		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// onPageStarted is called first, as a real load would do, before the page source is handed
		// over.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		Object local = shadowOf(web).getJavascriptInterface("local_obj");
		// getMethod finds public methods only. setAccessible is still needed to invoke one when
		// the interface's class itself is not public.
		Method show = local.getClass().getMethod("showSource", String.class);
		show.setAccessible(true);
		show.invoke(local, "<head>" + html + "</head>");
		// The nickname comes from the page's loginCallBack data: CnBetaSite gives 微博用户 for any
		// login path without "qq".
		assertEquals("微博用户", cm.getUserName());
		assertNotEquals("", cm.getUserIcon());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void configureManagerLooksUpThemeColourAndFont() throws Exception {
		// Index i of setting_color must select themes[i] and colors[i], from "0" for ThemeX1 to
		// "4" for ThemeX5.
		int[] themes = { R.style.ThemeX1, R.style.ThemeX2, R.style.ThemeX3, R.style.ThemeX4, R.style.ThemeX5 };
		int[] colors = { R.color.them_x1_color, R.color.them_x2_color, R.color.them_x3_color, R.color.them_x4_color,
				R.color.them_x5_color };
		for (int i = 0; i < themes.length; i++) {
			cm.setStringSetting("setting_color", String.valueOf(i));
			assertEquals(themes[i], cm.getTheme());
			assertEquals(settings.getResources().getColor(colors[i]), cm.getThemeColor());
			// Font colour "0" means follow the theme colour, and this is checked under each of the
			// five themes.
			cm.setStringSetting("setting_font_color", "0");
			assertEquals(cm.getThemeColor(), cm.getFontColor());
		}
		// Other values name a fixed colour one index below the value: "1" gives them_x0_color and
		// "6" gives them_x5_color.
		cm.setStringSetting("setting_font_color", "1");
		assertEquals(settings.getResources().getColor(R.color.them_x0_color), cm.getFontColor());
		cm.setStringSetting("setting_font_color", "6");
		assertEquals(settings.getResources().getColor(R.color.them_x5_color), cm.getFontColor());
		cm.setStringSetting("download_news", "0");
		assertEquals(10, cm.getDownloadNewsCount());
	}
}
