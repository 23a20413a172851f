package com.bribera.nadadering.arenaofvalor;

/** A live stream's status as its server reports it; empty() when none could be had. */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int listenerLimit;
    public int bitrate;
    String description = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** What the stream plays now; never null. */
    public String getDescription() {
        return description;
    }
}
