/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone, blanking artist,
 * album, year and Shoutcast text, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136573ShowTrackInfoTask implements Runnable {
    final Radio136573 radio;
    final AudioItem item;

    Radio136573ShowTrackInfoTask(Radio136573 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
