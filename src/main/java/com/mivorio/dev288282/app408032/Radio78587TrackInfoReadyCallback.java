/*
 * Shows looked-up metadata for one item in dialog 2. Title and description come from the item and
 * artist, album and year from the result. Dialog 3 is removed before anything else.
 */
package com.mivorio.dev288282.app408032;

final class Radio78587TrackInfoReadyCallback implements TrackMetadataListener {
	final Radio78587 radio;
	final AudioItem item;
	
	Radio78587TrackInfoReadyCallback(Radio78587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(final TrackMetadata trackInfo) {
		radio.removeDialog(3);
		Radio78587.clearTrackInfo(radio);
		radio.trackInfoTitle = this.item.title;
		// A null result blanks all three fields, so values from an earlier track are not left
		// showing.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio78587.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio78587.refreshTrackInfoMenu(radio);
		radio.showDialog(2);
	}
}
