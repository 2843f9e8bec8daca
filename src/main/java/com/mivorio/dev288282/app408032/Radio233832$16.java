/*
 * A callback that removes dialog 3, fills the owner activity's track-info fields from the item and
 * the returned TrackInfo, then shows dialog 2. A null TrackInfo sets artist, album and year to
 * empty strings; the shoutcast field is always cleared and the description always comes from the
 * item.
 */
package com.mivorio.dev288282.app408032;

final class Radio233832$16 implements TrackInfoCallback {

    final Radio233832 owner;
    final AudioItem item;

    Radio233832$16(Radio233832 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio233832.access$5200(owner);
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
        Radio233832.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio233832.access$5400(owner);
        owner.showDialog(2);
    }
    
}
