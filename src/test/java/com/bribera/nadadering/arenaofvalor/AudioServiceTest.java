/*
 * Tests AudioService under Robolectric by handing it start commands directly, then checking its
 * getters and the state strings it sends over LocalBroadcastManager. setUp gives every shadowed
 * MediaPlayer a 600 ms track and registers a receiver that records each EXTRA_STATE in order. It
 * then creates the service and gives it the Audio445034 playlist built from resources. Each send
 * delivers one command and idles the main looper, so posted work and local broadcasts have run
 * before the asserts read state. The repeat-mode test moves the looper clock past a track's length
 * so that tracks finish.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every state string broadcast since setUp, oldest first; the tests read the last entry for
     * the most recent state.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 600 ms duration and no preparation delay, so idling the
        // looper for 700 ms is enough for one track to complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // A filter matches only if it holds every category the intent carries, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        // create() runs onCreate; after that the service is driven by direct onStartCommand calls,
        // not startService.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio445034_track_files, R.array.Audio445034_track_titles,
                R.array.Audio445034_track_descriptions, R.array.Audio445034_track_types);
        builder.key = "Audio445034/list";
        // The class the notification's content intent must open, checked in the first test.
        builder.playlistId = "com.bribera.nadadering.arenaofvalor.Audio445034";
        service.setPlaylist(builder.build());
    }

    /**
     * Delivers one command the way the system would, with start id 1, then runs everything queued
     * on the main looper; commands that pick no track pass -1 as the index.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsDriveThePlayerAndReportTheirStates() {
        // Plays index 1 of the playlist, whose title is "High Tone".
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", states.get(states.size() - 1));
        assertEquals("High Tone", service.getCurrentTitle());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent of the first posted notification must open the playlistId class with
        // fromNotification set to true.
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.bribera.nadadering.arenaofvalor.Audio445034", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // With ALL_TRACKS, next from the last track (index 1) wraps to index 0 and plays, even
        // though playback was paused.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        // After stop, the position reads -1, not 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aFinishedTrackRepeatsAdvancesOrStopsByTheRepeatMode() {
        // With ONE_TRACK, 700 ms of looper time passes the 600 ms end of track 0, so track 0
        // starts over instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, the finished track 0 advances to track 1; when track 1, the last, finishes,
        // the service stops and keeps index 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
