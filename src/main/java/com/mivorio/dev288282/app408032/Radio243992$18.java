/*
 * Runnable that removes dialog 3 and reports that the track info could not be fetched.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio243992$18 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	
	Radio243992$18(Radio243992 owner)
	{
		this.owner = owner;
	}
	
	final Radio243992 owner;
}
