/*
 * Glide reads this module while building its instance; it asks Glide to decode bitmaps as
 * ARGB_8888 and registers no extra components.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode bitmaps in full ARGB_8888 quality
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
