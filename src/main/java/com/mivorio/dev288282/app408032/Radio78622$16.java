/*
 * Fills the radio's track-info fields for one AudioItem when track details arrive, then opens
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from trackInfo or are empty when it is null, and the shoutcast field is always
 * empty.
 */
package com.mivorio.dev288282.app408032;

final class Radio78622$16 implements TrackInfoCallback {
  Radio78622$16(final Radio78622 radio78622, final AudioItem item) {
    this.radio = radio78622;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    Radio78622.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio78622.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio78622.access$5400(this.radio);
    this.radio.showDialog(2);
  }

  final Radio78622 radio;
  final AudioItem item;
}
