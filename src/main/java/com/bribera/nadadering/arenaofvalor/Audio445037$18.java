package com.bribera.nadadering.arenaofvalor;

final class Audio445037$18 implements Runnable
{
    final Audio445037 this$0;
    final AudioItem val$item;
    
    Audio445037$18(final Audio445037 audio445037, final AudioItem item) {
        this.this$0 = audio445037;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio445037.access$5300(this.this$0);
        Audio445037.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Fallback when no info is available: only the title and description come from the item.
        // The rest are cleared so earlier values are not shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio445037.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
