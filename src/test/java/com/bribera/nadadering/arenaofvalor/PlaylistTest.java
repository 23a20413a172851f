/*
 * Tests Playlist, its builder and loader, and AudioItem under Robolectric, which supplies a real
 * Context, file storage and Parcel. The tests save and load a playlist file and expand remote M3U
 * and PLS entries fetched from a local HttpServer. They also follow the index through advance and
 * previous under each repeat mode and order, and pass an AudioItem through a Parcel.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Each file name also serves as the title and description, and every track is typed "asset";
     * the key "Folder/list" gives folder "Folder".
     */
    private static Playlist build(String... files) {
        String[] words = new String[files.length];
        java.util.Arrays.fill(words, "asset");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "Folder/list");
        return builder.addTracks(files, files, files, words).build();
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = build("a.wav", "b.wav");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Saves with repeat mode ALL_TRACKS and current index 1, so the load can show that both
        // are kept along with the items.
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(playlist) && loaded.containsSameItems(playlist));
        assertEquals("Folder", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    /**
     * load lets a FileNotFoundException escape when the named file is missing.
     */
    @Test(expected = java.io.FileNotFoundException.class)
    public void loadingAMissingFileSaysNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void remotePlaylistsExpandIntoTheirStreams() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs; the
        // stream URLs inside the served lists are only compared as strings here.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one.mp3\nhttp://127.0.0.1/two.mp3\n");
        serve(server, "/b.pls", "[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Radio\nNumberOfEntries=1\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Four entries give four items: the .m3u yields its two streams at 0 and 1, the
            // missing .pls is dropped, b.pls yields one live stream, and c.wav stays an asset.
            Playlist playlist = new Playlist.PlaylistBuilder("Screen", "Folder/list").addTracks(
                    new String[] {base + "/a.m3u", base + "/missing.pls", base + "/b.pls", "c.wav"},
                    new String[] {"A", "Missing", "B", "C"}, new String[] {"", "", "", ""},
                    new String[] {"url", "live", "live", "asset"}).build();
            assertEquals(4, playlist.size());
            assertEquals("One", playlist.getItem(0).title);
            // The second M3U stream has no #EXTINF line before it, so it takes the entry's own
            // title "A".
            assertEquals("A", playlist.getItem(1).title);
            assertEquals("http://127.0.0.1/two.mp3", playlist.getUri(1));
            assertEquals("Radio", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).source.isLive());
            assertTrue(playlist.getItem(3).isLocal());

            // The server answers 404 for an unregistered path, so the only entry expands to
            // nothing and build returns null.
            assertNull(new Playlist.PlaylistBuilder("Screen", "Folder/list").addTracks(
                    new String[] {base + "/missing.m3u"}, new String[] {"M"}, new String[] {""},
                    new String[] {"url"}).build());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Answers every request to path with status 200 and body as UTF-8; the length given to
     * sendResponseHeaders must equal the number of bytes written.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void advanceFollowsTheRepeatModeAndOrder() {
        // With OFF and sequential order, advancing past the last index, 2, gives -1.
        Playlist playlist = build("a", "b", "c");
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps index 2 forward to 0, and previous wraps 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK does not hold a manual advance: index 0 still moves to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffle with OFF, starting from -1: the three advances visit each of the three tracks
        // exactly once, and a fourth advance ends at -1.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        assertTrue(!seen.contains(-1));
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://host/x.mp3", "X", "d", AudioItem.Source.URL);
        item.artist = "Artist";
        // The item is written and read through Parcelable, with the position reset to 0 before
        // reading; artist is set after construction to show that it is carried too.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.matches(item) && copy.isShareable() && !copy.source.isLive());
        assertEquals("Artist", copy.artist);
    }
}
