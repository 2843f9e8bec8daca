/*
 * Passes a track-info lookup's result for one audio item to the radio, and keeps the error
 * response only for error codes -1 and -3.
 */
package com.mivorio.dev288282.app408032;

final class Radio78587TrackInfoLoadListener implements TrackInfoLoader.Listener {
	final Radio78587 radio;
	final AudioItem item;

	Radio78587TrackInfoLoadListener(Radio78587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onLoaded(TrackInfo item) {
		radio.showTrackInfo(this.item, item);
	}

	@Override
	public void onError(String response, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			radio.lastFailedHtml = response;
	}
}
