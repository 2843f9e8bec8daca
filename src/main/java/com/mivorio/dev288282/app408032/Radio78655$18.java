/*
 * Runnable that removes dialog 3 from Radio78655 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78655$18 implements Runnable {

	final Radio78655 radio;

	Radio78655$18(Radio78655 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
