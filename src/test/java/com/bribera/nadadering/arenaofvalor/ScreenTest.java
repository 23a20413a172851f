/*
 * Shared Robolectric tests that run against whatever screen class a subclass names. TestHost opens
 * the screen before every test. The tests check it through its list rows, controls, menus and
 * dialogs, and through the AudioService behind it, host.audio. Expected titles, descriptions and
 * files come from the screen's own resource arrays, found by its simple class name, so one test
 * body fits every screen. Subclasses supply the screen class and handOver, and may override
 * beforeOpening for setup that must come before onCreate.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

public abstract class ScreenTest<T extends Activity> {
    /** The screen under test. */
    abstract Class<T> screenClass();

    /** Hands a playlist to the screen the way its playlist manager does: current playlist, then PLAYLIST_LOADED. */
    abstract void handOver(Playlist playlist);

    /**
     * open() sets these before each test; some tests replace host or screen again when they reopen
     * the screen.
     */
    TestHost host;
    ActivityController<T> controller;
    T screen;

    /** What has to be up before the screen opens. */
    void beforeOpening() throws Exception {
    }

    @Before
    public void open() throws Exception {
        // Runs before the TestHost exists, so a subclass's setup is in place when the screen's
        // onCreate runs.
        beforeOpening();
        host = new TestHost();
        controller = host.open(screenClass());
        screen = controller.get();
    }

    /**
     * Gives subclasses access to the private rowTitle.
     */
    String rowTitleOf(int index) {
        return rowTitle(index);
    }

    private String rowTitle(int index) {
        // Reads the title text of the row that host.row finds at index.
        return ((TextView) host.row(screen, index).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Id the track info dialog is looked up by in askTrackInfo and shownTrackInfo.
     */
    static final int TRACK_INFO_DIALOG = 2;

    /** The screen's list as its track arrays give it: "titles" or "descriptions". */
    String track(int index, String array) {
        // For screen class Audio445034 and "titles" this resolves Audio445034_track_titles;
        // getIdentifier returns 0 for an absent array, and getStringArray then throws.
        int id = screen.getResources().getIdentifier(screenClass().getSimpleName() + "_track_" + array, "array", screen.getPackageName());
        return screen.getResources().getStringArray(id)[index];
    }

    String track(int index) {
        return track(index, "titles");
    }

    @Test
    public void opensListingItsTracksAndPlaysTheFirst() {
        // Opening the screen is enough to list the tracks and start track 0 playing.
        assertEquals(track(0), rowTitle(0));
        assertEquals(track(1), rowTitle(1));
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    /** The sound the player holds, as Robolectric's player keeps it. */
    private DataSource heldSound() throws Exception {
        // Reflection on AudioService's private player field; this breaks if that field is renamed
        // or stops holding a MediaPlayer.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(host.audio)).getDataSource();
    }

    /** A row's sound as the track arrays give it: its URL, or where its asset starts in the app's package. */
    private DataSource soundOf(int index) throws Exception {
        String file = track(index, "files");
        // Remote files are compared by URL; local ones by the descriptor, offset and length of the
        // asset in the folder named after the screen class.
        if (file.startsWith("http")) {
            return DataSource.toDataSource(file);
        }
        AssetFileDescriptor asset = screen.getAssets().openFd(screenClass().getSimpleName() + "/" + file);
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        // Maps each file descriptor source to a string built from its offset, so two DataSources
        // for the same asset compare equal even though their descriptors are different objects.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        host.row(screen, 1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals(soundOf(1), heldSound());
        // The service's title and the screen's track title both follow the tapped row.
        assertEquals(track(1), host.audio.getCurrentTitle());
        assertEquals(track(1), host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Pausing first shows that a row tap also resumes from a pause, with the new row's sound.
        host.tap(screen, R.id.pause);
        host.row(screen, 0).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals(soundOf(0), heldSound());
    }

    @Test
    public void theControlsDriveThePlayer() throws Exception {
        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next from track 0 moves to 1, and prev returns to 0.
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        // Stop is reached through the options menu; afterwards the play button is visible again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aSeekBarDragSeeks() throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and progress in
        // milliseconds: 30000 reads back as a 30 s position and is shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getPosition() / 1000);
        assertEquals("0:30", host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKept() throws Exception {
        // Tapping the shuffle indicator turns SHUFFLE on, and tapping the repeat indicator from
        // the opening mode gives ONE_TRACK; the menu items then set modes directly.
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audio.getShuffleMode());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, host.audio.getShuffleMode());

        // Destroying the screen and opening it with a new TestHost shows that the repeat mode
        // outlives the screen.
        controller.pause().stop().destroy();
        host = new TestHost();
        host.open(screenClass());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void theNotificationReopensTheScreenAtThePlayingTrack() throws Exception {
        // Once track 1 is picked and the screen destroyed, the notification's content intent
        // starts a fresh screen; the playing row must be drawn bold, and playback carries on at
        // index 1.
        host.row(screen, 1).performClick();
        host.run();
        controller.pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        screen = Robolectric.buildActivity(screenClass(), reopen).setup().get();
        host.run();
        TextView second = (TextView) host.row(screen, 1).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, second.getTypeface().getStyle());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void openingTheScreenAgainLeavesThePlayingTrackAlone() throws Exception {
        // A normal reopen after a row tap must not fall back to track 0, which a first open plays.
        host.row(screen, 1).performClick();
        host.run();
        controller.pause().stop().destroy();
        host.open(screenClass());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void aRecreatedScreenDoesNotReplayItsLaunchTrack() throws Exception {
        // Stops first, so that the launch extra below is what starts playback.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 in the launch intent starts track 1.
        controller = Robolectric.buildActivity(screenClass(), new Intent(host.app, screenClass()).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        host.run();
        // recreate keeps the same launch intent; after the second stop, the recreated screen must
        // not start track 1 again.
        controller.recreate();
        host.run();
        assertTrue(host.audio.isStopped());
    }

    /** Asks twice for the track info of a live stream whose server fails; gives how often its status was fetched. */
    int statusFetchesForAFailingStream() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream's status page is fetched from /7.html on its server; a 404 with no body
        // (length -1) plays the failing server's part.
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            handOverLiveStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            for (int i = 0; i < 2; i++) {
                askTrackInfo(0);
                // Each of the two requests must still show the stream's own title, even though its
                // status fetch failed.
                assertEquals("Radio", shownTrackInfo(R.id.title_text).getText().toString());
            }
            // The count is returned for the caller to check, not checked here.
            return fetches.get();
        } finally {
            server.stop(0);
        }
    }

    void handOverLiveStream(String stream) throws Exception {
        // A one-track live playlist titled "Radio", keyed by the screen's simple name plus
        // "/list"; host.run lets the screen take in the handover.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screenClass().getName(), screenClass().getSimpleName() + "/list");
        handOver(builder.addTracks(new String[] {stream}, new String[] {"Radio"}, new String[] {"On air"},
                new String[] {"live"}).build());
        host.run();
    }

    /**
     * Adds CATEGORY_DEFAULT, so only receivers whose filters include that category get the
     * broadcast.
     */
    static void send(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Asks for the track info of a row, as a user does, and waits for its dialog. */
    void askTrackInfo(int index) throws Exception {
        // A dialog left from an earlier request is dismissed first, so the wait below sees the new
        // one open.
        Dialog shown = shadowOf(screen).getDialogById(TRACK_INFO_DIALOG);
        if (shown != null) {
            shown.dismiss();
        }
        host.chooseFromRowMenu(screen, index, R.string.audio_context_menu_track_info);
        // Polls up to 100 times, 50 ms apart (about 5 s), running the host between tries because
        // the dialog may wait on a network fetch; on timeout it returns quietly, and the caller's
        // asserts fail.
        for (int i = 0; i < 100; i++) {
            shown = shadowOf(screen).getDialogById(TRACK_INFO_DIALOG);
            if (shown != null && shown.isShowing()) {
                return;
            }
            Thread.sleep(50);
            host.run();
        }
    }

    TextView shownTrackInfo(int id) {
        Dialog dialog = shadowOf(screen).getDialogById(TRACK_INFO_DIALOG);
        // Throws a NullPointerException if no track info dialog was ever created.
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void trackInfoShowsAnAssetTrack() throws Exception {
        askTrackInfo(1);
        assertEquals(track(1), shownTrackInfo(R.id.title_text).getText().toString());
        assertEquals(track(1, "descriptions"), shownTrackInfo(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // As the assertions below show, the 1st field is the listener count, the 5th its "of"
            // total, the 3rd the peak, the 4th the maximum, the 6th the bitrate, and the 7th the
            // end of the title.
            byte[] body = "<html><body>3,1,9,50,7,128,Evening Show</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            handOverLiveStream(stream);
            assertEquals("Radio", rowTitle(0));
            askTrackInfo(0);
            assertTrue(shownTrackInfo(R.id.title_text).getText().toString().endsWith("Evening Show"));
            assertEquals("Online\nListeners: 3 of 7\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
                    shownTrackInfo(R.id.shoutcast_text).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void soundsAreSetOncePermittedAndNotWhenRefused() throws Exception {
        // Registers writable streams for external audio media ids 1 to 3, one for each of the
        // three sound kinds set below, so writes to those URIs succeed in the shadow resolver.
        for (long id = 1; id <= 3; id++) {
            shadowOf(screen.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
        // Without the storage permission, choosing the alarm sound only asks for it and sets
        // nothing; a denied answer must leave it unset as well.
        host.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // With the permission granted, each of the three menu choices sets its default sound type
        // at once.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_ringtone);
        host.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        host.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        host.chooseFromRowMenu(screen, 1, R.string.audio_context_menu_share);
        // A remote track adds its URL to the shared text; an asset track shares only its title.
        String remote = track(1, "files").startsWith("http") ? " " + track(1, "files") : "";
        assertEquals("Listening to " + track(1) + remote,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The options-menu share sends the current track, which is track 0 because opening plays
        // it.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + track(0),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
