/*
 * Handles track info that arrives for one audio item. It removes dialog 3 and resets the
 * activity's track info. It then fills the title and description from the item and the artist,
 * album and year from the info, saves the list position and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136578$16 implements TrackInfoCallback {

	Radio136578$16(final Radio136578 radio, final AudioItem audioItem) {
		radio136578 = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio136578.removeDialog(3);
		Radio136578.resetTrackInfo(radio136578);
		radio136578.trackInfoTitle = item.title;
		// A null info gives empty strings rather than nulls, so updateTrackInfo always receives
		// strings for these fields.
		if (info != null) {
			radio136578.trackInfoArtist = info.artist;
			radio136578.trackInfoAlbum = info.album;
			radio136578.trackInfoYear = info.year;
		} else {
			radio136578.trackInfoArtist = "";
			radio136578.trackInfoAlbum = "";
			radio136578.trackInfoYear = "";
		}
		radio136578.trackInfoShoutcast = "";
		radio136578.trackInfoDescription = item.description;
		Radio136578.updateTrackInfo(radio136578);
		radio136578.showingTrackInfo = true;
		Radio136578.saveListPosition(radio136578);
		radio136578.showDialog(2);
	}

	final Radio136578 radio136578;
	final AudioItem item;
}
