package com.mivorio.dev288282.app408032;

final class Radio136581$17
implements Runnable {
    final /* synthetic */ Radio136581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio136581$17(Radio136581 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio136581.access$5200(this.this$0);
        Radio136581.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio136581.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
