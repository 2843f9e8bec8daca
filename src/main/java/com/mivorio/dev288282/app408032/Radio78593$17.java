/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description, after
 * removing dialog 3.
 */
package com.mivorio.dev288282.app408032;

final class Radio78593$17 implements Runnable
{
  final Radio78593 radio;
  final AudioItem item;

  Radio78593$17(Radio78593 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio78593.access$5200(this.radio);
    Radio78593.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Blank strings, not null, clear every field the item cannot supply, the same as the
    // null-TrackInfo path in Radio78593$16.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio78593.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
