/*
 * A runnable that removes dialog 3, then fills the owner activity's track-info fields from the
 * item's title and description alone, setting artist, album, year and shoutcast to empty strings,
 * before flagging showingTrackInfo and showing dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio233832$17 implements Runnable {

    final Radio233832 owner;
    final AudioItem item;

    Radio233832$17(Radio233832 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio233832.access$5200(owner);
        Radio233832.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio233832.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
