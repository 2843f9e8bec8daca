/*
 * A runnable that closes dialog 3 on Radio136585 and opens dialog 2 for one AudioItem, showing its
 * title and description with the artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev288282.app408032;

final class Radio136585ShowTrackInfoRunnable implements Runnable {
    final Radio136585 outer;
    final AudioItem item;

    Radio136585ShowTrackInfoRunnable(final Radio136585 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.setTrackInfoMenuItem();
        outer.lockPreviousNextButtons();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set before setTrackInfoDescription and showDialog, so both read this
        // item's values.
        outer.setTrackInfoDescription();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
