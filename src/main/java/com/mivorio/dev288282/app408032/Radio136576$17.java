/*
 * Shows the track-info dialog for an item without any looked-up data. The title and description
 * come from the item, the other fields are blank, and the steps match the null-result path of
 * Radio136576$16.
 */
package com.mivorio.dev288282.app408032;

final class Radio136576$17
  implements Runnable
{
  final Radio136576 radio;
  final AudioItem item;

  Radio136576$17(Radio136576 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio136576.resetTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio136576.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio136576.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
