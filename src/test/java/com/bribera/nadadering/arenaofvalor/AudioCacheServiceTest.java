/*
 * Tests AudioCacheService and FileDownloader against a local HTTP server on a free port. The
 * server answers every path with 5000 bytes, typed text/html for .html paths and audio/wav
 * otherwise. For /slow paths it sends the first 100 bytes, then waits until the test releases it.
 * A local receiver records each cache and downloader broadcast with the package prefix removed, so
 * tests can compare the exact order of actions. Commands are sent as start intents and run with
 * host.run; some tests instead drive services by hand to control the timing.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of every action and extra name; the receiver strips it from recorded actions.
     */
    private static final String PREFIX = "com.bribera.nadadering.arenaofvalor.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * A handshake with the slow response: sending opens once its first 100 bytes are out, and
     * release lets the server finish. This lets a test cancel in the middle of a transfer.
     */
    private final CountDownLatch sending = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private TestHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
            // A 5000-byte all-zero body with its length declared in the headers, so a complete
            // download is exactly 5000 bytes on disk.
            byte[] body = new byte[5000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 100);
                out.flush();
                if (slow) {
                    sending.countDown();
                    // The 10-second limit means a test that never releases cannot block the server
                    // thread for good; after it runs out, the rest of the body is still sent.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 100, body.length - 100);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so an interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new TestHost();
        IntentFilter filter = new IntentFilter();
        // Listens for five AudioCache broadcasts and two FileDownloader ones; any other action is
        // not recorded.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
        // Intents sent with CATEGORY_DEFAULT match only filters that list it, so without this line
        // such broadcasts would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example, the prefixed DOWNLOADED action is recorded as
                // "AudioCache.broadcast.DOWNLOADED".
                broadcasts.add(action.substring(PREFIX.length()));
            }
        }, filter);
        cache = host.cache;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void runStartedServices() throws Exception {
        host.run();
    }

    /**
     * Builds an explicit intent to AudioCacheService with action PREFIX + "AudioCache.action." +
     * action; save and load commands pass a null URI.
     */
    private Intent command(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() throws Exception {
        String uri = base + "/track.wav";
        app.startService(command("DOWNLOAD", uri));
        runStartedServices();
        File file = new File(cache.getFilePath(uri));
        // A complete download leaves a 5000-byte file, a pinned DOWNLOADED entry and exactly one
        // broadcast.
        assertEquals(5000, file.length());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.getCacheItem(uri).pinned);
        assertEquals("[AudioCache.broadcast.DOWNLOADED]", broadcasts.toString());

        broadcasts.clear();
        app.startService(command("DELETE", uri));
        runStartedServices();
        // Gives work running on another thread 200 ms, then drains the main looper so that
        // whatever it posted runs before the asserts.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals("[AudioCache.broadcast.DELETED]", broadcasts.toString());
    }

    @Test
    public void aRefusedContentTypeEndsInError() throws Exception {
        String uri = base + "/page.html";
        app.startService(command("DOWNLOAD", uri));
        runStartedServices();
        // A text/html response is refused: the entry ends in ERROR, an error broadcast is sent and
        // no file is left behind.
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aDownloadAfterAnAlreadyCachedOneSavesTheCacheAndLeavesTheForeground() throws Exception {
        cache.changeCurrentFile("cache.json");
        // The second download of the same URL finds it already cached; it precedes b.wav so the
        // next download starts from that state.
        for (int i = 0; i < 2; i++) {
            app.startService(command("DOWNLOAD", base + "/a.wav"));
            runStartedServices();
        }
        broadcasts.clear();
        app.startService(command("DOWNLOAD", base + "/b.wav"));
        runStartedServices();
        // After it, downloading a new file sends DOWNLOADED and then SAVED, in that order, because
        // a current cache file was set, and the service leaves the foreground.
        assertEquals("[AudioCache.broadcast.DOWNLOADED, AudioCache.broadcast.SAVED]", broadcasts.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelLetsTheDownloadQueuedBehindItRun() throws Exception {
        String first = base + "/slow.wav";
        String second = base + "/queued.wav";
        cache.download(first);
        cache.download(second);
        // Each download queues a start intent for FileDownloader. Delivering them by hand with
        // start ids 1 and 2 lets the test choose when the cancel arrives.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits until the slow response is partway through before cancelling.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(first);
        // The cancel arrives as a third start command. The downloader must not stop itself,
        // because the queued download has not run yet.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        release.countDown();
        // Polls for at most 200 × 50 ms = 10 seconds, draining the main looper each time, until
        // the queued file is cached.
        for (int i = 0; i < 200 && !cache.isCached(second); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(first).status);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(second).status);
        // Exactly one CANCELLED for the first URL, then DOWNLOADED for the second, with no ERROR
        // between them.
        assertEquals("[FileDownloader.broadcast.CANCELLED, AudioCache.broadcast.DOWNLOADED]", broadcasts.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsStillClearsTheEntry() throws Exception {
        String uri = base + "/track.wav";
        cache.changeCurrentFile("cache.json");
        app.startService(command("DOWNLOAD", uri));
        runStartedServices();
        File file = new File(cache.getFilePath(uri));
        // The deletion is accepted, and the service is destroyed before it can finish.
        assertTrue(cache.deleteCachedFile(uri));
        cache.onDestroy();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        // The entry must still be gone from the map registered for cache.json, which outlives the
        // destroyed service instance.
        assertFalse(AudioCacheService.getCacheMap("cache.json").isCached(uri));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        cache.changeCurrentFile("cache.json");
        runStartedServices();
        // Starts a save directly, then changes an entry 5 ms later while that save may still be
        // running.
        cache.onStartCommand(command("SAVE_CACHE", null), 0, 1);
        Thread.sleep(5);
        cache.setStatus("http://host/a.wav", CacheItem.CacheItemStatus.QUEUED);
        runStartedServices();
        broadcasts.clear();
        // A save limited to changed data must still find the later change unsaved and broadcast
        // SAVED.
        app.startService(command("SAVE_CACHE", null).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        runStartedServices();
        assertEquals("[AudioCache.broadcast.SAVED]", broadcasts.toString());
    }

    @Test
    public void aFileThatIsNotCurrentLoadsAgainWhenAskedAgain() throws Exception {
        List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra(PREFIX + "extra.FILENAME"));
            }
        }, filter);
        // Writes other.json, which is not the service's current file.
        app.startService(command("SAVE_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "other.json"));
        runStartedServices();
        for (int i = 0; i < 2; i++) {
            // Each load of a file that is not current is carried out, so LOADED with that file
            // name arrives twice.
            app.startService(command("LOAD_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "other.json"));
            runStartedServices();
        }
        assertEquals("[other.json, other.json]", loaded.toString());
    }

    @Test
    public void aSavedCacheLoadsBackInANewServiceAndPreloadMergesOldFiles() throws Exception {
        cache.changeCurrentFile("cache.json");
        runStartedServices();
        cache.setPinned("http://host/a.wav", true);
        cache.setStatus("http://host/a.wav", CacheItem.CacheItemStatus.DOWNLOADED);
        app.startService(command("SAVE_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "cache.json"));
        runStartedServices();
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));

        // Destroys the service and clears the registered map for cache.json. The new service must
        // then read the entry back from disk on LOAD_CACHE.
        cache.onDestroy();
        runStartedServices();
        AudioCacheService.registerCacheMap("cache.json", null);
        cache = host.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.changeCurrentFile("cache.json");
        runStartedServices();
        broadcasts.clear();
        app.startService(command("LOAD_CACHE", null));
        runStartedServices();
        assertEquals("[AudioCache.broadcast.LOADED]", broadcasts.toString());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem("http://host/a.wav").status);

        // Switches to new.json and queues b.wav, then preloads the old file into it.
        cache.changeCurrentFile("new.json");
        runStartedServices();
        cache.setStatus("http://host/b.wav", CacheItem.CacheItemStatus.QUEUED);
        cache.preload("cache.json");
        runStartedServices();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The preload merged a's DOWNLOADED entry from cache.json while keeping b's QUEUED entry,
        // and the old file was deleted afterwards.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem("http://host/a.wav").status);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getCacheItem("http://host/b.wav").status);
        assertFalse(app.getFileStreamPath("cache.json").exists());
    }
}
