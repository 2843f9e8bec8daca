/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136576$18
  implements Runnable
{
  final Radio136576 radio;

  Radio136576$18(Radio136576 radio)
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
