/*
 * Callback that fills the activity's track-info fields from a TrackInfo result and the item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136571$16 implements TrackInfoCallback {
	Radio136571$16(Radio136571 radio136570, AudioItem item) {
		this.radio136570 = radio136570;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio136570.removeDialog(3);

		Radio136571.resetTrackInfoState(radio136570);

		radio136570.trackInfoTitle = item.title;

		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			radio136570.trackInfoArtist = info.artist;
			radio136570.trackInfoAlbum = info.album;
			radio136570.trackInfoYear = info.year;
		} else {
			radio136570.trackInfoArtist = "";
			radio136570.trackInfoAlbum = "";
			radio136570.trackInfoYear = "";
		}

		radio136570.trackInfoShoutcast = "";
		radio136570.trackInfoDescription = item.description;
		// The views are refreshed only after every field is assigned; showingTrackInfo is set
		// before the display is prepared and shown.
		Radio136571.refreshTrackInfoViews(radio136570);
		radio136570.showingTrackInfo = true;
		Radio136571.prepareTrackInfoDisplay(radio136570);
		radio136570.showDialog(2);
	}

	final Radio136571 radio136570;
	final AudioItem item;

}
