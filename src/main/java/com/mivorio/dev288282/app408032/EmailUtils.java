/*
 * Builds a SENDTO intent with a mailto URI and recipient, subject and body extras, then starts it,
 * logging instead of throwing when no app can handle it.
 */
package com.mivorio.dev288282.app408032;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the user's mail composer with an address, subject and body filled in.
 */
public final class EmailUtils {

	private static final String TAG = "EmailUtils";

	public static void sendEmail(Context context, String to, String subject, String body) {
		// Encoding the address keeps characters such as ? or & in it from being read as mailto
		// query parts.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		// Starting an activity from a Context that is not an Activity, such as a service or the
		// application, requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No mail app to send to " + to, e);
		}
	}
}
