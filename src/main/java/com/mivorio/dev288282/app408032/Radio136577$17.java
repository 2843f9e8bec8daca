/*
 * Shows the track info dialog for an audio item when no details were looked up: title and
 * description come from the item and every other field is set to an empty string. The steps match
 * the TrackInfo callback: remove dialog 3, clear, refresh, mark as showing, update and show dialog
 * 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136577$17 implements Runnable {
    final Radio136577 outer;
    final AudioItem item;

    Radio136577$17(Radio136577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio136577.clearTrackInfo(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio136577.refreshTrackInfo(outer);

        outer.showingTrackInfo = true;
        Radio136577.updateTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
