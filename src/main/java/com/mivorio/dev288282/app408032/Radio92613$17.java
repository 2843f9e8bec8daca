/*
 * Shows the track info dialog for one item using only its title and description. It follows the
 * same steps as the track info callback does for a null result, with the artist, album, year and
 * shoutcast fields set empty.
 */
package com.mivorio.dev288282.app408032;

final class Radio92613$17 implements Runnable
{
    final Radio92613 this$0;
    final AudioItem item;
    
        Radio92613$17(Radio92613 radio, AudioItem audioItem)
        {
            this.this$0 = radio;
            this.item = audioItem;
        }

        @Override
        public final void run()
        {
            this.this$0.removeDialog(3);
            Radio92613.resetTrackInfoState(this.this$0);
            this.this$0.trackInfoTitle = this.item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.item.description;
            Radio92613.refreshTrackInfo(this.this$0);
            // The flag is set before the dialog is prepared, as in the callback.
            this.this$0.showingTrackInfo = true;
            Radio92613.prepareTrackInfoDialog(this.this$0);
            this.this$0.showDialog(2);
        }
}
