/*
 * Callback that fills the Radio78593 track-info fields from a loaded TrackInfo and its AudioItem,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78593$16 implements TrackInfoCallback
{
  final Radio78593 radio;
  final AudioItem item;

  Radio78593$16(Radio78593 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio78593.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year blanked so nothing is
    // left from an earlier track.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, and the description comes from the item, not from the
    // TrackInfo.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio78593.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio78593.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
