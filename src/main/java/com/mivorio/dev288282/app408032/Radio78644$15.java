/*
 * Listens for the stream-info lookup of one AudioItem. A result is handed with the item to
 * access$3100, and an error code of -3 or -1 stores the error string as the radio's lastBadUrl.
 */
package com.mivorio.dev288282.app408032;

final class Radio78644$15 implements StreamInfoTask2.LoadListener {

	final Radio78644 radio;
	final AudioItem val$item;

	Radio78644$15(final Radio78644 radio, final AudioItem audioitem) {
		this.radio = radio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackResult(final StreamInfo streaminfo) {
		Radio78644.access$3100(radio, val$item, streaminfo);
	}

	@Override
	public final void onTrackError(final String s, final int i) {
		if (i == -3 || i == -1) {
			radio.lastBadUrl = s;
		}
	}
}
