/*
 * Fills the track-info fields from a TrackInfo lookup for the captured item and opens dialog 2,
 * after removing dialog 3 and hiding the refresh spinner.
 */
package com.mivorio.dev288282.app408032;

final class Radio92612$16 implements TrackInfoCallback {
  final Radio92612 radio;
  final AudioItem val$item;
  
  Radio92612$16(Radio92612 radio, AudioItem item){
    this.radio = radio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.hideRefreshSpinner();
    this.radio.resetTrackInfo();
    
    this.radio.trackInfoTitle = this.val$item.title;
    // A null info sets artist, album and year to empty strings, while title and description always
    // come from the item.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.val$item.description;
    
    this.radio.refreshTrackInfo();
    
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
