/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136578$18
implements Runnable {

	Radio136578$18(final Radio136578 radio) {
		radio136578 = radio;
	}

	@Override
	public final void run() {
		radio136578.removeDialog(3);
		Toast.makeText(radio136578, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio136578 radio136578;
}
