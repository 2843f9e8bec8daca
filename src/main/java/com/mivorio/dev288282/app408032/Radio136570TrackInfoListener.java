/*
 * Track-info callback bound to one owner and one AudioItem. On a result it copies the item's title
 * and description, and the result's artist, album and year, into the owner's fields. It then
 * clears the shoutcast text, schedules the results clear, marks the info as shown and opens the
 * owner's dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136570TrackInfoListener implements TrackInfoCallback {
    final Radio136570 owner;
    /**
     * Supplies title and description. The TrackInfo supplies only artist, album and year.
     */
    final AudioItem item;

    Radio136570TrackInfoListener(Radio136570 owner, AudioItem audioitem) {
        super();
        this.owner = owner;
        item = audioitem;
    }

    /**
     * Clears dialog 3 and any pending results message first. Artist, album and year are blanked
     * when no info came back, so values from a previous track are not shown.
     */
    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.removeTrackInfoResultsMessage();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scheduleTrackInfoResultsClear();
        owner.showingTrackInfo = true;
        owner.markTrackInfoShown();
        owner.showDialog(2);
    }
}
