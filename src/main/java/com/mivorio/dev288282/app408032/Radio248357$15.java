/*
 * Listens for one item's stream-info load. A loaded stream is passed on to the radio's
 * fetchTrackInfo with that item. The status codes -3 and -1 store the returned html in
 * radio.lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio248357$15 implements StreamInfoTask2.LoadListener
{
	final Radio248357 radio;
	final AudioItem item;

	Radio248357$15(
			final Radio248357 radio,
			final AudioItem item)
	{
		super();

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(final StreamInfo stream)
	{
		radio.fetchTrackInfo(item, stream);
	}

	@Override
	public final void onStreamInfoStatus(final String html, final int code)
	{
		switch (code)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = html;
				break;
			}

			default:
			{
				break;
			}
		}
	}
}
