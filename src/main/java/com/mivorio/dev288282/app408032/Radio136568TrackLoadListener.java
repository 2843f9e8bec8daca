package com.mivorio.dev288282.app408032;

/**
 * Performs actions when track loading completes 
 */
final class Radio136568TrackLoadListener implements AudioWebFeed.ResultListener {
	
	final Radio136568 owner;
	final AudioItem item;
	
	Radio136568TrackLoadListener(Radio136568 owner, AudioItem item) {
		this.owner= owner;
		this.item = item;
	}
	
	/**
	 * Display of the loaded track is left to the owner.
	 */
	@Override
	public final void onResult(FeedResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the returned page
		switch(errorCode){
		case -3:
		case -1:
			// Any other code leaves the owner's previous lastBadHtml in place.
			owner.lastBadHtml = html;
		}
	}
}
