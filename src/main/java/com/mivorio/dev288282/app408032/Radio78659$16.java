/*
 * Track-info callback for one AudioItem: it closes dialog 3, refills the activity's track-info
 * fields from the item and the lookup result, and then shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78659$16 implements TrackInfoCallback {

	Radio78659$16(Radio78659 radio1, AudioItem audio) {
		super();
		radio = radio1;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio78659.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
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
