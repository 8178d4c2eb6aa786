/*
 * init must run before pop. Each call to pop builds a ListView of the stored strings inside a new
 * AlertDialog. Tapping a row closes the dialog, then forwards the tap to the caller's listener
 * with the row's position.
 */
package com.caldevik.common.page.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A popup list of strings that reports the position chosen.
 */
public class PopMenuEx {
	private Activity mActivity;
	private String[] mItems;

	public void init(Activity activity, String[] items) {
		mActivity = activity;
		mItems = items;
	}

	public void pop(final AdapterView.OnItemClickListener listener) {
		ListView list = new ListView(mActivity);
		list.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, mItems));
		// The dialog is created before the click listener is set so that the listener can dismiss
		// it.
		final AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(list).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
		dialog.show();
	}
}
