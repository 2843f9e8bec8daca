/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

	final class Radio78590$18 implements Runnable {
		final Radio78590 radio;
		Radio78590$18(Radio78590 parent) {
			radio = parent;
		}
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
