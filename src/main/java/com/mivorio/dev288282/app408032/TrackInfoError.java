/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
	final Radio78587 radio;
	
	TrackInfoError(Radio78587 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
