/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92612$18 implements Runnable {
  final Radio92612 radio;
  
  Radio92612$18(Radio92612 radio){
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
