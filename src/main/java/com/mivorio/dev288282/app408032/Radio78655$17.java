/*
 * Runnable that shows Radio78655's track-info dialog for one track using only its title and
 * description. Artist, album, year and shoutcast are set blank, which is the same state the
 * TrackInfo callback produces for a null result.
 */
package com.mivorio.dev288282.app408032;

final class Radio78655$17 implements Runnable {

	final AudioItem	track;
	final Radio78655 radio;

	Radio78655$17(Radio78655 radio, AudioItem item) {
		this.radio = radio;
		this.track = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio78655.resetTrackInfoViews(this.radio);
		this.radio.trackInfoTitle = this.track.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		Radio78655.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio78655.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
