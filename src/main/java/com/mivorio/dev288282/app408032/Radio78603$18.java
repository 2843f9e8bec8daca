/*
 * Runnable that dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78603$18
  implements Runnable
{
  final Radio78603 this$0;

  Radio78603$18(Radio78603 paramRadio78603)
  {
    this$0 = paramRadio78603;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
