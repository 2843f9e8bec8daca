/*
 * Runnable that removes dialog 3 and shows a long toast with the string resource
 * unable_to_get_track_info, using the radio as the toast's context.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92616$18
    implements Runnable
{

    final Radio92616 radio;

    Radio92616$18(Radio92616 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast
            .makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
            .show();
    }

}
