/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78624$18
  implements Runnable
{
  final Radio78624 radio;

  Radio78624$18(Radio78624 this$0)
  {
    this.radio = this$0;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
