package com.caldelix.holoaccent;

/**
 * The accent colour the interceptors paint with.
 */
public class AccentPalette {
	public final int accentColor;

	public AccentPalette(int accentColor) {
		this.accentColor = accentColor;
	}
}
