/*
 * Listens for the result of a media fetch for one audio item. A result is passed to
 * Radio136578.showTrackInfo, and the failing URL is recorded in lastBadUrl for error codes -1 and
 * -3.
 */
package com.mivorio.dev288282.app408032;

final class Radio136578$15 implements MediaFetcher.ResultListener {

	Radio136578$15(final Radio136578 radio, final AudioItem audioItem) {
		radio136578 = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Radio136578.showTrackInfo(radio136578, item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two error codes mark the URL as bad
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Any other error code leaves lastBadUrl as it was.
		radio136578.lastBadUrl = url;
	}

	final Radio136578 radio136578;
	final AudioItem item;
}
