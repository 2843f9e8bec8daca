/*
 * Removes the owner's managed dialog with id 3 and shows a long toast saying track info could not
 * be retrieved.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92614TrackInfoErrorRunnable
    implements Runnable {
	final Radio92614 owner;

	Radio92614TrackInfoErrorRunnable(Radio92614 radio92614) {
        owner = radio92614;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
