/*
 * Closes dialog 3 on the owning Radio263192 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio263192$18 implements Runnable {
 	final /* synthetic */ Radio263192 radio;

 	Radio263192$18(final Radio263192 radio) {
 		this.radio = radio;
 	}

 	@Override
 	public final void run() {
 		this.radio.removeDialog(3);
 		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 	}
}
