/*
 * Builds the track info for one AudioItem from the item alone and switches a Radio136583 owner
 * from the waiting dialog to the info dialog. It calls the owner's hooks in a fixed order:
 * resetTrackInfo, then refreshTrackInfoState, then the field writes, then applyTrackInfo, and
 * finally the flag and showDialog(2).
 */
package com.mivorio.dev288282.app408032;

final class Radio136583ShowTrackInfoRunnable implements Runnable {

	final Radio136583 owner;
	final AudioItem item;
	
	Radio136583ShowTrackInfoRunnable(Radio136583 outer, AudioItem item) {
		owner = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
	    // Dialog 3 waits for track info, dialog 2 shows it
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
	    
	    owner.refreshTrackInfoState();
	    
	    // Only the item's own title and description are shown. The other fields are cleared so
	    // values from an earlier lookup are not displayed.
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";

	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    
	    owner.applyTrackInfo();
	    
	    owner.showingTrackInfo = true;    					    		

	    owner.showDialog(2);
	}
}
