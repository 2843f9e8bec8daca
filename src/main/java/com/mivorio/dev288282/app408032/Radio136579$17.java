/*
 * Shows the track-info dialog for one audio item with only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev288282.app408032;

final class Radio136579$17 implements Runnable {
	
	private final AudioItem audioItem;

	Radio136579$17(Radio136579 activity, AudioItem item) {
		radio = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.finishTrackInfoRequest();
		// Unlike the lookup callback, prepareTrackInfoDialog runs here before the fields are set.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio136579 radio;
}
