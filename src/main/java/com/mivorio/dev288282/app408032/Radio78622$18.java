/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78622$18 implements Runnable {
  Radio78622$18(final Radio78622 radio78622) {
    this.radio = radio78622;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio78622 radio;
}
