/*
 * Handles the result of a track info lookup for one AudioItem. It removes dialog 3, fills the
 * Radio78624 trackInfo fields from the item and the lookup result, clears the Shoutcast field,
 * marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78624$16
  implements TrackInfoCallback
{
  final Radio78624 radio;
  final AudioItem item;

  Radio78624$16(Radio78624 this$0, AudioItem paramAudioItem)
  {
    this.radio = this$0;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio78624.access$5200(this.radio);

    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year instead of leaving the values from an earlier
    // track.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio78624.access$5000(this.radio);
    this.radio.trackInfoShowing = true;

    Radio78624.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
