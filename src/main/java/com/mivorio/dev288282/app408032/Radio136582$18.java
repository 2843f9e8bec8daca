/*
 * Removes the host's dialog 3, then shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136582$18 implements Runnable {
    final Radio136582 this$0;

    Radio136582$18(Radio136582 radio136582host) {
        this$0 = radio136582host;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.mivorio.dev288282.app408032.R.string.unable_to_get_track_info, 1).show();
    }
}
