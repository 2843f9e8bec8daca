/*
 * Callback that fills the owning Radio92620's track-info fields from one AudioItem and a TrackInfo
 * result, then closes dialog 3 and shows dialog 2. The title and description always come from the
 * item, and a null TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev288282.app408032;

final class Radio92620$16 implements TrackInfoCallback
{
    final Radio92620 this$0;
    final AudioItem val$getTrackInfoItem;
    
    Radio92620$16(Radio92620 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$getTrackInfoItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The reset comes before the fields are filled, so values from an earlier item are not
        // carried over.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$getTrackInfoItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the TrackInfo contains.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$getTrackInfoItem.description;
        this.this$0.applyTrackInfo();
        // showingTrackInfo is set before refreshTrackInfoState, so the refresh sees it as true.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoState();
        this.this$0.showDialog(2);
    }
}
