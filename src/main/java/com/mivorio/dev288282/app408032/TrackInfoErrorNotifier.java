/*
 * Runnable that dismisses dialog 3 of the given Radio136584 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Radio136584 radio;

    TrackInfoErrorNotifier(Radio136584 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
        .show();
    }
}
