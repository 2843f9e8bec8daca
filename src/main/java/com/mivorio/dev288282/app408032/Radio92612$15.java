/*
 * Passes a fetch result for the captured item to showTrackInfo; on error, it may keep the failing
 * URL in lastBadUrl.
 */
package com.mivorio.dev288282.app408032;

final class Radio92612$15 implements MediaFetcher.ResultListener {
  final Radio92612 radio;
  final AudioItem val$item;
  
  Radio92612$15(Radio92612 radio, AudioItem item){
    this.radio = radio;
    this.val$item = item;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.radio.showTrackInfo(this.val$item, result);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 record the URL; any other code is dropped.
    if ((errorCode != -3) && (errorCode != -1)) {
      return;
    }
    this.radio.lastBadUrl = url;
  }
}
