/*
 * Shows the track-info dialog for one item with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev288282.app408032;

final class Radio136574$17 implements Runnable {
    final Radio136574 activity;
    final AudioItem item;

    Radio136574$17(Radio136574 radio136574, AudioItem audioItem) {
        this.activity = radio136574;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This follows the same path as a null TrackInfo.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are set before updateTrackInfo and the view refresh, and dialog 2 opens last.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoViews();
        this.activity.showDialog(2);
    }
}
