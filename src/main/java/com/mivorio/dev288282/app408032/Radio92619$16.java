/*
 * Receives fetched track details for one AudioItem, fills the Radio92619 track-info fields and
 * then shows dialog 2. Title and description always come from the item, while artist, album and
 * year come from the TrackInfo.
 */
package com.mivorio.dev288282.app408032;

final class Radio92619$16
    implements TrackInfoCallback {
    final Radio92619 this$0;
    final AudioItem val$item;

    Radio92619$16(Radio92619 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
        Radio92619.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio92619.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio92619.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
