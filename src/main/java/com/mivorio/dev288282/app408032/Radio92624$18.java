/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92624$18 implements Runnable { final Radio92624 outer; Radio92624$18(Radio92624 radio) { outer = radio; }
	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG)
				.show();
	}
}
