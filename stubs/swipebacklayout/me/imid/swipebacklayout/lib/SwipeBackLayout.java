/*
 * Stand-in for the SwipeBackLayout library (me.imid.swipebacklayout), which no
 * registry serves: only what the app calls. It wraps the activity's content; a
 * drag that starts at a tracked edge and crosses a third of the width closes
 * the activity.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
	public static final int EDGE_LEFT = 1;
	private static final int EDGE_SIZE_DP = 20;

	private final Activity mActivity;
	private int mEdgeFlags;
	private float mDownX = -1;

	public SwipeBackLayout(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	public void setEdgeTrackingEnabled(int edgeFlags) {
		mEdgeFlags = edgeFlags;
	}

	public void attachToActivity() {
		ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float edge = EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
			mDownX = ((mEdgeFlags & EDGE_LEFT) != 0 && ev.getX() < edge) ? ev.getX() : -1;
		}
		return mDownX >= 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDownX < 0)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (ev.getX() - mDownX > getWidth() / 3f)
				mActivity.finish();
			mDownX = -1;
		}
		return true;
	}
}
