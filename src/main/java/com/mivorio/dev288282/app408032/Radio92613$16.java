/*
 * Callback bound to one audio item that fills the owner's track info fields and opens the track
 * info dialog. It removes dialog 3, resets state, takes the title and description from the item,
 * refreshes, then prepares and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92613$16 implements TrackInfoCallback
{
    final Radio92613 this$0;
    final AudioItem item;
    Radio92613$16(Radio92613 radio, AudioItem audioItem)
    {
        this.this$0 = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        Radio92613.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty.
        if (info == null){
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else{
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio92613.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio92613.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
