package com.mivorio.dev288282.app408032;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio78621$18 implements Runnable {
    final Radio78621 activity;

    Radio78621$18(Radio78621 screen) {
        this.activity = screen;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
