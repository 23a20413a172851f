package com.bribera.nadadering.arenaofvalor;

import android.widget.Toast;

final class Audio445037$19 implements Runnable
{
    final Audio445037 this$0;

    Audio445037$19(final Audio445037 audio445037) {
        this.this$0 = audio445037;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 before the toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
