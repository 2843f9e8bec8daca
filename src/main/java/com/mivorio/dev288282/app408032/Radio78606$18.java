/*
 * Runnable that removes dialog 3 from the outer Radio78606 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio78606$18 implements Runnable {
	final Radio78606 outer;

	Radio78606$18(Radio78606 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
