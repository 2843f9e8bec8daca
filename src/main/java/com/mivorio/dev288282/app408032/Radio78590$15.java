/*
 * Passes loaded stream info for its item to radio.displayTrackInfoAsync. For status codes -3 and
 * -1 it keeps the HTML in radio.lastTrackInfoHtml; other codes leave that field unchanged.
 */
package com.mivorio.dev288282.app408032;

	final class Radio78590$15 implements StreamInfoTask2.LoadListener {
		final Radio78590 radio;
		final AudioItem item;
		Radio78590$15(Radio78590 parent, AudioItem audioItem) {
			radio = parent;
			item = audioItem;
		}
		@Override
		public final void onInfoLoaded(StreamInfo info) {
			radio.displayTrackInfoAsync(item, info);
		}
		@Override
		public final void onStatus(String  html, int statusCode) {
			switch (statusCode) {
			case -3:
			case -1:
				radio.lastTrackInfoHtml = html;
			}
		}
	}
