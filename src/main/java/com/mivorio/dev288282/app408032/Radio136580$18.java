/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the captured
 * activity.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136580$18 implements Runnable
{
    final Radio136580 radio;

    Radio136580$18(Radio136580 activity)
    {
        super();
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
