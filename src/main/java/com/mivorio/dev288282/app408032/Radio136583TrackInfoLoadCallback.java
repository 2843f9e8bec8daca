/*
 * Receives a lookup result for one AudioItem and moves a Radio136583 owner from the waiting dialog
 * 3 to the info dialog 2. The fields come from two sources: artist, album and year from the
 * TrackInfo, and title and description from the item.
 */
package com.mivorio.dev288282.app408032;

final class Radio136583TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio136583 owner;
	final AudioItem item;
	
	Radio136583TrackInfoLoadCallback(Radio136583 outer, AudioItem item) {
		owner = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo songInfo) {
	    // Dialog 3 waits for track info, dialog 2 shows it
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
	    
	    // Title and description always come from the item, whatever songInfo holds.
	    owner.trackInfoTitle = item.title;
	    
	    // A null result still opens dialog 2, with empty artist, album and year.
	    if (songInfo != null) {
		    owner.trackInfoArtist = songInfo.artist;
		    owner.trackInfoAlbum = songInfo.album;
		    owner.trackInfoYear = songInfo.year;
	    }
	    else {
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
	    }

	    // The shoutcast field is always cleared on this path.
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    
	    owner.applyTrackInfo();
	    
	    owner.showingTrackInfo = true;    					    		
	    // Here refreshTrackInfoState runs after showingTrackInfo is set.
	    // Radio136583ShowTrackInfoRunnable calls it before any field is written.
	    owner.refreshTrackInfoState();

	    owner.showDialog(2);
	}

}
