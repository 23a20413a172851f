package com.bribera.nadadering.arenaofvalor;

import android.widget.Toast;

final class Audio445036$19
	implements Runnable
{
	final Audio445036 audio;
	
	Audio445036$19(final Audio445036 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
