/*
 * Fills the Radio92610 track-info fields from a TrackInfo result and shows the track-info dialog.
 * The item's own title and description are always used, while artist, album and year come from the
 * result, or become empty strings when it is null.
 */
package com.mivorio.dev288282.app408032;

final class Radio92610$16
		implements TrackInfoCallback {
	final Radio92610 radio;
	final AudioItem item;
	
	Radio92610$16(Radio92610 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	    this.radio.removeDialog(3);
	    this.radio.clearTrackInfoState();
	    this.radio.trackInfoTitle = this.item.title;
	    if(trackInfo != null) {
		    this.radio.trackInfoArtist = trackInfo.artist;
		    this.radio.trackInfoAlbum = trackInfo.album;
		    this.radio.trackInfoYear = trackInfo.year;
		} else {
		    this.radio.trackInfoArtist = "";
		    this.radio.trackInfoAlbum = "";
		    this.radio.trackInfoYear = "";
		}
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;
	    // Views are refreshed only after every field is set, and showingTrackInfo is raised before
	    // the controls update.
	    this.radio.updateTrackInfoViews();
	    this.radio.showingTrackInfo = true;
	    this.radio.updateTrackInfoControls();
	    this.radio.showDialog(2);
    }
}
