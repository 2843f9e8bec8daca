/*
 * Fills Radio78655's track-info fields for one track when a TrackInfo lookup returns, then removes
 * dialog 3 and shows dialog 2. Title and description come from the track. Artist, album and year
 * come from the result, or are set blank when it is null.
 */
package com.mivorio.dev288282.app408032;

final class Radio78655$16 implements TrackInfoCallback {
	final AudioItem	track;
	final Radio78655 radio;

	Radio78655$16(Radio78655 radio, AudioItem item) {
		this.radio = radio;
		this.track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio78655.resetTrackInfoViews(this.radio);
		this.radio.trackInfoTitle = this.track.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		Radio78655.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio78655.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
