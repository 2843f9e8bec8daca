/*
 * Runnable that shows the track-info dialog with only the item's title and description filled in,
 * taking the same steps as the track-info callback's null-info case.
 */
package com.mivorio.dev288282.app408032;

final class Radio136571$17 implements Runnable {
	Radio136571$17(Radio136571 radio136570, AudioItem item) {
		this.radio136570 = radio136570;
		this.item = item;
	}

	@Override
	public final void run() {
		radio136570.removeDialog(3);

		Radio136571.resetTrackInfoState(radio136570);

		radio136570.trackInfoTitle = item.title;
		// Assigning empty strings here means no artist, album, year or shoutcast values from an
		// earlier track stay in these fields.
		radio136570.trackInfoArtist = "";
		radio136570.trackInfoAlbum = "";
		radio136570.trackInfoYear = "";
		radio136570.trackInfoShoutcast = "";
		radio136570.trackInfoDescription = item.description;
		Radio136571.refreshTrackInfoViews(radio136570);
		radio136570.showingTrackInfo = true;
		Radio136571.prepareTrackInfoDisplay(radio136570);
		radio136570.showDialog(2);
	}

	final Radio136571 radio136570;
	final AudioItem item;

}
