package com.mivorio.dev288282.app408032;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 on the owning Radio92620 and tells the user that no track info
 * could be obtained.
 */
final class Radio92620$18 implements Runnable
{
    final Radio92620 this$0;
    
    Radio92620$18(Radio92620 radio) {
        this.this$0 = radio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
