/*
 * Shows dialog 2 for one audio item using only its title and description, with every other track
 * info field blank. It removes dialog 3 and saves the list position before filling the fields.
 */
package com.mivorio.dev288282.app408032;

final class Radio136578$17
implements Runnable {

	Radio136578$17(final Radio136578 radio, final AudioItem audioItem) {
		radio136578 = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio136578.removeDialog(3);
		Radio136578.resetTrackInfo(radio136578);
		Radio136578.saveListPosition(radio136578);
		radio136578.trackInfoTitle = item.title;
		radio136578.trackInfoArtist = "";
		radio136578.trackInfoAlbum = "";
		radio136578.trackInfoYear = "";
		radio136578.trackInfoShoutcast = "";
		radio136578.trackInfoDescription = item.description;
		Radio136578.updateTrackInfo(radio136578);
		radio136578.showingTrackInfo = true;
		radio136578.showDialog(2);
	}

	final Radio136578 radio136578;
	final AudioItem item;
}
