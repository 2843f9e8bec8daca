/*
 * When track info for one item arrives, fills the activity's track-info fields and applies them,
 * removing dialog 3 and then showing dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92615$16
implements TrackInfoCallback {
    final Radio92615 radio;
    final AudioItem item;

    Radio92615$16(Radio92615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank; the title and
        // description always come from the item itself.
        if (null != trackInfo) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All fields are set before applyTrackInfo runs, and showingTrackInfo is set before
        // refreshTrackInfoState.
        this.radio.applyTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoState();
        this.radio.showDialog(2);
    }
}
