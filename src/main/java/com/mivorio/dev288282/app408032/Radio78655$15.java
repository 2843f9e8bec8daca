/*
 * Handles a media fetch outcome for one track on behalf of Radio78655. A result goes to
 * showTrackInfo together with that track; for error codes -3 and -1 the error text is stored in
 * lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio78655$15 implements MediaFetcher.ResultListener {
	final AudioItem	track;
	final Radio78655 radio;

	Radio78655$15(Radio78655 radio, AudioItem item) {
		this.radio = radio;
		this.track = item;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		Radio78655.showTrackInfo(this.radio, this.track, loadResult);
	}

	@Override
	public final void onLoadError(String error, int loadErrorCode) {
		switch (loadErrorCode) {
		case -3:
		case -1:
			this.radio.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
