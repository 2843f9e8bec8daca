/*
 * Fills the outer screen's track info fields from a loaded TrackInfo and the audio item, then
 * refreshes them and shows dialog 2 after removing dialog 3. A null TrackInfo still shows the
 * dialog, with artist, album and year set to empty strings.
 */
package com.mivorio.dev288282.app408032;

final class Radio136577$16 implements TrackInfoCallback {
    final Radio136577 outer;
    final AudioItem item;

    Radio136577$16(Radio136577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio136577.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always emptied here, whether or not track info came back.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio136577.refreshTrackInfo(outer);

        outer.showingTrackInfo = true;
        Radio136577.updateTrackInfoDialog(outer);

        outer.showDialog(2);
    }
}
