/*
 * Callback that closes dialog 3 and the loading spinner, fills the track-info fields of Radio92618
 * for one AudioItem, saves that state and opens dialog 2. Title and description come from the
 * item; artist, album and year come from the TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev288282.app408032;

final class Radio92618$16 implements TrackInfoCallback {

	Radio92618$16(

	Radio92618 radio92618, AudioItem audioitem)
	{
		outer = radio92618;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.dismissLoadingSpinner();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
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
