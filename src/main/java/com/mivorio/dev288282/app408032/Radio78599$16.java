/*
 * Handles a track-info result for one AudioItem: removes dialog 3, fills the owner's track-info
 * fields from the item and the result, sets showingTrackInfo and shows dialog 2, with Radio78599
 * helper calls in between.
 */
package com.mivorio.dev288282.app408032;

final class Radio78599$16 implements TrackInfoCallback {
    final Radio78599 owner;
    final AudioItem item;

    Radio78599$16(Radio78599 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio78599.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; in this method title and description come
        // from the item and the shoutcast field is cleared either way.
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
        Radio78599.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio78599.access$5400(owner);
        owner.showDialog(2);
    }
}
