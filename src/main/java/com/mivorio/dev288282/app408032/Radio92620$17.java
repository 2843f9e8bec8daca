package com.mivorio.dev288282.app408032;

/**
 * Runnable that shows the track-info view for one AudioItem using only the item's own title and
 * description, with artist, album, year and Shoutcast fields left empty. It closes dialog 3,
 * applies the fields and opens dialog 2.
 */
final class Radio92620$17 implements Runnable
{
   final Radio92620 this$0;
   final AudioItem val$getTrackInfoItem;

   Radio92620$17(Radio92620 radio, AudioItem audioItem)
   {
      this.this$0 = radio;
      this.val$getTrackInfoItem = audioItem;
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      // Here the refresh runs right after the reset, before the fields are filled and before
      // showingTrackInfo is set.
      this.this$0.refreshTrackInfoState();
      this.this$0.trackInfoTitle = this.val$getTrackInfoItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$getTrackInfoItem.description;
      this.this$0.applyTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
