/*
 * Shows the track info dialog for one audio item with only its title and description, clearing the
 * other fields; it matches the callback's null-result path, except that finishTrackInfoRequest
 * runs before the fields are set.
 */
package com.mivorio.dev288282.app408032;

final class Radio136572$17 implements Runnable {

	final Radio136572 outer;
	final AudioItem audioItem;

	Radio136572$17(Radio136572 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRunnables();
		outer.finishTrackInfoRequest();
		outer.trackInfoTitle=audioItem.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		outer.showTrackInfoItems();
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
}
