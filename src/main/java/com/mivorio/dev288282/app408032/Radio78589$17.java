/*
 * Runs on demand to show dialog 2 with only the captured item's title and description, removing
 * dialog 3 first.
 */
package com.mivorio.dev288282.app408032;

final class Radio78589$17 implements Runnable
{
    final Radio78589 radio;
    final AudioItem item;

    Radio78589$17(Radio78589 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the TrackInfo callback, except that no TrackInfo is consulted at all.
        radio.removeDialog(3);
        Radio78589.resetTrackInfoDialog(radio);
        // Every field is set, with artist, album, year and shoutcast left blank.
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio78589.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio78589.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
