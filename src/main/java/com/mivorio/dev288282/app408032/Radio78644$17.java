/*
 * Shows the track-info dialog using only the item's title and description, with empty artist,
 * album, year and shoutcast fields. It matches the null-trackinfo path of Radio78644$16, except
 * that access$5400 runs before the fields are set.
 */
package com.mivorio.dev288282.app408032;

final class Radio78644$17 implements Runnable {
    final Radio78644 radio;
    final AudioItem val$item;

    Radio78644$17(final Radio78644 radio1, final AudioItem audioitem) {
        radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio78644.access$5200(radio);
        Radio78644.access$5400(radio);
        radio.trackInfoTitle = val$item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio78644.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
