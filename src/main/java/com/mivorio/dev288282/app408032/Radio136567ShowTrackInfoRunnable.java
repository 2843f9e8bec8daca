/*
 * Fills the owner's track fields from the AudioItem alone, keeping title and description and
 * blanking the rest, then closes dialog 3 and any earlier track info and opens dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio136567ShowTrackInfoRunnable implements Runnable {

  private final Radio136567 owner;
  private final AudioItem item;

  Radio136567ShowTrackInfoRunnable(Radio136567 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelTrackInfoLoad();
    owner.removeTrackInfoDialog();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.updateTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
