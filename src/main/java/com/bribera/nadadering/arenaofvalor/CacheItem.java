package com.bribera.nadadering.arenaofvalor;

/** One entry of the audio cache: a remote file's download state and its local copy. */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /** The local copy is kept. */
    public boolean pinned;
    /** The full path of the local copy, or "" when there is none. */
    public String fileName = "";
    /** The saved play position, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
