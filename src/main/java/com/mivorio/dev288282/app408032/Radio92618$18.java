/*
 * Runnable that closes dialog 3 on Radio92618 and shows the unable_to_get_track_info string as a
 * long Toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92618$18 implements Runnable {

	Radio92618$18(Radio92618 radio92618)

	{
		outer = radio92618;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio92618 outer;
}
