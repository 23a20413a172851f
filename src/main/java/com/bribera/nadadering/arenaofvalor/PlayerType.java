package com.bribera.nadadering.arenaofvalor;

/** How tracks are played: streamed by the playback service. */
public enum PlayerType {
    STREAM
}
