/*
 * Full-screen modal popup list anchored to the activity's action bar custom view. Each show()
 * sizes the popup to match its parent and swaps in the outline-color background. It then restyles
 * the list the popup creates while showing: single choice, white, no dividers, and height wrapped
 * to content but capped at the parent's height minus the action bar's. Touches that reach the
 * list's parent, outside the list, dismiss the popup.
 */
package com.caldevik.cnbetareader.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.caldevik.cnbetareader.R;

@SuppressLint("NewApi")
public class DropdownListView extends ListPopupWindow {
	/**
	 * The constructor resolves the outline color resource and sets it on this drawable before any
	 * show() uses it.
	 */
	private ColorDrawable mDropdownBackground = new ColorDrawable(R.color.outline_color);
	private Drawable mBackGround;
	private ActionBar mActionBar;
	private Activity mContext;

	private View.OnTouchListener mOnTouchListener;

	public DropdownListView(Activity context) {
		super(context);
		mContext = context;
		mDropdownBackground.setColor(context.getResources().getColor(R.color.outline_color));
		mActionBar = mContext.getActionBar();
		// The anchor is the action bar's custom view, so the activity needs an action bar; a null
		// getActionBar() throws here.
		setAnchorView(mActionBar.getCustomView());
		setModal(true);
		setPromptPosition(POSITION_PROMPT_ABOVE);
	}

	/**
	 * Width and height are reset on every call, so sizes a caller sets before show() are
	 * overwritten.
	 */
	@Override
	public void show() {
		setWidth(ListPopupWindow.MATCH_PARENT);
		setHeight(ListPopupWindow.MATCH_PARENT);
		// Captures the popup's own background only on the first show, before setBackgroundDrawable
		// replaces it.
		if(mBackGround == null) {
			mBackGround = getBackground();
		}
		setBackgroundDrawable(mDropdownBackground);
		setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		super.show();
		// Must follow super.show(), because the popup creates its list view while showing.
		relayoutListView(getListView());
	}
	
	private void relayoutListView(final ListView listView) {
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDivider(null);
		
		// Assumes the list sits in a FrameLayout; any other parent's layout params make this cast
		// throw. The listener below reuses this same params object.
		final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) getListView().getLayoutParams();
		layout.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		listView.setLayoutParams(layout);
		
		// Keep the list from growing taller than the space below the action bar.
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				int listHeight = listView.getHeight();
				// Cap example: a 1200 px parent and a 100 px action bar give 1100, so a list laid
				// out at 1300 is set to 1100, while shorter lists keep WRAP_CONTENT.
				int formHeight = ((View)listView.getParent()).getHeight() - mActionBar.getHeight();
				
				if(listHeight > formHeight) {
					layout.height = formHeight;
					listView.setLayoutParams(layout);
				}
			}
		});
		
		View view = (View)listView.getParent();
		if(view != null) {
			// The listener is built once and reused on later shows.
			if(mOnTouchListener == null) {
				mOnTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismiss();
						// Returning true consumes the touch after dismissing.
						return true;
					}
				};
			}
			view.setOnTouchListener(mOnTouchListener);
		}
	}
}
