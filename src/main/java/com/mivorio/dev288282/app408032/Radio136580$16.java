/*
 * Fills the activity's track-info fields for one AudioItem and swaps dialog 3 for dialog 2. Title
 * and description always come from the item. Artist, album and year come from the TrackInfo, or
 * are empty strings when it is null. Shoutcast is always emptied, and the fields are refreshed
 * before the dialog is prepared and shown.
 */
package com.mivorio.dev288282.app408032;

final class Radio136580$16 implements TrackInfoCallback
{
    final Radio136580 radio;
    final AudioItem item;

    Radio136580$16(Radio136580 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
