/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78589$18 implements Runnable
{
    final Radio78589 radio;

    Radio78589$18(Radio78589 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
