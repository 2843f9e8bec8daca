/*
 * Receives fetched track details for an item and shows them in dialog 2 on the owner. It works
 * like the runnable for plain items, but fills artist, album and year from the details.
 */
package com.mivorio.dev288282.app408032;

final class Radio136569TrackInfoLoadCallback implements TrackDetailsCallback {
    final Radio136569 owner;
    final AudioItem item;
    Radio136569TrackInfoLoadCallback(final Radio136569 _owner, final AudioItem _item) {
        super();
        owner = _owner;
        item = _item;
    }
    @Override
    public final void onTrackDetails(final TrackDetails trackInfo) {
        owner.removeDialog(3);
        owner.tryStopMediaPlayerAudioAndResetPlayButton();
        owner.trackInfoTitle = item.title;
        // Null details leave these fields empty, so values from a previous track are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideProgressIndicator();
        owner.showDialog(2);
    }
}
