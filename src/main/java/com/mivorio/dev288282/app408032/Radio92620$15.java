/*
 * Listener given to a StreamInfoTask2 load for one AudioItem: a successful result is passed to the
 * owning Radio92620's showTrackInfo, and only error codes -3 and -1 are acted on.
 */
package com.mivorio.dev288282.app408032;

final class Radio92620$15 implements StreamInfoTask2.LoadListener
{
   final Radio92620 this$0;
   final AudioItem val$getTrackInfoItem;

   Radio92620$15(Radio92620 radio, AudioItem audioItem)
   {
      this.this$0 = radio;
      this.val$getTrackInfoItem = audioItem;
   }

   @Override
   public final void onLoaded(StreamInfo loadResult)
   {
      this.this$0.showTrackInfo(this.val$getTrackInfoItem, loadResult);
   }

   @Override
   public final void onError(String content, int responseCode)
   {
      if(responseCode == -3 || responseCode == -1)
      {
        // The error content is kept in lastBadHtml; every other response code is ignored.
        this.this$0.lastBadHtml = content;
      }
   }
}
