package com.bribera.nadadering.arenaofvalor;

final class Audio445036$17
	implements TrackInfoListener
{
	final Audio445036 audio;
	final AudioItem item;
	
	Audio445036$17(final Audio445036 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before dialog 2 opens, so the two are never shown together.
		this.audio.removeDialog(3);
		Audio445036.resetTrackInfo(this.audio);

		this.audio.trackInfoTitle = this.item.title;

		// Without track info, the fields are blanked so values from an earlier track do not show.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		// The fields are refreshed from the values set above before the dialog is prepared and
		// shown.
		Audio445036.refreshTrackInfo(this.audio);

		this.audio.showingTrackInfo = true;

		Audio445036.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}
}
