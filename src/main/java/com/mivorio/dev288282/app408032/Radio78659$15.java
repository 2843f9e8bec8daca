/*
 * Listener for a stream-info lookup on one AudioItem: on success it passes the info to
 * showTrackInfo, and on error codes -3 or -1 it keeps the returned html in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio78659$15 implements StreamInfoTask2.LoadListener {

	Radio78659$15(Radio78659 outer, AudioItem audio) {
		super();
		radio = outer;
		item = audio;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		Radio78659.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final Radio78659 radio;
	final AudioItem item;
}
