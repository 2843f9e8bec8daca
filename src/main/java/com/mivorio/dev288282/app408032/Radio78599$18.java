/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string over the owner.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78599$18 implements Runnable {
    final Radio78599 owner;

    Radio78599$18(Radio78599 radio) {
        owner = radio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
