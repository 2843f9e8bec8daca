/*
 * Shows the track info dialog for an item without fetched details. It removes dialog 3, stops
 * playback and hides progress, then fills title and description from the item and blanks the other
 * fields before showing dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136569ShowTrackInfoRunnable implements Runnable {
    final Radio136569 owner;
    final AudioItem item;
    Radio136569ShowTrackInfoRunnable(final Radio136569 _owner, final AudioItem _item) {
        super();
        owner = _owner;
        item = _item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.tryStopMediaPlayerAudioAndResetPlayButton();
        owner.hideProgressIndicator();
        // The fields are set before refreshTrackInfo, which reads them.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;        
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
