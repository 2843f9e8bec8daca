/*
 * Closes dialog 3 on Radio136585 and opens dialog 2 for one AudioItem, using the item's title and
 * description plus the artist, album and year from the TrackInfo.
 */
package com.mivorio.dev288282.app408032;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio136585 outer;
    final AudioItem item;

    ShowTrackInfoCallback(final Radio136585 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.setTrackInfoMenuItem();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so the dialog shows
        // nothing left over from the previous track.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoDescription();

        // Unlike Radio136585ShowTrackInfoRunnable, this locks the previous and next buttons only
        // after the fields are set, just before the dialog opens.
        outer.showingTrackInfo = true;
        outer.lockPreviousNextButtons();
        outer.showDialog(2);
    }
}
