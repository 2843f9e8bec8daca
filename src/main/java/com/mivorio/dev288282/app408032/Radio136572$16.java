/*
 * Track info callback for one audio item: it closes dialog 3, stops pending track info runnables,
 * fills the outer track info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136572$16 implements TrackInfoCallback {

	final Radio136572 outer;
	final AudioItem audioItem;

	Radio136572$16(Radio136572 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRunnables();
		outer.trackInfoTitle=audioItem.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if(trackInfo!=null){
			outer.trackInfoArtist=trackInfo.artist;
			outer.trackInfoAlbum=trackInfo.album;
			outer.trackInfoYear=trackInfo.year;
		}else{
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
		}
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		outer.showTrackInfoItems();
		outer.showingTrackInfo=true;
		outer.finishTrackInfoRequest();
		outer.showDialog(2);
	}
}
