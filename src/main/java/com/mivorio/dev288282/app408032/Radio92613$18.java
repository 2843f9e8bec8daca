/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev288282.app408032;

import android.widget.Toast;

final class Radio92613$18 implements Runnable
{
    final Radio92613 this$0;
    
        Radio92613$18(Radio92613 radio)
        {
            this.this$0 = radio;
        }

        @Override
        public final void run()
        {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
}
