package com.mivorio.dev288282.app408032;

/**
 * Shows dialog 2 for one AudioItem with only its title and description. Every other track-info
 * field is blank.
 */
final class Radio78621$17 implements Runnable {
    final Radio78621 activity;
    final AudioItem item;

    Radio78621$17(Radio78621 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike the TrackInfo callback, the state is refreshed before the fields are set and
        // before showingTrackInfo becomes true.
        this.activity.refreshTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
