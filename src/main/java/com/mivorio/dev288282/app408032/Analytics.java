/*
 * Writes each analytics event as one debug log line under the tag "Analytics", joining category,
 * action and label with " / ".
 */
package com.mivorio.dev288282.app408032;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: events are only logged.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	public static void logEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}
}
