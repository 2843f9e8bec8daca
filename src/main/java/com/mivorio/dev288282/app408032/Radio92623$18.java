/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92623$18 implements Runnable
{
	Radio92623$18(Radio92623 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio92623 radio;
}
