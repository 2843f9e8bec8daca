/*
 * Fills the activity's track-info fields for one audio item from a lookup result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136579$16 implements TrackInfoCallback {
	
	private final AudioItem audioItem;

	Radio136579$16(Radio136579 activity, AudioItem item) {
		radio = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.finishTrackInfoRequest();
		radio.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} 
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio136579 radio;
}
