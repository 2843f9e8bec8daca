/*
 * Fills the radio's track-info fields for one AudioItem and then shows dialog 2 after removing
 * dialog 3. Title and description come from the item. Artist, album and year come from trackinfo,
 * or become empty strings when it is null, and the shoutcast field is cleared.
 */
package com.mivorio.dev288282.app408032;

final class Radio78644$16 implements TrackInfoCallback {
    final Radio78644 radio;
    final AudioItem val$item;

    Radio78644$16(final Radio78644 radio1, final AudioItem audioitem) {
        radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio78644.access$5200(radio);
        radio.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio78644.access$5000(radio);
        // showingTrackInfo is set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        Radio78644.access$5400(radio);
        radio.showDialog(2);
    }
}
