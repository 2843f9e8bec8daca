/*
 * Passes a stream-info result for one audio item to its owner: success shows the track info, and
 * error code -3 or -1 records the failing link.
 */
package com.mivorio.dev288282.app408032;

final class TrackInfoResultListener implements StreamInfoTask2.LoadListener {

	final Radio136583 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Radio136583 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo trackInfo) {
		owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String link, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadUrl = link;
			break;
		}
	}

}
