package com.mivorio.dev288282.app408032;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Radio216123 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio216123.refreshTrackInfoView(owner);
		Radio216123.resetTrackInfo(owner);
		// Matches the callback's null case, except resetTrackInfo runs before the fields are set,
		// not after.
		owner.trackInfoTitle = item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		Radio216123.prepareTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio216123 owner;
	final AudioItem item;
}
