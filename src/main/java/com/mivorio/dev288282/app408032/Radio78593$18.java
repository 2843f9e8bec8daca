/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78593$18
  implements Runnable
{
  final Radio78593 radio;

  Radio78593$18(Radio78593 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
