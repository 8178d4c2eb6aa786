/*
 * Wraps an existing Resources so that drawable lookups go first through a list of interceptors.
 * The list holds only an UnderlineInterceptor. Each interceptor gets this object, the accent
 * palette and the requested id. The first non-null drawable wins, and if all return null the
 * normal lookup runs. The palette is read once from the context's theme and then cached.
 */
package com.caldelix.holoaccent;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.caldelix.holoaccent.interceptor.UnderlineInterceptor;

import java.util.ArrayList;

/**
 * Resources whose drawables pass through the interceptors first, so that the
 * ha__ drawables are painted in the accent colour of the theme.
 */
public class AccentResources extends Resources {

	public interface Interceptor {
		public Drawable getDrawable(Resources resources, AccentPalette palette, int id);
	}

	private final Context mContext;
	private AccentPalette mPalette;
	private final ArrayList<Interceptor> mInterceptors = new ArrayList<Interceptor>();

	public AccentResources(Context context, Resources resources) {
		super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
		mContext = context;
		mInterceptors.add(new UnderlineInterceptor());
	}

	@Override
	public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
		for (Interceptor interceptor : mInterceptors) {
			// getPalette is called for each interceptor, but it builds the palette only on the
			// first call.
			Drawable d = interceptor.getDrawable(this, getPalette(), id);
			if (d != null)
				return d;
		}
		return super.getDrawable(id, theme);
	}

	/**
	 * Reads accentColor from the context's theme, falling back to holo_blue_light when the theme
	 * lacks it; recycle releases the TypedArray once the colour is taken.
	 */
	private AccentPalette getPalette() {
		if (mPalette == null) {
			TypedArray a = mContext.obtainStyledAttributes(new int[] { R.attr.accentColor });
			mPalette = new AccentPalette(a.getColor(0, getColor(android.R.color.holo_blue_light)));
			a.recycle();
		}
		return mPalette;
	}
}
