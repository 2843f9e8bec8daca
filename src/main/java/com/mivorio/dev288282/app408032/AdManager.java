/*
 * Keeps banner containers out of the layout: loadBanner hides any container it is given and
 * refresh has no state to reset.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: no ad is ever fetched, so the
 * ad container stays hidden.
 */
public final class AdManager {

	public static void loadBanner(Context context, LinearLayout container) {
		// A null container is accepted and ignored.
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Called when a screen restarts; the stand-in has no ad state to reset. */
	public static void refresh() {
	}
}
