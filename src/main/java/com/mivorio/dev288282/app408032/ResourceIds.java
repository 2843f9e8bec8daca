/*
 * Exposes the ScrimInsetsFrameLayout styleable array through a nested holder, so views need not
 * use R.
 */
package com.mivorio.dev288282.app408032;

/**
 * Resource ids that views read through this class instead of R directly.
 */
public final class ResourceIds {

	public static final class StyleableIds {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
