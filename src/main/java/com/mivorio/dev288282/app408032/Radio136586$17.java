/*
 * Shows track info for an item without fetched details: dismisses dialog 3, takes title and
 * description from the item, blanks the other fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136586$17 implements Runnable {
    final Radio136586 radio;
	final AudioItem item;

	Radio136586$17(Radio136586 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio136586.access$5200(radio);
        Radio136586.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio136586.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
