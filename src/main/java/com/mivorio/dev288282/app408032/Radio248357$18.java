/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio248357$18 implements Runnable
{
	final Radio248357 radio;

	Radio248357$18(final Radio248357 radio)
	{
		super();

		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
