/*
 * Callback for one audio item's stream-info load: a loaded result is passed to
 * Radio243992.showTrackInfo, and a failing result code records the URL.
 */
package com.mivorio.dev288282.app408032;

final class Radio243992$15 implements StreamInfoLoader.LoadListener
{
	@Override
	public final void onLoaded(StreamInfo loadResult)
	{
		Radio243992.showTrackInfo(owner, item, loadResult);
	}
	
	@Override
	public final void onResult(String url, int mediaResult)
	{
		// Results -3 and -1 both store the URL in owner.lastBadUrl; any other result leaves the
		// owner unchanged.
		switch (mediaResult)
		{
			case -3:

				owner.lastBadUrl = url;

				break;

			case -1:
				
				owner.lastBadUrl = url;
				
				break;
		}
	}

	Radio243992$15(Radio243992 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Radio243992 owner;

	final AudioItem item;
}
