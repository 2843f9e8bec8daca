/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92610$18
	implements Runnable {
	final Radio92610 radio;
	
	Radio92610$18(Radio92610 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
