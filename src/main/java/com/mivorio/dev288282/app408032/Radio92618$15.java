/*
 * Listener for a StreamInfoTask2 result about one AudioItem: a loaded StreamInfo is shown through
 * Radio92618.showTrackInfo, and some errors keep the returned HTML.
 */
package com.mivorio.dev288282.app408032;

final class Radio92618$15 implements StreamInfoTask2.LoadListener {

	Radio92618$15(Radio92618 radio92618, AudioItem audioitem)
	{
		outer = radio92618;
		item = audioitem;
	}

	@Override
	public final void onError(String badHTML, int errorCode)
	{
		// Only error codes -3 and -1 record the HTML; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = badHTML;
		}
	}

	@Override
	public final void onLoaded(StreamInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	final Radio92618 outer;
	final AudioItem item;
}
