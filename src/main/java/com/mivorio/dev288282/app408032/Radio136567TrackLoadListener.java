/*
 * Routes MediaFetcher results for one AudioItem to its owner: a load goes to showTrackInfo, and
 * errors -3 and -1 keep the returned html in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio136567TrackLoadListener implements MediaFetcher.ResultListener {

  final Radio136567 owner;
  final AudioItem item;

  Radio136567TrackLoadListener(Radio136567 owner, AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String html, int error) {
    switch (error) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
    }
  }

  @Override
  public final void onLoaded(LoadResult res) {
    owner.showTrackInfo(item, res);
  }
}
