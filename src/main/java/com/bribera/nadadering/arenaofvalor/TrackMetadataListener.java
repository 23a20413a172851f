package com.bribera.nadadering.arenaofvalor;

/** Told the tags read from a track; null when none could be read. */
public interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
