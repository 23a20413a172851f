package com.bribera.nadadering.arenaofvalor;

import android.widget.Toast;

final class Audio445039$19 implements Runnable {
	final Audio445039 this$0;

	Audio445039$19(Audio445039 audio445039) {
		this$0 = audio445039;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
