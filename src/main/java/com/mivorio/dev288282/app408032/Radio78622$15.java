/*
 * Forwards a media fetch result for one AudioItem to Radio78622.access$3100 together with the
 * radio and item. Of the errors, only codes -3 and -1 are kept, with their text stored in
 * lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio78622$15 implements MediaFetcher.ResultListener {
  Radio78622$15(final Radio78622 radio78622, final AudioItem item) {
    this.radio = radio78622;
    this.item = item;
  }

  @Override public final void onResult(final LoadResult loadResult) {
    Radio78622.access$3100(this.radio, this.item, loadResult);
  }

  @Override public final void onError(final String s, final int errorCode) {
    if ((errorCode != -3) && (errorCode != -1)) return;
    this.radio.lastBadHtml = s;
  }

  final Radio78622 radio;
  final AudioItem item;
}
