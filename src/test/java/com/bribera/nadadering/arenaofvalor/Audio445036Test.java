/*
 * Runs the shared ScreenTest cases against Audio445036, plus two checks: a failing stream's status
 * is fetched only once, and track info requested while the list loads still opens after a
 * rotation.
 */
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

    @Test
    public void trackInfoAskedForWhileTheListLoadsOpensAfterARotation() throws Exception {
        // Asks for the first row's track info, then records LOADING in the manager's preferences
        // so that the recreated screen finds the list still loading.
        host.pickFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        screen.getSharedPreferences("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager", 0).edit()
                .putString("STATUS", LoadStatus.LOADING.name()).commit();
        controller.recreate();
        screen = controller.get();
        // Android shows the saved loading dialog again; Robolectric restores no managed dialog.
        screen.showDialog(3);
        // Runs the pending work, after which the info dialog must show the first track's title.
        host.run();
        assertEquals(track(0), shownTrackInfo(R.id.title_text).getText().toString());
    }

    @Override
    void handOver(Playlist playlist) {
        Audio445036_PlaylistManager.setCurrentPlaylist(playlist);
        send(Audio445036_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    }
}
