/*
 * Shows track info for one AudioItem without fetched details. It removes dialog 3, fills the
 * Radio92619 fields from the item's title and description, blanks the rest, and opens dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92619$17
    implements Runnable {
    final Radio92619 this$0;
    final AudioItem val$item;

    Radio92619$17(Radio92619 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio92619.access$5200(this.this$0);
        // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are set
        // rather than after.
        Radio92619.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio92619.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
