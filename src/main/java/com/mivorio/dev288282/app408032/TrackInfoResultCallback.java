/*
 * Handles a finished track lookup for one audio item by closing dialog 3, clearing the owner's
 * pending task and track, and filling the owner's trackInfo fields from the item and the result,
 * with empty artist, album and year when the result is null; it then shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class TrackInfoResultCallback implements TrackInfoCallback {

	TrackInfoResultCallback(Radio216123 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)  {
		owner.removeDialog(3);
		owner.pendingTask = null; owner.pendingTrack = null;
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio216123 owner;
	final AudioItem item;
}
