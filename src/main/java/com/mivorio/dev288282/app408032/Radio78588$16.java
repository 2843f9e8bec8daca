/*
 * Fills the enclosing Radio78588's track-info fields and shows them: it removes dialog 3, takes
 * the title and description from the item, applies the fields, sets showingTrackInfo, refreshes
 * the state and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78588$16 implements TrackInfoCallback {
    final Radio78588 this$0;
    final AudioItem    val$item;

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoState();
        this$0.showDialog(2);
    }

    Radio78588$16(final Radio78588 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
