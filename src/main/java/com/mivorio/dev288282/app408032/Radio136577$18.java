/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track details.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136577$18 implements Runnable {
    final Radio136577 outer;

    Radio136577$18(Radio136577 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
