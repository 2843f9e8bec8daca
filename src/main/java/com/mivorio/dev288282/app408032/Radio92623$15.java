/*
 * Handles a stream info load for one AudioItem: a result goes with the item to
 * Radio92623.access$3100, and error codes -1 and -3 keep their message in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio92623$15 implements StreamInfoTask2.LoadListener
{
	Radio92623$15(Radio92623 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo)
	{
		Radio92623.access$3100(radio, item, streamInfo);
	}

	@Override
	public final void onError(String msg, int errorCode)
	{
		switch (errorCode)
		{
		// All other error codes are ignored.
		default:
			break;

		case -3: 
		case -1: 
			radio.lastBadHtml = msg;
			break;
		}
	}

	final Radio92623 radio;
	final AudioItem item;
}
