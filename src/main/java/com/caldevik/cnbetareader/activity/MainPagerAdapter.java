/*
 * Supplies the three fixed pages of the main pager and keeps a by-id table of their fragments so
 * the activity can reach the live news fragment.
 */
package com.caldevik.cnbetareader.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class MainPagerAdapter extends FragmentPagerAdapter {
	
	public static final int TYPE_NEWS = 0;
	public static final int TYPE_COMMENTS = 1;
	public static final int TYPE_TOP10 = 2;
	
	/**
	 * Indexed by the TYPE constants; getCount is its length.
	 */
	private Fragment[] mFragments = new Fragment[3];
	
	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
		initFragments();
	}
	
	public Fragment getFragment(int id) {
		Fragment fragment = null;
		// Ids of 3 or above return null instead of throwing.
		if (id < mFragments.length) {
			fragment = mFragments[id];
		}
		
		return fragment;
	}
	
	private void initFragments() {
		mFragments[TYPE_NEWS] = new SummaryViewer();
		mFragments[TYPE_COMMENTS] = new GreatCommentViewer();
		mFragments[TYPE_TOP10] = new TopTenViewer();
	}

	@Override
	public Fragment getItem(int index) {
		return mFragments[index];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// after a restart the fragment manager hands back the pages it restored
		mFragments[position] = (Fragment) super.instantiateItem(container, position);
		return mFragments[position];
	}

	@Override
	public int getCount() {
		return mFragments.length;
	}
}
