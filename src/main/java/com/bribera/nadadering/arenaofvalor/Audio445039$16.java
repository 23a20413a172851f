package com.bribera.nadadering.arenaofvalor;

final class Audio445039$16 implements Downloader.DownloadListener {
	final AudioItem item;
	final Audio445039 this$0;

	Audio445039$16(Audio445039 audio445039, AudioItem audioitem) {
		this$0 = audio445039;
		item = audioitem;
	}

	@Override
	public final void onError(String message, int code) {

		// Only codes -3 and -1 keep the message in lastHtml. Other error codes are dropped.
		if ((code == -3) || (code == -1)) {
			this$0.lastHtml = message;
		}
	}

	@Override
	public final void onResult(ItemResult itemresult) {
		this$0.handleItemResult(item, itemresult);
	}
}
