/*
 * Shows track info built only from the captured AudioItem: title and description come from the
 * item, and every other field is empty. Unlike the TrackInfo callback, it refreshes state before
 * filling the fields, not after.
 */
package com.mivorio.dev288282.app408032;

final class Radio136582$17 implements Runnable {
    final Radio136582 this$0;
    final AudioItem item;

    Radio136582$17(Radio136582 radio136582host, AudioItem audioitem) {
        this$0 = radio136582host;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfoState();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
