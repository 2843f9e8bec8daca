/*
 * Rebuilds the outer screen's track-info fields from the item alone, with artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136575_ResetTrackInfoRunnable implements Runnable {
	final Radio136575 outer;
	final AudioItem item;

	Radio136575_ResetTrackInfoRunnable(Radio136575 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = ""; //$NON-NLS-1$
		outer.trackInfoAlbum = ""; //$NON-NLS-1$
		outer.trackInfoYear = ""; //$NON-NLS-1$
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		// Set before prepareTrackInfoDialog and showDialog, the same order the track-info callback
		// uses.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
