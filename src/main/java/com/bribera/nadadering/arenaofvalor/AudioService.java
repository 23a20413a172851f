/*
 * Keeps one MediaPlayer for the current track of a held Playlist, plus a PlaybackState that
 * setState copies onto the playlist and broadcasts locally. Commands arrive either as start
 * intents (PLAY, PAUSE, STOP, NEXT, PREV) or as calls from clients bound through AudioBinder. A
 * PLAY with no playlist sends the load intent it carries and waits until a playlist manager calls
 * onPlaylistLoaded, which replays it on the main thread. A track runs through play, prepareAsync,
 * onPrepared and resume. On completion the service moves on by the playlist's order, and on an
 * error it stops and reports.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed with MediaPlayer: asset tracks from the playlist's asset folder,
 * remote files and live streams by URL. Screens bind to it and drive it with the actions below;
 * it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.bribera.nadadering.arenaofvalor.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Where the next PLAY starts in the track, in milliseconds; screens reset it to 0. */
    public int startIndex;

    /**
     * Main-looper handler for the position ticks and for the work of the static hooks, so those
     * hooks change pendingPlay and playlist on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem playerItem;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * When set, setPlaylist starts a newly held playlist if the service is stopped.
     */
    private boolean autoStart;
    /**
     * Kept for when no playlist is held; getRepeatMode reports it in that case.
     */
    private Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY that came while no playlist was held; it runs once its playlist is loaded. */
    private Intent pendingPlay;

    /**
     * While Playing, broadcasts the position every 1000 ms and re-posts itself. It ends on its own
     * at the first tick after the state leaves Playing.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on create and cleared on destroy only if it still points to this service, so the
        // static hooks see null once it is gone.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        cancelNotification();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action and does nothing, as do unknown actions and START.
        // START_NOT_STICKY asks the system not to restart the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
            // NEXT and PREV share skip, and the flag gives the direction.
            skip(ACTION_NEXT.equals(action));
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // Without a playlist, the PLAY is stored and the carried PendingIntent is sent to get a
        // playlist loaded. If there is no load intent, the PLAY is dropped.
        if (playlist == null) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                    broadcastError(e.toString());
                }
            }
            return;
        }
        // With no TRACK_INDEX extra the playlist's current track is used, and an invalid index
        // such as -1 falls back to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // held compares URL and title with the track in the player. Paused on that track resumes,
        // already playing it does nothing, and any other case restarts at index.
        boolean held = playlist.getItem(index).matches(playerItem);
        if (state == PlaybackState.Paused && held) {
            resume();
        } else if (state != PlaybackState.Playing || !held) {
            play(index);
        }
    }

    /** Starts the track at this index of the playlist. */
    private void play(int index) {
        // Releasing first keeps at most one MediaPlayer alive, so every callback comes from the
        // current one.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        playerItem = item;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // Asset URLs are relative to the playlist's folder: folder "audio" with url
                // "a.mp3" opens "audio/a.mp3".
                String path = playlist.folder != null ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
            // The state and track broadcasts go out before prepareAsync, so screens show Preparing
            // and the new title while it loads. getCurrentTitle is non-empty here because player
            // is already set.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a prepared callback from any player other than the current one.
        if (mediaPlayer != player) {
            return;
        }
        // startIndex is a one-time seek in ms: 30000 starts 30 s in, and it is then reset to 0 so
        // the next track starts from its beginning.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        resume();
    }

    private void resume() {
        if (player == null) {
            return;
        }
        // Both a resume and a freshly prepared track pass through here, so the notification's
        // title is refreshed on every start. Removing the queued tick first keeps a single tick
        // chain running.
        player.start();
        setState(PlaybackState.Playing);
        showNotification();
        handler.removeCallbacks(positionUpdate);
        handler.post(positionUpdate);
    }

    private void pause() {
        // A PAUSE is ignored outside Playing; one sent during Preparing is lost, and onPrepared
        // starts playback anyway.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        cancelNotification();
        // The player is always released and the notification removed, but Stopped is broadcast
        // only when the state actually changes.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * NEXT or PREV: moves by the playlist's order. Without repeat, NEXT on the last track stays and
     * PREV on the first restarts it.
     */
    private void skip(boolean forward) {
        // With no playlist, or an empty one, NEXT and PREV do nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int current = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        // An invalid index after the move restores the old one, so the current track stays. A
        // stopped service only announces the new current track without playing it.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(current);
        } else if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            play(index);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int current = playlist.getCurrentIndex();
        // ONE_TRACK replays the same index. Otherwise the playlist advances, and running off its
        // end restores the last index and stops.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(current);
            return;
        }
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            playlist.setCurrentIndex(current);
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Stopping releases the player. Returning true tells MediaPlayer the error is handled, so
        // onCompletion does not follow.
        stop();
        broadcastError("Playback error " + what + " (" + extra + ")");
        return true;
    }

    private void releasePlayer() {
        // Removing the ticks here means no POSITION_CHANGED is sent from a released player.
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
            playerItem = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist gets the state too, and the broadcast carries its name, for example
            // "Playing".
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // The DEFAULT category matches receivers registered with it, and LocalBroadcastManager
        // delivers only inside this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The ongoing notification; a tap reopens the playlist's screen (the playlist's id). */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getCurrentTitle())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist id is the activity class to open. SINGLE_TOP reuses that screen when it
            // is already on top, and NEW_TASK lets a service start it.
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /** A manager loaded a playlist: a PLAY that waited for it runs now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Does nothing when no service runs; otherwise the rest runs on the service's main-thread
        // handler.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Intent waiting = service.pendingPlay;
                String id = waiting != null ? waiting.getStringExtra(EXTRA_PLAYLIST_ID) : null;
                // The waiting PLAY runs only if the service still has no playlist and the PLAY
                // named this playlist's id or no id. It is cleared first, so it runs once.
                if (waiting != null && service.playlist == null && (id == null || id.equals(loaded.id))) {
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.onPlay(waiting);
                }
            }
        });
    }

    /** A manager replaced this playlist by its expansion: an idle service lets go of the old one. */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service == null || old == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the held playlist only when old matches it and nothing is playing, so the
                // next PLAY asks for a load again.
                if (old.matches(service.playlist) && service.state == PlaybackState.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; with auto start it starts playing at the playlist's current track. */
    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist takes the current state. Auto start plays only from Stopped with a
        // non-empty list, at the current index or at 0 when that index is invalid.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
            if (autoStart && state == PlaybackState.Stopped && playlist.size() > 0) {
                play(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = hasTrack() ? getCurrentItem() : null;
        return item != null && item.title != null ? item.title : "";
    }

    public boolean hasTrack() {
        // Needs both a player and a current playlist item, so after stop or a failed setup it is
        // false and the title is empty.
        return player != null && getCurrentItem() != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return hasTrack() && item != null && item.isStream();
    }

    public void seekTo(int position) {
        // Refused while Preparing or with no player. The requested position is broadcast at once
        // instead of at the next tick.
        if (player != null && state != PlaybackState.Preparing) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** -1 when no track is loaded. */
    public int getPosition() {
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    /** -1 when no track is loaded or its length is not known. */
    public int getDuration() {
        int duration = player != null && state != PlaybackState.Preparing ? player.getDuration() : -1;
        // Any duration of 0 or less becomes -1, so callers test a single value.
        return duration > 0 ? duration : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Also kept as the default, so getRepeatMode still reports it while no playlist is held.
        defaultRepeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : defaultRepeatMode;
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        // Without a playlist, the order reads as SEQUENTIAL.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters return the same constants that onStartCommand handles.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
