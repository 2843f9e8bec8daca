/*
 * A runnable that removes dialog 3 from the owner activity and shows a toast saying track info
 * could not be retrieved.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio233832$18 implements Runnable {

    final Radio233832 owner;

    Radio233832$18(Radio233832 mainactivity) {
        owner = mainactivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
