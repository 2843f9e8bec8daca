/*
 * Fills the outer Radio78606's track-info fields for one item when TrackInfoCallback delivers,
 * removing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev288282.app408032;

final class Radio78606$16 implements TrackInfoCallback {
	final Radio78606 outer;
	final AudioItem item;

	Radio78606$16(Radio78606 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio78606.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio78606.access$5000(this.outer);
		this.outer.showingTrackInfo = true;

		Radio78606.access$5400(this.outer);
		this.outer.showDialog(2);
	}
}
