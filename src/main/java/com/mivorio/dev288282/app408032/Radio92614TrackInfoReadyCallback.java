/*
 * Turns a track-info lookup for one item into dialog 2. The owner's fields are filled from the
 * item and the result, and updateTrackInfo runs after all six are set. hideShoutcastInfo runs just
 * before the dialog is shown.
 */
package com.mivorio.dev288282.app408032;

final class Radio92614TrackInfoReadyCallback
    implements TrackInfoCallback {
	final Radio92614 owner;
    final AudioItem item;

    Radio92614TrackInfoReadyCallback(Radio92614 radio92614, AudioItem audioitem) {
        owner = radio92614;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is rebuilt. A null trackinfo clears artist, album
		// and year instead of keeping earlier values.
		owner.removeDialog(3);
		owner.createDialogTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
        } else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
        }
		// Shoutcast is cleared whether or not the lookup returned anything.
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideShoutcastInfo();
		owner.showDialog(2);
    }
}
