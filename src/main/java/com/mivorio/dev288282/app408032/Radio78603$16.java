/*
 * Callback that, once track info is ready for one AudioItem, dismisses dialog 3, fills the
 * screen's track fields from the item and the info, and shows dialog 2. A null info leaves artist,
 * album and year as empty strings rather than null, and trackShoutcast is always cleared.
 */
package com.mivorio.dev288282.app408032;

final class Radio78603$16
  implements TrackInfoCallback
{
  final Radio78603 this$0;
  final AudioItem val$a;

  Radio78603$16(Radio78603 paramRadio78603, AudioItem paramAudioItem)
  {
    this$0 = paramRadio78603;
    val$a = paramAudioItem;
  }

  @Override
  public final void onInfoReady(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Radio78603.access$5200(this$0);
    this$0.trackTitleText = val$a.title;
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$a.description;
    Radio78603.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio78603.access$5400(this$0);
    this$0.showDialog(2);
  }
}
