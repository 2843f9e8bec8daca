/*
 * Runnable that removes dialog 3 and tells the user track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio136571$18 implements Runnable {
	Radio136571$18(Radio136571 radio136570) {
		this.radio136570 = radio136570;
	}

	@Override
	public final void run() {
		radio136570.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio136570, R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Radio136571 radio136570;

}
