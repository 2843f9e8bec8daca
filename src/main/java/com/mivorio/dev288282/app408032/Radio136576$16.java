/*
 * Once track info arrives for an item, removes dialog 3 and resets the radio's track-info state.
 * It then fills title and description from the item, and artist, album and year from the result,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136576$16
  implements TrackInfoCallback
{
  final Radio136576 radio;
  final AudioItem item;

  Radio136576$16(Radio136576 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio136576.resetTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio136576.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio136576.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
