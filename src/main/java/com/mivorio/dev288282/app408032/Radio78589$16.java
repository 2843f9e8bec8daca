/*
 * Fills the Radio78589 track-info fields from the captured item and the received TrackInfo, then
 * shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78589$16 implements TrackInfoCallback
{
    final Radio78589 radio;
    final AudioItem item;

    Radio78589$16(Radio78589 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the dialog state reset before the new values are written.
        radio.removeDialog(3);
        Radio78589.resetTrackInfoDialog(radio);
        radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year blank rather than null; shoutcast is
        // always blank here.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio78589.refreshTrackInfoViews(radio);
        // Set before dialog 2 is prepared and shown, once all fields hold their new values.
        radio.showingTrackInfo = true;
        Radio78589.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
