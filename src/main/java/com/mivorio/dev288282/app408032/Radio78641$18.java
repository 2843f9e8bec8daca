/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78641$18 implements Runnable {
	final Radio78641 radio;

    Radio78641$18(Radio78641 radio) {
        this.radio = radio;
    }

	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
