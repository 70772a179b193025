package com.norrera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the toolbar theme's text and accent colours. */
final class ThemeUtils {
	private static final int[] COLOR_ATTRS = {android.R.attr.textColorPrimary, android.support.v7.appcompat.R.attr.colorAccent};

	private ThemeUtils() {
	}

	/** The resource a theme attribute points to, or 0. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The theme's colours, for one call of getTextColor or getAccentColor (each recycles them). */
	static TypedArray getThemeAttributes(Context context, int themeResId) {
		return context.obtainStyledAttributes(themeResId, COLOR_ATTRS);
	}

	static int getTextColor(TypedArray attributes) {
		int color = attributes.getColor(0, 0xFFFFFFFF);
		attributes.recycle();
		return color;
	}

	static int getAccentColor(TypedArray attributes, int fallbackColor) {
		int color = attributes.getColor(1, fallbackColor);
		attributes.recycle();
		return color;
	}
}
