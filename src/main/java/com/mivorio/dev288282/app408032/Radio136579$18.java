/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136579$18 implements Runnable {
	
	Radio136579$18(Radio136579 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio136579 radio;
}
