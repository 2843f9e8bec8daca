/*
 * Runnable that shows the track-info dialog for an audio item with no looked-up details. Title and
 * description come from the item, and the artist, album, year and Shoutcast fields are cleared
 * before showingTrackInfo is set and dialog 2 is shown.
 */
package com.mivorio.dev288282.app408032;

final class Radio92616$17
    implements Runnable
{

    final Radio92616 radio;

    final AudioItem audioItem;

    Radio92616$17(Radio92616 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio92616.access$5200(radio);

        // Here access$5400 runs before the fields are filled, whereas Radio92616$16 calls it after
        // setting showingTrackInfo.
        Radio92616.access$5400(radio);

        // Show dialog with track info.

        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;

        Radio92616.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
