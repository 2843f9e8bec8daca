/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and shoutcast cleared, the same steps Radio92610$16 takes for a null result.
 */
package com.mivorio.dev288282.app408032;

final class Radio92610$17
		implements Runnable {
	final Radio92610 radio;
	final AudioItem item;
	
	Radio92610$17(Radio92610 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoControls();
        this.radio.showDialog(2);
    }
}
