/*
 * Does the same as the TrackInfo callback but without any track data: it removes dialog 3, takes
 * title and description from the item, blanks artist, album, year and shoutcast, then prepares and
 * shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136580$17 implements Runnable
{
    final Radio136580 radio;
    final AudioItem item;

    Radio136580$17(Radio136580 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
