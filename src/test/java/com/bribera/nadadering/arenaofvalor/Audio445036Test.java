package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio445036Test extends ScreenTest<Audio445036> {
    @Override
    Class<Audio445036> screenClass() {
        return Audio445036.class;
    }

    @Test
    public void aFailedStreamStatusIsNotFetchedAgain() throws Exception {
        assertEquals(1, statusFetchesForAFailingStream());
    }

    @Override
    void handOver(Playlist playlist) {
        Audio445036_PlaylistManager.setCurrentPlaylist(playlist);
        send(Audio445036_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    }
}
