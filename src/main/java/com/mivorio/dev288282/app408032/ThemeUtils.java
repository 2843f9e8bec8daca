/*
 * Reads attribute values from a context's theme. A caller wraps a context in a style with
 * getThemedContext and then reads colours from the wrapper, each colour falling back to a default
 * when the theme leaves its attribute unset.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the toolbar theme that the screens tint their controls with.
 */
public final class ThemeUtils {

	/** The resource an attribute of the context's theme points at, or 0 when it is unset. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value, and false is returned
		// only when the attribute is unset.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// resourceId is 0 when the attribute holds a literal value rather than a resource.
		return value.resourceId;
	}

	/** The context with the given style applied on top of its theme. */
	public static Context getThemedContext(Context context, int style) {
		// Each call creates a new wrapper, and the style is applied over the base context's theme.
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** The theme's secondary text colour, or the fallback when the theme has none. */
	public static int getAccentColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		// A single attribute is requested, so its value sits at index 0.
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			// The array is recycled after reading and must not be used afterwards.
			a.recycle();
		}
	}
}
