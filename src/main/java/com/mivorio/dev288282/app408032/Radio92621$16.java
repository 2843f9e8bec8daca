/*
 * Shows a track lookup result for one audio item: it closes dialog 3 and the loading state, resets
 * the track-info fields, fills them, then opens dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92621$16 implements TrackInfoCallback {
    final Radio92621 radio;
    final AudioItem item;

    Radio92621$16(Radio92621 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.radio.removeDialog(3);
        this.radio.hideLoadingState();
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null track still opens the dialog, with artist, album and year blanked to empty
        // strings instead of left null.
        if (track != null) {
            this.radio.trackInfoArtist = track.artist;
            this.radio.trackInfoAlbum = track.album;
            this.radio.trackInfoYear = track.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is assigned.
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
