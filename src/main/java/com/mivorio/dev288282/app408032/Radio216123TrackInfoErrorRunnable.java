/*
 * Ends a failed track info lookup on a Radio216123 activity, which also acts as the Context for
 * the toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio216123TrackInfoErrorRunnable implements Runnable {

	Radio216123TrackInfoErrorRunnable(Radio216123 radio)  {
		owner = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio216123 owner;
}
