/*
 * A runnable that closes dialog 3 on Radio136585 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136585TrackInfoFailedRunnable implements Runnable {
    final Radio136585 outer;

    Radio136585TrackInfoFailedRunnable(final Radio136585 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
