/*
 * Receives track details for one AudioItem and closes dialog 3 and the pending lookup. It takes
 * title and description from the item and artist, album and year from the result, then opens
 * dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136567TrackInfoLoadCallback implements TrackInfoCallback {

  private final Radio136567 owner;
  private final AudioItem item;

  Radio136567TrackInfoLoadCallback(Radio136567 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.cancelTrackInfoLoad();
    owner.trackTitle = item.title;
    // A null result leaves those three fields empty.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.updateTrackInfo();
    owner.showingTrackInfo = true;
    owner.removeTrackInfoDialog();
    owner.showDialog(2);
  }
}
