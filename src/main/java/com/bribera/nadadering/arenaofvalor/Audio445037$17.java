package com.bribera.nadadering.arenaofvalor;

final class Audio445037$17 implements InfoCallback
{
    final Audio445037 this$0;
    final AudioItem val$item;
    
    Audio445037$17(final Audio445037 audio445037, final AudioItem item) {
        this.this$0 = audio445037;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.this$0.removeDialog(3);
        Audio445037.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Fields are blanked when no info is returned, so the dialog shows no values left over
            // from an earlier item.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio445037.access$5100(this.this$0);
        // Set before showDialog so dialog setup sees the track-info state.
        this.this$0.showingTrackInfo = true;
        Audio445037.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
