/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136567TrackInfoErrorRunnable implements Runnable {

  private final Radio136567 owner;

  Radio136567TrackInfoErrorRunnable(Radio136567 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
