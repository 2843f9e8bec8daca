/*
 * Runnable that dismisses dialog 3 and shows dialog 2 for an AudioItem with only its title and
 * description, setting artist, album, year and trackShoutcast to empty strings.
 */
package com.mivorio.dev288282.app408032;

final class Radio78603$17
  implements Runnable
{
  final Radio78603 this$0;
  final AudioItem val$a;

  Radio78603$17(Radio78603 paramRadio78603, AudioItem paramAudioItem)
  {
    this$0 = paramRadio78603;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio78603.access$5200(this$0);
    Radio78603.access$5400(this$0);
    this$0.trackTitleText = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$a.description;
    Radio78603.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
