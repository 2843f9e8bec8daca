/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Radio136569 owner;
    ShowTrackInfoErrorRunnable(final Radio136569 _owner) {
        super();
        owner = _owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
