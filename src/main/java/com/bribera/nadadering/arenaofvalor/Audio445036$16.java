package com.bribera.nadadering.arenaofvalor;

final class Audio445036$16
	implements MetadataFetchTask.ResultCallback
{
	final Audio445036 audio;
	final AudioItem item;
	
	Audio445036$16(final Audio445036 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ItemResult result)
	{
		// The result is handed to the activity to be shown.
		Audio445036.showTrackInfoAsync(this.audio, this.item, result);
	}

	@Override
	public final void onError(final String html, final int resultCode)
	{
		// Code -1 falls through to -3, and both keep the HTML. Other codes are ignored.
		switch (resultCode)
		{
			case -1:
			this.audio.lastHtml = html;
			
			case -3:
			this.audio.lastHtml = html;
		}
	}
}
