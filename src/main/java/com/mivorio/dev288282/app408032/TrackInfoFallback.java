/*
 * Runnable that dismisses dialog 3 and clears the pending track info task and item. It then fills
 * the track info fields from the item's title and description, blanks every other tag, resets
 * scrolling, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class TrackInfoFallback implements Runnable {
    final Radio136584 radio;
    final AudioItem item;

    TrackInfoFallback(Radio136584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        //
        // Initialize track attributes.
        //
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
