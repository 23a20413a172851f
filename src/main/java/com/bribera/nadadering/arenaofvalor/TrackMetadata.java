package com.bribera.nadadering.arenaofvalor;

/** The tags of a track's file. */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
