/*
 * Fills Radio92622's track-info fields when track info arrives, then swaps dialog 3 for dialog 2.
 * It takes the title and description from the AudioItem and the artist, album and year from the
 * info, using blank strings when the info is null, and clears the Shoutcast field before binding
 * the views.
 */
package com.mivorio.dev288282.app408032;

final class Radio92622TrackInfoResultCallback implements TrackInfoCallback {
    final Radio92622 radio;
    final AudioItem StationsActivity;

    Radio92622TrackInfoResultCallback(Radio92622 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        StationsActivity = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = StationsActivity.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = StationsActivity.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoProgress();
        radio.showDialog(2);
    }
}
