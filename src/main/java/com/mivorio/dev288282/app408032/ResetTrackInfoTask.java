/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast; it runs the same steps as a null result in
 * Radio216124TrackInfoResultCallback.
 */
package com.mivorio.dev288282.app408032;

final class ResetTrackInfoTask implements Runnable {
    final Radio216124 owner;
    final AudioItem item;
    
    ResetTrackInfoTask(Radio216124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelLoadTrackInfoTimeout();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
