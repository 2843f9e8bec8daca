/*
 * Runnable that reports a failed track-info load for one item on Radio136581. It closes progress
 * dialog 3, ends the request, and opens dialog 2 with only the item's title and description, every
 * other field blank and the scroll at the top.
 */
package com.mivorio.dev288282.app408032;

final class Radio136581TrackInfoFailure
implements Runnable {
    final /* synthetic */ Radio136581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio136581TrackInfoFailure(Radio136581 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.pendingInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Empty strings, not null, make onPrepareDialog hide the artist, album, year and shoutcast
        // sections.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
