/*
 * Helpers the other tests import, plus a test that launches MainActivity against the running site
 * and prints the action bar title for each pager page, the drop-down entries and up to twelve news
 * rows. waitFor drives asynchronous work, and newsList finds the list inside the gr_list_view
 * container. dropDown reads MainActivity's private drop-down field by reflection.
 */
package com.caldevik.cnbetareader;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevik.cnbetareader.activity.MainActivity;
import com.caldevik.cnbetareader.data.ArticleSummary;

import cnbetasite.CnBetaSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The app's start: the stand-in site, then MainActivity under Robolectric as the
 * app joins itself (MainApplication first); prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds (200 × 50 = 10000 ms). The looper is idled
		// before each check so that posted work runs first, and a condition that already holds
		// returns at once without sleeping. A timeout returns false rather than throwing, so
		// callers wrap the call in assertTrue.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	public static ListView newsList(Activity main) {
		return (ListView) main.findViewById(R.id.gr_list_view).findViewById(android.R.id.list);
	}

	public static ListPopupWindow dropDown(MainActivity main) throws Exception {
		// The name must match MainActivity's declared field, or this throws NoSuchFieldException
		// at run time.
		Field f = MainActivity.class.getDeclaredField("mActionBarDropDownView");
		f.setAccessible(true);
		return (ListPopupWindow) f.get(main);
	}

	@Test
	public void start() throws Exception {
		CnBetaSite.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.ab_title);
		ListView list = newsList(main);
		// The result is ignored, so the printout goes ahead even if fewer rows have loaded.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

		System.out.println("Action bar: " + title.getText());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			ShadowLooper.idleMainLooper();
			System.out.println("Page " + i + ": " + title.getText());
		}
		pager.setCurrentItem(0);
		// The title click is expected to open the drop-down that is read next.
		title.performClick();
		System.out.print("Drop-down:");
		ListAdapter entries = dropDown(main).getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			System.out.print(" " + entries.getItem(i));
		dropDown(main).dismiss();
		System.out.println("\nNews:");
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount() && i < 12; i++) {
			Object item = rows.getItem(i);
			if (item instanceof ArticleSummary) {
				ArticleSummary a = (ArticleSummary) item;
				System.out.println("  " + a.title + " | " + a.date + " | " + a.comments + " 评论");
			}
		}
	}
}
