/*
 * Fills the outer screen's track-info fields from a track-info result for one item, then removes
 * dialog 3 and shows dialog 2; the title and description come from the item.
 */
package com.mivorio.dev288282.app408032;

final class Radio136575_TrackInfoCallback implements TrackInfoCallback {
	final Radio136575 outer;
	final AudioItem item;

	Radio136575_TrackInfoCallback(Radio136575 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog still shows the title and
		// description.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = ""; //$NON-NLS-1$
			outer.trackInfoAlbum = ""; //$NON-NLS-1$
			outer.trackInfoYear = ""; //$NON-NLS-1$
		}
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
