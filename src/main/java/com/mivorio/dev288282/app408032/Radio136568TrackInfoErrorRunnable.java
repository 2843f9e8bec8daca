/*
 * Removes dialog 3 from the owner, then shows a long toast that track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

/**
 * Closes the loading dialog after an error
 */
final class Radio136568TrackInfoErrorRunnable implements Runnable {
	
	final Radio136568 owner;

	Radio136568TrackInfoErrorRunnable(Radio136568 owner) {
		this.owner= owner;
	}

	@Override
    public final void run() {
    	owner.removeDialog(3);
		// The owner is also the Context the toast needs.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}   
}
