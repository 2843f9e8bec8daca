/*
 * Shows dialog 2 for an item that has no lookup result. Only its title and description are filled
 * and every fetched field is blanked. updateTrackInfo runs once all six fields are set.
 */
package com.mivorio.dev288282.app408032;

final class Radio92614TrackInfoFallback
    implements Runnable {
	final Radio92614 owner;
    final AudioItem item;

    Radio92614TrackInfoFallback(Radio92614 radio92614, AudioItem audioitem) {
        owner = radio92614;
        item = audioitem;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.createDialogTrackInfo();
        owner.hideShoutcastInfo();
        owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
        owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
