/*
 * A Runnable that removes the owner's dialog 3 and shows a toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio136570 owner;

    TrackInfoFailureRunnable(Radio136570 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
