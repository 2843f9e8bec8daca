/*
 * Receives a TrackInfo for one AudioItem and shows it in a Radio136584 activity's info dialog. It
 * writes every track info field directly on the activity, resets the scroll offset and then opens
 * dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136584TrackInfoCallback implements TrackInfoCallback {
    final Radio136584 radio;
    final AudioItem item;

    Radio136584TrackInfoCallback(Radio136584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, as on the fallback and error paths.
        radio.removeDialog(3);
        // Both references are dropped together because the lookup they describe has now delivered
        // its result.
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        //
        // Initialize track attributes.
        //
        radio.trackInfoTitle = item.title;

        // With no track info, the fields are set to empty strings so nothing carries over from an
        // earlier track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // New info always opens with the description scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
