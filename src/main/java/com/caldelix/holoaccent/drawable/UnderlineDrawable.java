/*
 * Draws a solid bar across the full width of the bounds, with its thickness converted from dp to
 * pixels, aligned to the bottom or, for an overline, to the top. Alpha and colour filter pass
 * straight to the single Paint.
 */
package com.caldelix.holoaccent.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A line of the given height in dp along the bottom edge (or the top edge when
 * it is an overline).
 */
public class UnderlineDrawable extends Drawable {
	private final Paint mPaint = new Paint();
	private final float mHeight;
	private final boolean mOverline;

	public UnderlineDrawable(Resources res, int color, float heightDp) {
		this(res, color, heightDp, false);
	}

	public UnderlineDrawable(Resources res, int color, float heightDp, boolean overline) {
		mPaint.setColor(color);
		// Converts dp to pixels once at construction, so 2 dp at density 3 gives a 6 px bar.
		mHeight = heightDp * res.getDisplayMetrics().density;
		mOverline = overline;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		// With a bottom of 100 and a 6 px height, top is 94 and the bar spans 94 to 100.
		float top = mOverline ? r.top : r.bottom - mHeight;
		canvas.drawRect(r.left, top, r.right, top + mHeight, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent, because the bar covers only part of the bounds and the rest stays
		// transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
