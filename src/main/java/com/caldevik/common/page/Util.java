/*
 * Static helpers for logging, centered toast messages and hiding or restoring the system bars
 * around a view.
 */
package com.caldevik.common.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class Util {
	private static final String TAG = "caldevik";
	public static final boolean DEBUG = false;
	
	public static void Log(String msg) {
	}
	
	public static void Log(String Tag, String msg) {
	}
	
	
	public static void debug(String param, String result) {
	}
	
	public static void debug(String tag, String param, String result) {
	}
	
	public static void showResult(Context context, String result) {
		Toast t = Toast.makeText(context, result, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
	/**
	 * Skips the toast when `context` is null, and uses the short duration where the string version
	 * uses the long one.
	 */
	public static void showResult(Context context, int id) {
		if (context != null) {
			Toast t = Toast.makeText(context, id, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}
	
	/**
	 * Enters immersive mode with the status and navigation bars hidden and the layout extended
	 * beneath them, and drops any padding left by `showSystemUI()`.
	 */
	@TargetApi(19)
	public static void hideSystemUI(View view) {
		 view.setPadding(0, 0, 0, 0);
		 view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		          | View.SYSTEM_UI_FLAG_FULLSCREEN
		          | View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/**
	 * Shows the bars again but keeps the layout drawn beneath them. It then pads the view to stay
	 * clear of the bars, for example a frame top of 50 with a view bottom of 1920 and a frame
	 * bottom of 1800 gives a top padding of 50 and a bottom padding of 120.
	 */
	@TargetApi(16)
	public static void showSystemUI(View view) {
		  view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				  				   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				  				   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		  
		  Rect frame = new Rect();
		  view.getWindowVisibleDisplayFrame(frame);
		  view.setPadding(0, frame.top, 0, view.getBottom() - frame.bottom);
	}
}
