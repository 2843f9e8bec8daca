package com.mivorio.dev288282.app408032;

final class TrackInfoResultCallback implements TrackInfoCallback {

	TrackInfoResultCallback(Radio216123 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)  {
		// Dialog 2 opens even when trackinfo is null. Artist, album and year are then blank. Title
		// and description always come from the item.
		owner.removeDialog(3);
		Radio216123.refreshTrackInfoView(owner);
		owner.trackInfoTitle = item.c;
		// Fields are filled before resetTrackInfo here.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.c;
			owner.trackInfoAlbum = trackinfo.d;
			owner.trackInfoYear = trackinfo.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		Radio216123.prepareTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		Radio216123.resetTrackInfo(owner);
		owner.showDialog(2);
	}

	final Radio216123 owner;
	final AudioItem item;
}
