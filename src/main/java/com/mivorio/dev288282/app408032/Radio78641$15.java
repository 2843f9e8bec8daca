/*
 * Receives stream info for one AudioItem and passes both to the activity's getTrackInfo; on error
 * codes -3 or -1 it keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio78641$15 implements StreamInfoTask2.LoadListener {
	final Radio78641 radio;
	final AudioItem item;

    Radio78641$15(Radio78641 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
    public final void onStreamInfo(StreamInfo streamInfo) {
		radio.getTrackInfo(item, streamInfo);
	}

	@Override
    public final void onError(String html, int error) {
		// Other error codes leave lastBadHtml unchanged.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
	}
}
