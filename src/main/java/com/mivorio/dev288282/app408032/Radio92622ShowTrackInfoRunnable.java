/*
 * Runs the no-lookup path for one item. Dialog 3 goes, and the state is reset and progress hidden
 * before the fields are written. Then bindTrackInfoViews reads them and dialog 2 opens.
 */
package com.mivorio.dev288282.app408032;

/**
 * Shows the info dialog using only the item's own title and description, with every fetched field
 * blank.
 */
final class Radio92622ShowTrackInfoRunnable implements Runnable {
    final Radio92622 radio;
    /**
     * The item whose title and description fill the dialog.
     */
    final AudioItem StationsActivity;

    Radio92622ShowTrackInfoRunnable(Radio92622 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        StationsActivity = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = StationsActivity.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = StationsActivity.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
