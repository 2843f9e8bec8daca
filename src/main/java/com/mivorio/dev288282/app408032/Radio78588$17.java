/*
 * Shows track info with no lookup result: it removes dialog 3, keeps only the item's title and
 * description, applies them and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio78588$17 implements Runnable {
    final Radio78588 this$0;
    final AudioItem    val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Here refreshTrackInfoState runs before the fields are filled and before showingTrackInfo
        // is set.
        this$0.refreshTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio78588$17(final Radio78588 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
