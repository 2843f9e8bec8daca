/*
 * Runs the same steps as the null-info path of Radio92624$16: it shows dialog 2 with only the
 * item's title and description, and clears artist, album, genre and comment.
 */
package com.mivorio.dev288282.app408032;

final class Radio92624$17 implements Runnable { final Radio92624 outer; final AudioItem item; Radio92624$17(Radio92624 radio,AudioItem item) { outer = radio; this.item =item; }
	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.clearPendingRequest();

		outer.infoTitle = (item.title);
		outer.infoArtist = ("");
		outer.infoAlbum = ("");
		outer.infoGenre = ("");
		outer.infoComment = ("");
		outer.infoDescription = (item.description);

		outer.applyTrackInfo();

		outer.showingTrackInfo = (true);
		outer.refreshViews();
		outer.showDialog(2);
	}
}
