/*
 * Shows track info for the captured item. It takes artist, album and genre from the TrackInfo, or
 * empty strings when info is null, then applies and refreshes the views, removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92624$16 implements TrackInfoCallback { final Radio92624 outer; final AudioItem item; Radio92624$16(Radio92624 radio,AudioItem item) { outer = radio; this.item =item; }
	@Override
	public final void onTrackInfo(TrackInfo info) {

		outer.removeDialog(3);
		outer.clearPendingRequest();

		outer.infoTitle = (item.title);

		if (info != null) {
			outer.infoArtist = (info.artist);
			outer.infoAlbum = (info.album);
			outer.infoGenre = (info.genre);
		}

		else {
			outer.infoArtist = ("");
			outer.infoAlbum = ("");
			outer.infoGenre = ("");
		}

		// The comment is always cleared, and the description always comes from the item, not from
		// the TrackInfo.
		outer.infoComment = ("");
		outer.infoDescription = (item.description);

		outer.applyTrackInfo();

		outer.showingTrackInfo = (true);
		outer.refreshViews();
		outer.showDialog(2);
	}
}
