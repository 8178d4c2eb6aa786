/*
 * Base list adapter over a raw ArrayList that inflates one row layout and leaves row binding to
 * subclasses. getView inflates a row only when no recycled view is given and stores the subclass's
 * view holder in that row's tag. Every call then hands the row, its holder and the item to
 * updateView.
 */
package com.caldevik.common.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class PageAdapter extends BaseAdapter {
	private ArrayList mDataSets;
	private LayoutInflater mLayoutInflater;
	private int mLayoutId;

	public PageAdapter(Context context, int layoutid) {
		mLayoutInflater = LayoutInflater.from(context);
		mLayoutId = layoutid;
	}

	/**
	 * Keeps the given list by reference, so later changes to it appear only after another
	 * notifyDataSetChanged; null gives an empty adapter.
	 */
	public void reload(ArrayList dataSets) {
		mDataSets = dataSets;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mDataSets != null) ? mDataSets.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mDataSets != null) ? mDataSets.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object dataItem = getItem(position);
		Object holder;
		if (convertView == null) {
			// Inflated with a null parent, so the list does not supply layout parameters for the
			// row's root.
			convertView = mLayoutInflater.inflate(mLayoutId, null);
			holder = getViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = convertView.getTag();
		}

		updateView(convertView, holder, dataItem);

		return convertView;
	}

	public abstract Object getViewHolder(View view);

	public abstract void updateView(View view, Object holder, Object dataItem);
}
