package com.bribera.nadadering.arenaofvalor;

final class Audio445036$18
	implements Runnable
{
	final Audio445036 audio;
	final AudioItem item;
	
	Audio445036$18(final Audio445036 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This is the fallback used when no metadata is available: only the item's title and
		// description are shown.
		this.audio.removeDialog(3);
		Audio445036.resetTrackInfo(this.audio);

		// Here the dialog is prepared before the fields are set, and refreshTrackInfo then applies
		// them.
		Audio445036.prepareTrackInfoDialog(this.audio);

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		Audio445036.refreshTrackInfo(this.audio);

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
