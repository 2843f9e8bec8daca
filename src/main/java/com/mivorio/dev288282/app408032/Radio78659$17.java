/*
 * Shows dialog 2 for one AudioItem with only its title and description after closing dialog 3,
 * leaving the other fields blank just like the null-result path of Radio78659$16.
 */
package com.mivorio.dev288282.app408032;

final class Radio78659$17 implements Runnable {

	Radio78659$17(Radio78659 radio1, AudioItem audio) {
		super();
		radio = radio1;
		item = audio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio78659.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78659.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio78659.updateTrackInfoDialog(radio);
		radio.showDialog(2);
	}

	final Radio78659 radio;
	final AudioItem item;
}
