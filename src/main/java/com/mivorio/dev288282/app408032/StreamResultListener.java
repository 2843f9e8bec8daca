/*
 * Passes stream info loaded for one audio item to its Radio216123 owner, and for error codes -3 or
 * -1 keeps the returned text in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class StreamResultListener implements StreamInfoTask2.LoadListener {

	StreamResultListener(Radio216123 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo loadresult)  {
		owner.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int statusCode)  {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = s;
		}
	}

	final Radio216123 owner;
	final AudioItem item;
}
