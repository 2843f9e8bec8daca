/*
 * Ends a failed track info lookup on a Radio136583 owner, which also serves as the Context for the
 * toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136583TrackInfoErrorRunnable implements Runnable {

	final Radio136583 owner;
		
	Radio136583TrackInfoErrorRunnable(Radio136583 outer) {
		owner = outer;
	}
	
	@Override
	public final void run() {
	    // Dialog 3 waits for track info
	    owner.removeDialog(3);
	    // Dialog 2 is not opened and showingTrackInfo is left unchanged. Only a long toast is
	    // shown.
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();    					    		
	}
	
}
