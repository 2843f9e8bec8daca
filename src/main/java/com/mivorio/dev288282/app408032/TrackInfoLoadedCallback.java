/*
 * Copies the item's title and description and any loaded artist, album and year into the owner's
 * track-info fields, clears the shoutcast field, then refreshes the view and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev288282.app408032;

/**
 * Callback which clears dialogs when track info is loaded
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {
	
	final Radio136568 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio136568 owner, AudioItem item) {
		this.owner= owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		
    	owner.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings, so the view gets strings,
		// not null.
		if(trackInfo != null){
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	}else{
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";    			
    	}
		owner. trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.refreshTrackInfoView();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
