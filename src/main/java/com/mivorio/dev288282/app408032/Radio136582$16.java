/*
 * Fills the host's track info fields from a TrackInfo and the captured AudioItem, then shows the
 * result. Title and description always come from the item; with a null TrackInfo, artist, album
 * and year become empty strings. Dialog 3 is removed before dialog 2 is shown.
 */
package com.mivorio.dev288282.app408032;

final class Radio136582$16 implements TrackInfoCallback {
    final Radio136582 this$0;
    final AudioItem item;

    Radio136582$16(Radio136582 radio136582host, AudioItem audioitem) {
        this$0 = radio136582host;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoState();
        this$0.showDialog(2);
    }
}
