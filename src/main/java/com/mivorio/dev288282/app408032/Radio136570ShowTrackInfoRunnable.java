/*
 * A Runnable that fills the owner's track-info fields from one AudioItem's title and description
 * and blanks the other fields. It then removes dialog 3, marks the info as shown, schedules a
 * clear of the results and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136570ShowTrackInfoRunnable implements Runnable {
    final Radio136570 owner;
    final AudioItem item;

    Radio136570ShowTrackInfoRunnable(Radio136570 owner, AudioItem audioitem) {
        super();
        this.owner = owner;
        item = audioitem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoResultsMessage();
        owner.markTrackInfoShown();
        owner.trackInfoTitle = item.title;
        // Blanked so values from an earlier lookup do not appear alongside this item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scheduleTrackInfoResultsClear();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
