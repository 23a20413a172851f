package com.bribera.nadadering.arenaofvalor;

final class Audio445039$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio445039 this$0;

	Audio445039$17(Audio445039 audio445039, AudioItem audioitem) {
		this$0 = audio445039;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown. The track fields are all set first, so the
		// dialog reads the new values.
		this$0.removeDialog(3);
		this$0.demoVolumeControlStream();
		this$0.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if (ti != null) {
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.checkCoverArt();
		this$0.showingTrackInfo = true;
		this$0.savePlayState();
		this$0.showDialog(2);
	}
}
