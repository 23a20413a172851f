package com.bribera.nadadering.arenaofvalor;

final class Audio445037$16 implements ItemFetcher.ResultCallback
{
    final Audio445037 this$0;
    final AudioItem val$item;
    
    Audio445037$16(final Audio445037 audio445037, final AudioItem item) {
        this.this$0 = audio445037;
        this.val$item = item;
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        // Passes the result on together with the item captured when the fetch started.
        Audio445037.access$3300(this.this$0, this.val$item, itemResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the bad HTML; other error codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
