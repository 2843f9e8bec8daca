/*
 * Dismisses dialog 3 and shows a toast for the unable-to-get-track-info message; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136586$18 implements Runnable {
    final Radio136586 radio;

	Radio136586$18(Radio136586 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
