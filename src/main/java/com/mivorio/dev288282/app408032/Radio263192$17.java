/*
 * Closes dialog 3 and shows dialog 2 using only the captured item's title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.mivorio.dev288282.app408032;

final class Radio263192$17 implements Runnable {
 	final /* synthetic */ Radio263192 radio;
 	final /* synthetic */ AudioItem anonymousCurrentItem;

 	Radio263192$17(final Radio263192 radio, final AudioItem anonymousCurrentItem) {
 		this.radio = radio;
 		this.anonymousCurrentItem = anonymousCurrentItem;
 	}

 	/**
 	 * Same result as a null trackInfo.
 	 */
 	@Override
 	public final void run() {
 		this.radio.removeDialog(3);
 		Radio263192.clearTrackInfo(this.radio);
 		this.radio.trackInfoTitle = this.anonymousCurrentItem.title;
 		this.radio.trackInfoArtist = "";
 		this.radio.trackInfoAlbum = "";
 		this.radio.trackInfoYear = "";
 		this.radio.trackInfoShoutcast = "";
 		this.radio.trackInfoDescription = this.anonymousCurrentItem.description;
 		Radio263192.refreshTrackInfoViews(this.radio);
 		this.radio.showingTrackInfo = true;
 		// Refreshing the views and preparing the dialog come before showDialog, so dialog 2 opens
 		// with the new values.
 		Radio263192.prepareTrackInfoDialog(this.radio);
 		this.radio.showDialog(2);
 	}
}
