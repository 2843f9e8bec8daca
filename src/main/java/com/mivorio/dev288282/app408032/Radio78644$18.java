/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78644$18 implements Runnable {

	final Radio78644 radio;

	Radio78644$18(final Radio78644 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
