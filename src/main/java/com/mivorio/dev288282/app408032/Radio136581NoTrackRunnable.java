/*
 * Runnable that closes Radio136581's dialog 3 and shows the unable-to-get-track-info toast; the 1
 * passed to makeText is Toast.LENGTH_LONG.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136581NoTrackRunnable
implements Runnable {
    final /* synthetic */ Radio136581 this$0;

    Radio136581NoTrackRunnable(Radio136581 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
