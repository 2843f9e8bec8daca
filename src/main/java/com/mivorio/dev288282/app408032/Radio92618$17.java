/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast cleared; it takes the same steps as Radio92618$16 does when it
 * gets no TrackInfo.
 */
package com.mivorio.dev288282.app408032;

final class Radio92618$17 implements Runnable {

	Radio92618$17(Radio92618 radio92618, AudioItem audioitem)

	{
		outer = radio92618;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.dismissLoadingSpinner();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoLabels();
		outer.showingTrackInfo = true;
		outer.saveTrackInfoState();
		outer.showDialog(2);
	}

	final Radio92618 outer;
	final AudioItem item;
}
