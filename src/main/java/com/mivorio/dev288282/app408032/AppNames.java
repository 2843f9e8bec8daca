/*
 * Resolves the app's name either from a string resource id or from the application label.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;

/**
 * The app's name, for the share text when no track is playing.
 */
public final class AppNames {

	/** The string resource of the app's name. */
	public static int getDefaultId(Context context) {
		int labelRes = context.getApplicationInfo().labelRes;
		// labelRes is 0 when the manifest label is not a resource, and the app_name resource is
		// used then.
		return labelRes != 0 ? labelRes : R.string.app_name;
	}

	/** The app's name from the given string resource, or the app's label when there is none. */
	public static String getName(Context context, int nameId) {
		// An id of 0 or below falls back to the label loaded through the package manager.
		if (nameId > 0) {
			return context.getString(nameId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
