/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136575_TrackInfoErrorRunnable implements Runnable {
	final Radio136575 outer;

	Radio136575_TrackInfoErrorRunnable(Radio136575 outer) { this.outer = outer; }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
