/*
 * Drives the playlist manager IntentServices on the test thread by calling onHandleIntent
 * directly, then checks the local broadcasts they send and the load status they record. listen
 * registers one receiver for five Audio445034 manager broadcasts and keeps only the text after
 * each action's last dot, so a run reads like "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]". An expand
 * needs a current playlist first, which expandIntent installs as a shell holding only a key and a
 * playlistId. The cancel test repeats one scenario for four manager classes through reflection,
 * building their action names from the class names.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio445034_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio445034_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio445034_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio445034_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio445034_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, an action ending in ".PLAYLIST_SAVED" is recorded as
                // "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Sets an empty shell playlist as the manager's current one, then builds an EXPAND intent that
     * names the screen's four track arrays and list.json as the file to save; the expand fills in
     * that current playlist, as getCurrentPlaylist shows afterwards.
     */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.key = "Audio445034/list";
        shell.playlistId = "Audio445034";
        Audio445034_PlaylistManager.setCurrentPlaylist(shell.build());
        return new Intent(Audio445034_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio445034_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio445034_track_files)
                .putExtra(Audio445034_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio445034_track_titles)
                .putExtra(Audio445034_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio445034_track_descriptions)
                .putExtra(Audio445034_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio445034_track_types)
                .putExtra(Audio445034_PlaylistManager.EXTRA_FILENAME, "list.json")
                .putExtra(Audio445034_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so the looper is idled before the
     * collected list is turned into a string.
     */
    private String delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.toString();
    }

    /**
     * A LOAD intent for list.json; maxAge is the greatest age in milliseconds at which the saved
     * file still counts as loaded.
     */
    private Intent loadIntent(long maxAge) {
        return Audio445034_PlaylistManager.createLoadIntent(context, "list.json")
                .putExtra(Audio445034_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    @Test
    public void expandBuildsFromTheScreensArraysAndSaves() {
        // Calling onHandleIntent directly skips the service's worker thread, so the expand and its
        // broadcasts are queued before delivered() runs.
        Robolectric.buildService(Audio445034_PlaylistManager.class).create().get().onHandleIntent(expandIntent());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", delivered());
        Playlist expanded = Audio445034_PlaylistManager.getCurrentPlaylist();
        // The Audio445034 arrays give two tracks, and folder is the part of the key before the
        // slash: "Audio445034/list" gives "Audio445034".
        assertEquals(2, expanded.size());
        assertEquals("Audio445034", expanded.folder);
        // EXTRA_SAVE_AFTER_EXPANDING made the manager write list.json to the app's private file
        // storage.
        assertTrue(context.getFileStreamPath("list.json").exists());
    }

    @Test
    public void loadAnswersByTheAgeOfTheSavedList() throws Exception {
        Audio445034_PlaylistManager manager = Robolectric.buildService(Audio445034_PlaylistManager.class).create().get();
        // No list.json exists yet, so the load records NOT_FOUND.
        manager.onHandleIntent(loadIntent(60000));
        assertEquals(LoadStatus.NOT_FOUND, Audio445034_PlaylistManager.readStatus(manager));
        // The expand saves list.json; its broadcasts are then drained and cleared, so only the two
        // loads below are compared.
        manager.onHandleIntent(expandIntent());
        delivered();
        broadcasts.clear();
        manager.onHandleIntent(loadIntent(60000));
        // The 20 ms pause makes the file older than a 1 ms limit: the same file loads under 60000
        // ms, is refused under 1 ms, and the manager's status is left at STALE.
        Thread.sleep(20);
        manager.onHandleIntent(loadIntent(1));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED]", delivered());
        assertEquals(LoadStatus.STALE, Audio445034_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aCancelledExpandReportsOneCancelledError() throws Exception {
        // Looked up on IntentService and made accessible, so a single Method can call
        // onHandleIntent on each manager type.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Class<? extends IntentService> type : Arrays.asList(Audio445034_PlaylistManager.class,
                Audio445036_PlaylistManager.class, Audio445037_PlaylistManager.class, Audio445039_PlaylistManager.class)) {
            // Action names come from the class name with underscores turned to dots:
            // Audio445036_PlaylistManager gives the prefix
            // "com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.".
            String prefix = "com.bribera.nadadering.arenaofvalor." + type.getSimpleName().replace('_', '.') + ".";
            List<String> errors = new ArrayList<>();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    errors.add(intent.getAction());
                }
            }, filter);
            Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.setAccessible(true);
            Intent expand = expandIntent().setAction(prefix + "action.EXPAND");
            // Each manager gets the shell playlist that expandIntent has just set on
            // Audio445034_PlaylistManager, so every type expands the same playlist.
            setCurrent.invoke(null, Audio445034_PlaylistManager.getCurrentPlaylist());
            IntentService manager = Robolectric.buildService(type).create().get();
            // CANCEL goes through onStartCommand before the expand is handled; the expand must
            // then end with exactly one ERROR broadcast and the CANCELLED_EXPANDING status.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle.invoke(manager, expand);
            delivered();
            // The simple class name is the assert message, so a failure names the manager that
            // failed.
            assertEquals(type.getSimpleName(), 1, errors.size());
            Method readStatus = type.getDeclaredMethod("readStatus", ContextWrapper.class);
            readStatus.setAccessible(true);
            assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus.invoke(null, manager));
        }
    }
}
