/*
 * Runnable that shows the item's own title and description with artist, album, year and shoutcast
 * blank, removing dialog 3 and then showing dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92615$17
implements Runnable {
    final Radio92615 radio;
    final AudioItem item;

    Radio92615$17(Radio92615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Unlike the track-info callback, refreshTrackInfoState runs here before showingTrackInfo
        // is set to true.
        this.radio.refreshTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.applyTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
