/*
 * Fills the owner's track-info fields for one AudioItem when a track-info result arrives, after
 * removing dialog 3 and cancelling the load timeout, then refreshes and prepares the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio216124TrackInfoResultCallback implements TrackInfoCallback {
    final Radio216124 owner;
    final AudioItem item;
    
    Radio216124TrackInfoResultCallback(Radio216124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelLoadTrackInfoTimeout();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving earlier values, while
        // title and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
