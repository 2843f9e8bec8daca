/*
 * Receives the result of a stream-info lookup for one audio item: success shows its track info on
 * the Radio92610 screen, and error code -3 or -1 records the failing url.
 */
package com.mivorio.dev288282.app408032;

final class Radio92610$15
		implements StreamInfoTask2.LoadListener {
	final Radio92610 radio;
	final AudioItem item;
	
	Radio92610$15(Radio92610 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onLoaded(StreamInfo streamInfo) {
	    radio.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(String s, int i) {
    	// remember the url that failed with one of these error codes
    	switch (i) {
		case -3:
		case -1:
	    	radio.lastBadUrl = s;
			break;
	
		default:
			// Any other error code leaves lastBadUrl unchanged.
			break;
		}
    }
}
