/*
 * Shows the track-info dialog for one item using only its title and description, by closing dialog
 * 3 and the loading state, resetting the fields and opening dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92621$17 implements Runnable {
    final Radio92621 radio;
    final AudioItem item;

    Radio92621$17(Radio92621 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideLoadingState();
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // These blanks match Radio92621$16's null-track path, so both show the same dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
