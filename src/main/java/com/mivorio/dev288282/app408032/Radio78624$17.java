/*
 * Shows the details for one AudioItem without any lookup result. It removes dialog 3, takes the
 * title and description from the item, blanks the artist, album, year and Shoutcast fields, marks
 * track info as showing and opens dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78624$17
  implements Runnable
{
  final Radio78624 radio;
  final AudioItem item;

  Radio78624$17(Radio78624 this$0, AudioItem paramAudioItem)
  {
    this.radio = this$0;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio78624.access$5200(this.radio);
    Radio78624.access$5400(this.radio);

    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio78624.access$5000(this.radio);
    this.radio.trackInfoShowing = true;

    this.radio.showDialog(2);
  }
}
