package com.bribera.nadadering.arenaofvalor;

import android.content.Context;

/** The listener's playback settings; streaming is the only player. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
