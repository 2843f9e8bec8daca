/*
 * Fills the radio's track-info fields from the item alone, with artist, album, year and Shoutcast
 * blank, and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev288282.app408032;

final class Radio78587TrackInfoFallback implements Runnable {
	final Radio78587 radio;
	final AudioItem item;
	
	Radio78587TrackInfoFallback(Radio78587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Radio78587.clearTrackInfo(radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		// Runs only after every field is assigned, so it sees the new title and description.
		Radio78587.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio78587.refreshTrackInfoMenu(radio);
		radio.showDialog(2);
	}
}
