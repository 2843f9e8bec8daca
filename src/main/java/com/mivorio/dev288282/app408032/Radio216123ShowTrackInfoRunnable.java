/*
 * Shows the info dialog on a Radio216123 activity using only the AudioItem's own title and
 * description. It first clears the pending task and track, blanks the other fields and opens the
 * dialog scrolled to the top.
 */
package com.mivorio.dev288282.app408032;

final class Radio216123ShowTrackInfoRunnable implements Runnable {

	Radio216123ShowTrackInfoRunnable(Radio216123 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Clearing both marks the lookup as finished before the dialog switch.
		owner.pendingTask = null; owner.pendingTrack = null;
		// Matches the callback's null case.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio216123 owner;
	final AudioItem item;
}
