/*
 * Supplies accent-colored drawables for four drawable resource ids; each is built as an
 * UnderlineDrawable from the palette's accent color and a float argument, and the overline id also
 * passes true.
 */
package com.caldelix.holoaccent.interceptor;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.caldelix.holoaccent.AccentPalette;
import com.caldelix.holoaccent.AccentResources;
import com.caldelix.holoaccent.R;
import com.caldelix.holoaccent.drawable.UnderlineDrawable;

public class UnderlineInterceptor implements AccentResources.Interceptor {

	@Override
	public Drawable getDrawable(Resources resources, AccentPalette palette,
			int id) {
		if (id == R.drawable.ha__underline_1_5)
			return new UnderlineDrawable(resources, palette.accentColor, 1.5f);
		else if (id == R.drawable.ha__underline_3)
			return new UnderlineDrawable(resources, palette.accentColor, 3f);
		else if (id == R.drawable.ha__underline_6)
			return new UnderlineDrawable(resources, palette.accentColor, 6f);
		else if (id == R.drawable.ha__overline_3)
			return new UnderlineDrawable(resources, palette.accentColor, 3f, true);
		// Any id not matched above yields null rather than a drawable.
		return null;
	}

}
