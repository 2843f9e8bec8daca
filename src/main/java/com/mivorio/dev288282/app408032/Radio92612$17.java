/*
 * Same effect as Radio92612$16 with a null TrackInfo, but run as a Runnable: dialog 3 and the
 * spinner go away, then the fields are set.
 */
package com.mivorio.dev288282.app408032;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Radio92612$17 implements Runnable {
  final Radio92612 radio;
  final AudioItem val$item;
  
  Radio92612$17(Radio92612 radio, AudioItem item){
    this.radio = radio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.hideRefreshSpinner();
    this.radio.resetTrackInfo();
    
    this.radio.trackInfoTitle = this.val$item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.val$item.description;
    
    // refreshTrackInfo runs only after every field is assigned, so it sees the complete set.
    this.radio.refreshTrackInfo();
    
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
