package com.caldelix.holoaccent;

import android.content.Context;
import android.content.res.Resources;

/**
 * Hands an activity the AccentResources that wrap its own resources.
 */
public class AccentHelper {
	private AccentResources mResources;

	public Resources getResources(Context context, Resources resources) {
		if (mResources == null) {
			mResources = new AccentResources(context, resources);
		}
		return mResources;
	}
}
