/*
 * Runnable that removes dialog 3 from a Radio78648 and shows a long toast saying track info
 * couldn't be obtained.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78648ErrorRunnable implements Runnable {	
	final Radio78648 owner;

	Radio78648ErrorRunnable(Radio78648 playlistActivity) {
		owner = playlistActivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}
}
