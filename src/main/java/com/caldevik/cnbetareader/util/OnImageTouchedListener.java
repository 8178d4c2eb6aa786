/*
 * Declares a callback interface with a single method that takes no arguments and returns nothing.
 */
package com.caldevik.cnbetareader.util;

public interface OnImageTouchedListener {
	public void onImageTouched();
}
