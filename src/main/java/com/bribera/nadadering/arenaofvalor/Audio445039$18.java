package com.bribera.nadadering.arenaofvalor;

final class Audio445039$18 implements Runnable {
	final AudioItem item;
	final Audio445039 this$0;

	Audio445039$18(Audio445039 audio445039, AudioItem audioitem) {
		this$0 = audio445039;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same outcome as the track-info listener, but with no metadata: only the title and
		// description are filled.
		this$0.removeDialog(3);
		this$0.demoVolumeControlStream();
		this$0.savePlayState();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.checkCoverArt();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
