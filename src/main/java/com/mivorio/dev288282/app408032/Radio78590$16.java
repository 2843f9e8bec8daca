/*
 * Fills the radio's track-info fields for one audio item when metadata arrives, formats them, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app408032;

	final class Radio78590$16 implements TrackInfoCallback {
		final Radio78590 radio;
		final AudioItem item;
		Radio78590$16(Radio78590 parent, AudioItem audioItem) {
			radio = parent;
			item = audioItem;
		}
		@Override
		public final void onTrackInfo(TrackInfo metaData) {
			radio.removeDialog(3);
			radio.clearTrackInfo();
			radio.trackInfoTitle = item.title;
			// With null metadata, artist, album and year become empty strings; the title and
			// description come from the item either way.
			if (metaData != null) {
				radio.trackInfoArtist = metaData.artist;
				radio.trackInfoAlbum = metaData.album;
				radio.trackInfoYear = metaData.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.formatTrackInfo();
			radio.showingTrackInfo = true;
			radio.updatePlayPauseButton();
			radio.showDialog(2);
		}
	}
