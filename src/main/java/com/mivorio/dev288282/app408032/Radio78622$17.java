/*
 * Shows dialog 2 for an AudioItem with only its title and description, after removing dialog 3 and
 * clearing artist, album, year and shoutcast.
 */
package com.mivorio.dev288282.app408032;

final class Radio78622$17 implements Runnable {
  Radio78622$17(final Radio78622 radio78622, final AudioItem item) {
    this.radio = radio78622;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio78622.access$5200(this.radio);
    Radio78622.access$5400(this.radio);
    // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are filled.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio78622.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }

  final Radio78622 radio;
  final AudioItem item;
}
