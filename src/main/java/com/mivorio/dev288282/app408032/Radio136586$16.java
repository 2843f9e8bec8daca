/*
 * When track info for an item has loaded, dismisses dialog 3, fills the radio's track info fields
 * from the item's title and description and the loaded artist, album and year, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136586$16 implements TrackInfoCallback {
    final Radio136586 radio;
	final AudioItem item;

	Radio136586$16(Radio136586 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
        Radio136586.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown track are
        // not left behind.
        if (trackInfo == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio136586.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio136586.access$5400(radio);
        radio.showDialog(2);
	}
}
