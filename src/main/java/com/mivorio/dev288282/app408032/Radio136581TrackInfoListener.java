/*
 * Receives the TrackInfo loaded for the item captured at construction and shows it on Radio136581
 * in dialog 2. Title and description come from the item itself, while artist, album and year come
 * from the loaded result.
 */
package com.mivorio.dev288282.app408032;

final class Radio136581TrackInfoListener
implements TrackInfoCallback {
    final /* synthetic */ Radio136581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio136581TrackInfoListener(Radio136581 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info dialog 2 is shown. A null trackInfo blanks
        // artist, album and year.
        this.this$0.removeDialog(3);
        // Clearing the task and pending item first means a later cancel of the progress dialog
        // finds no task to cancel, and the instance state no longer saves this item as a running
        // load.
        this.this$0.infoTask = null; this.this$0.pendingInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whether or not trackInfo arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
