/*
 * Stand-in for the SwipeBackLayout library's activity (me.imid.swipebacklayout):
 * an Activity whose content sits in a SwipeBackLayout.
 */
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.os.Bundle;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends Activity {
	private SwipeBackLayout mSwipeBackLayout;

	public SwipeBackLayout getSwipeBackLayout() {
		// Created lazily here; the library builds it during onCreate.
		if (mSwipeBackLayout == null)
			mSwipeBackLayout = new SwipeBackLayout(this);
		return mSwipeBackLayout;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSwipeBackLayout().attachToActivity();
	}
}
