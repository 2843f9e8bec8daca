/*
 * TrackInfoCallback that fills the owner's track-info fields from the AudioItem and the received
 * TrackInfo, then removes dialog 3, stops the stalled-load message and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78648TrackInfoCallback implements TrackInfoCallback {
	final Radio78648 owner;
	final AudioItem item;

	Radio78648TrackInfoCallback(Radio78648 playlistActivity, AudioItem audioItem) {
		owner = playlistActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopStalledLoadMessage();
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, the same values
		// Radio78648ShowInfoRunnable uses.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setInfoRating();
		owner.showingTrackInfo = true;
		// Unlike Radio78648ShowInfoRunnable, loading state is reset here only after all fields and
		// the rating are set.
		owner.resetLoadingState();
		owner.showDialog(2);
	}
}
