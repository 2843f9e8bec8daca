/*
 * Takes a TrackInfo result, fills the activity's track-info fields from it and from the AudioItem,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78641$16 implements TrackInfoCallback {
	final Radio78641 radio;
	final AudioItem item;

    Radio78641$16(Radio78641 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoData();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog gets empty strings rather
		// than nulls.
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
		radio.trackInfoDescription = item.description;
		// Runs only after every field has been set.
		radio.fixPlaceholders();
		radio.showingTrackInfo = true;
		radio.saveSettingsIfPreferred();
		radio.showDialog(2);
	}
}
