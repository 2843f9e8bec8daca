/*
 * Callback that fills the activity's track-info fields from a TrackInfo result plus the
 * AudioItem's title and description, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136573TrackInfoCallback implements TrackInfoCallback {
    final Radio136573 radio;
    final AudioItem item;

    Radio136573TrackInfoCallback(Radio136573 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year blanked rather than
        // left from an earlier track.
        if(trackinfo != null) {
            radio.trackInfoArtist  = trackinfo.artist;
            radio.trackInfoAlbum   = trackinfo.album;
            radio.trackInfoYear    = trackinfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
