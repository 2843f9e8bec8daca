/*
 * Callback for a finished track-info lookup. It removes dialog 3 and fills the radio's track-info
 * fields from the audio item, plus artist, album and year from trackInfo when it is non-null. It
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92616$16
    implements TrackInfoCallback
{

    final Radio92616 radio;

    final AudioItem audioItem;

    Radio92616$16(Radio92616 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio92616.access$5200(radio);
        radio.trackInfoTitle = audioItem.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null trackInfo blanks these fields so values from an earlier track are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;

        Radio92616.access$5000(radio);

        radio.showingTrackInfo = true;

        Radio92616.access$5400(radio);

        radio.showDialog(2);
    }

}
