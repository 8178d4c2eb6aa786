/*
 * Pinch gestures feed a ScaleGestureDetector whose listener scales the image matrix around the
 * gesture focus, keeping the total zoom between 1x and 4x. mScale tracks the total zoom, so each
 * step applies only the ratio still allowed.
 */
package com.caldevik.cnbetareader.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, between its own size and four times it.
 */
public class ZoomableImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private final ScaleGestureDetector mScaleDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the view draw through setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the proposed total: at 3.5x with factor 1.5 the product 5.25 becomes 4,
				// so f is 4/3.5, about 1.14.
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float f = scale / mScale;
				mScale = scale;
				mMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Consumes every event so the detector keeps receiving the rest of the gesture.
		return true;
	}
}
