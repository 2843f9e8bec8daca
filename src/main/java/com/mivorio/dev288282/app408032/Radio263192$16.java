/*
 * Fills the owning Radio263192's track-info fields when track info arrives. It closes dialog 3,
 * clears the old info, and takes the title and description from the captured AudioItem. Artist,
 * album and year come from trackInfo, or are empty strings when it is null. Finally it refreshes
 * the views, sets showingTrackInfo, and prepares and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio263192$16 implements TrackInfoCallback {
 	final /* synthetic */ Radio263192 radio;
 	final /* synthetic */ AudioItem anonymousCurrentItem;

 	Radio263192$16(final Radio263192 radio, final AudioItem anonymousCurrentItem) {
 		this.radio = radio;
 		this.anonymousCurrentItem = anonymousCurrentItem;
 	}

 	@Override
 	public final void onTrackInfo(final TrackInfo trackInfo) {
 		this.radio.removeDialog(3);
 		// Clearing first means no values from a previous track survive into fields that are
 		// assigned below.
 		Radio263192.clearTrackInfo(this.radio);
 		this.radio.trackInfoTitle = this.anonymousCurrentItem.title;
 		if (trackInfo != null) {
 			this.radio.trackInfoArtist = trackInfo.artist;
 			this.radio.trackInfoAlbum = trackInfo.album;
 			this.radio.trackInfoYear = trackInfo.year;
 		}
 		else {
 			this.radio.trackInfoArtist = "";
 			this.radio.trackInfoAlbum = "";
 			this.radio.trackInfoYear = "";
 		}
 		this.radio.trackInfoShoutcast = "";
 		this.radio.trackInfoDescription = this.anonymousCurrentItem.description;
 		Radio263192.refreshTrackInfoViews(this.radio);
 		this.radio.showingTrackInfo = true;
 		Radio263192.prepareTrackInfoDialog(this.radio);
 		this.radio.showDialog(2);
 	}
}
