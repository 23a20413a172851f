/*
 * Runs the shared ScreenTest cases against Audio445034, handing a playlist over by setting it on
 * that screen's playlist manager and sending its playlist-loaded broadcast.
 */
package com.bribera.nadadering.arenaofvalor;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio445034Test extends ScreenTest<Audio445034> {
    @Override
    Class<Audio445034> screenClass() {
        return Audio445034.class;
    }

    @Override
    void handOver(Playlist playlist) {
        Audio445034_PlaylistManager.setCurrentPlaylist(playlist);
        send(Audio445034_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    }
}
