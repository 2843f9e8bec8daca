/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136574$16 implements TrackInfoCallback {
    final Radio136574 activity;
    final AudioItem item;

    Radio136574$16(Radio136574 radio136574, AudioItem audioItem) {
        this.activity = radio136574;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clearing first resets any fields this callback does not set.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year empty, while the title and description
        // still come from the item.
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
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoViews();
        this.activity.showDialog(2);
    }
}
