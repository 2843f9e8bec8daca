/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136574$18 implements Runnable {
    final Radio136574 activity;

    Radio136574$18(Radio136574 radio136574) {
        this.activity = radio136574;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
