/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast. No field on the
 * radio changes and dialog 2 is not opened.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92622TrackInfoFailedRunnable implements Runnable {
    final Radio92622 radio;

    Radio92622TrackInfoFailedRunnable(Radio92622 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Closes dialog 3 and shows a toast; 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, com.mivorio.dev288282.app408032.R.string.unable_to_get_track_info, 1).show();
    }
}
