package com.mivorio.dev288282.app408032;

/**
 * Shows a certain track info in a dialog
 */
final class Radio136568ShowTrackInfoRunnable implements Runnable {
	
	final Radio136568 owner;
	final AudioItem item;
	
	Radio136568ShowTrackInfoRunnable(Radio136568 owner, AudioItem item) {
		this.owner= owner;
		this.item = item;
	}
	
	@Override
    public final void run() {
		owner.removeDialog(3);
    	owner.resetTrackInfo();
		// Unlike TrackInfoLoadedCallback, this never uses loaded artist, album or year.
    	owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";    			
		owner. trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;

    	owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}   			
}
