/*
 * Does what the TrackInfo callback does when it gets no result: the title and description come
 * from the item, the other fields are blanked, and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78641$17 implements Runnable {
	final Radio78641 radio;
	final AudioItem item;

    Radio78641$17(Radio78641 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
    public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoData();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.fixPlaceholders();
		radio.showingTrackInfo = true;
		radio.saveSettingsIfPreferred();
		radio.showDialog(2);			
	}
}
