/*
 * Receives the result of a StreamInfoTask2 load for one audio item and shows its track info on
 * success; on error it keeps the page HTML only for codes -3 and -1.
 */
package com.mivorio.dev288282.app408032;

final class Radio136575_LoadListener implements StreamInfoTask2.LoadListener {
	final Radio136575 outer;
	final AudioItem item;

	Radio136575_LoadListener(Radio136575 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errCode) {
		switch (errCode) {
			case -3 :
			case -1 :
				// keep the page HTML for these error codes
				outer.lastBadHtml = html;
				break;
		}
	}
}
