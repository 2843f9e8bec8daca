/*
 * Shows track info built from the audio item alone, leaving artist, album, year and shoutcast
 * empty, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app408032;

	final class Radio78590$17 implements Runnable {
		final Radio78590 radio;
		final AudioItem item;
		Radio78590$17(Radio78590 parent, AudioItem audioItem) {
			radio = parent;
			item = audioItem;
		}
		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.clearTrackInfo();
			radio.updatePlayPauseButton();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// Every field is assigned before formatTrackInfo runs and before dialog 2 is shown.
			radio.formatTrackInfo();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		};
	}
