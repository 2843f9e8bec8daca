/*
 * Removes dialog 3 on the enclosing Radio78588 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78588$18 implements Runnable {
    final Radio78588 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio78588$18(final Radio78588 this$0) {
        super();
        this.this$0 = this$0;
    }
}
