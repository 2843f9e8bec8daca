package com.mivorio.dev288282.app408032;

/**
 * Fills the screen's track-info fields from a TrackInfo result and the stored AudioItem, then
 * shows dialog 2 in place of dialog 3.
 */
final class Radio78621$16 implements TrackInfoCallback {
    final Radio78621 activity;
    final AudioItem item;

    Radio78621$16(Radio78621 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Reset runs before any field is set, so values from an earlier track cannot remain.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null. The title
        // and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Applied only after every field is set, and showDialog comes last so the dialog opens
        // with the final values.
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoState();
        this.activity.showDialog(2);
    }
}
