/*
 * Shows track info for one AudioItem without a lookup result: after removing dialog 3 it sets
 * title and description from the item, blanks the other track-info fields, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78599$17 implements Runnable {
    final Radio78599 owner;
    final AudioItem item;

    Radio78599$17(Radio78599 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Radio78599.access$5200(owner);
        Radio78599.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio78599.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
