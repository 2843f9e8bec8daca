/*
 * Runnable that shows track info built only from the AudioItem: it removes dialog 3, stops the
 * stalled-load message and resets loading, sets title and description, blanks the other fields,
 * then shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78648ShowInfoRunnable implements Runnable {
	final Radio78648 owner;
	final AudioItem item;

	Radio78648ShowInfoRunnable(Radio78648 playlistActivity,
			AudioItem audioItem) {
		owner = playlistActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopStalledLoadMessage();
		owner.resetLoadingState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;				
		owner.setInfoRating();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
