/*
 * Listener that passes a loaded result to the activity's showTrackInfo for its item, and keeps
 * message text as lastBadHtml for two message codes.
 */
package com.mivorio.dev288282.app408032;

final class Radio136571$15 implements ResultLoader.ResultListener {
	Radio136571$15(Radio136571 radio136570, AudioItem item) {
		this.radio136570 = radio136570;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Radio136571 radio = radio136570;
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onMessage(String html, int icyMetaInt) {
		// Only codes -3 and -1 reach the assignment; any other code leaves lastBadHtml as it was.
		switch (icyMetaInt) {
			case -3:
			case -1:
				radio136570.lastBadHtml = html;
		}
	}

	final Radio136571 radio136570;
	final AudioItem item;

}
