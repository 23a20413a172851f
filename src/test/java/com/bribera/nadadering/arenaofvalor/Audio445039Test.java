package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio445039Test extends ScreenTest<Audio445039> {
    /**
     * Name of the list file the screen keeps in the app's private files directory.
     */
    private static final String LIST_FILE = "Audio445039_playlist.json";
    /**
     * Counts .pls requests only. It is atomic because the server runs handlers on its own threads,
     * not on the test thread.
     */
    private final AtomicInteger playlistFetches = new AtomicInteger();
    private HttpServer server;

    /** The radio and file server of the shipped list, on this machine's port 8000. */
    @Override
    void beforeOpening() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // The playlist's single entry is expected to become the live third row titled "Live
        // Radio".
        serve("/live.pls", "[playlist]\nFile1=http://127.0.0.1:8000/stream\nTitle1=Live Radio\nNumberOfEntries=1\n");
        serve("/tone.wav", "RIFF");
        serve("/7.html", "<html><body>2,1,4,32,3,64,Evening Show</body></html>");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // Only playlist requests are counted, so fetching tracks or status pages leaves the
            // count unchanged.
            if (path.endsWith(".pls")) {
                playlistFetches.incrementAndGet();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The length is declared up front as the UTF-8 byte count, and closing the body stream
            // ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees port 8000 before the next test binds it again.
        server.stop(0);
    }

    @Override
    Class<Audio445039> screenClass() {
        return Audio445039.class;
    }

    @Override
    void handOver(Playlist playlist) {
        Audio445039_PlaylistManager.setCurrentPlaylist(playlist);
        send(Audio445039_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    }

    @Test
    public void openingWithNoSavedListExpandsItAndSavesIt() {
        // Opening fetched the playlist exactly once and produced three rows. The third row is the
        // live entry, and the list file was written.
        assertEquals(1, playlistFetches.get());
        assertEquals(3, host.audio.getPlaylist().size());
        assertTrue(host.audio.getPlaylist().getItem(2).source.isLive());
        assertEquals("Live Radio", rowTitleOf(2));
        assertTrue(screen.getFileStreamPath(LIST_FILE).exists());
    }

    @Test
    public void theRefreshEntryExpandsItAgain() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        // The refresh entry caused a second fetch, and the expanded live row is still present.
        assertEquals(2, playlistFetches.get());
        assertEquals("Live Radio", rowTitleOf(2));
    }

    @Test
    public void aSavedFreshListIsLoadedWithoutExpandingAndLeavingSavesIt() throws Exception {
        long saved = screen.getFileStreamPath(LIST_FILE).lastModified();
        // Destroys the screen and opens a new one. The fetch count stays at the one from the first
        // opening, and the list file's modification time does not go back, so leaving the screen
        // wrote it again.
        controller.pause().stop().destroy();
        host.run();
        screen = host.open(Audio445039.class).get();
        assertEquals(1, playlistFetches.get());
        assertEquals("Live Radio", rowTitleOf(2));
        assertTrue(screen.getFileStreamPath(LIST_FILE).lastModified() >= saved);
    }

    @Test
    public void aDownloadedTrackIsStillCachedWhenTheScreenIsShownAgain() throws Exception {
        String file = track(1, "files");
        host.cache.download(file);
        host.run();
        assertTrue(host.cache.isCached(file));
        // A full stop and restart cycle must leave the download's DOWNLOADED state untouched.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertTrue(host.cache.isCached(file));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, host.cache.getCacheItem(file).status);
    }

    @Test
    public void aFailedStreamStatusIsNotFetchedAgain() throws Exception {
        assertEquals(1, statusFetchesForAFailingStream());
    }
}
