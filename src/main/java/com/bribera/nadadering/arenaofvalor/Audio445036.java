/*
 * Drives a screen that lists one playlist's tracks and controls their playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is built straight from resource arrays, or, when it is expandable, comes from
 * Audio445036_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * currentPlaylist that is then synced to the service. onStart binds the audio and cache services
 * and registers three receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. Context menu entries can set a track as ringtone, notification or
 * alarm sound after a chain of write-settings and storage permission requests, share a track,
 * manage its cached download, or open a track info dialog that a background metadata task fills.
 * Shuffle and repeat modes live in a named preferences file, while list position and playback
 * state go to the activity's own preferences.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the row click and context menu listener of TrackListAdapter, which is why
 * refreshList passes this three times. It is also the click listener for every player button wired
 * in onCreate.
 */
public class Audio445036 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Context menu group ids. Groups 1 to 3 also serve as permission request codes in
     * requestStorageAndSetAs and onRequestPermissionsResult, so they must stay distinct from other
     * request codes, such as the 50 used for the write-settings screen.
     */
    private static final int MENU_ITEM_CALL_TYPE = 1;
    private static final int MENU_ITEM_NOTIFICATION_TYPE = 2;
    private static final int MENU_ITEM_ALARM_TYPE = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET = 18;
    private static final int MENU_ITEM_REMOVE_FILE = 19;

    /**
     * Ids of the managed dialogs, which onCreateDialog creates and onPrepareDialog fills or starts
     * work for.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Named preferences file that holds the shuffle and repeat modes. List position and playback
     * state go to the activity's own file from getPreferences instead.
     */
    private static final String PREFS_NAME = "com.bribera.nadadering.arenaofvalor.AudioActivity";

    /**
     * Key given to each Playlist built here, both from resources in onCreate and as the template
     * in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio445036/playlist_869963_245788_445036";

    /**
     * Keys into the two preference files. The first key and the last two are written by
     * savePreferences into the activity's own file, and the middle two by setShuffleMode and
     * setRepeatMode into PREFS_NAME.
     */
    private static final String PREF_LAST_VISIBLE_POSITION = "listIndex";
    private static final String PREF_PLAYLIST_ORDER = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_AUDIO_PLAYER_STATE = "playerState";
    private static final String PREF_AUDIO_CURRENT_TRACK = "currentTrack";

    /**
     * File the cache service is switched to as soon as the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * File the playlist manager is told to load from, save to and expand into.
     */
    private static final String PLAYLIST_FILENAME = "Audio445036_playlist.json";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in playerConnection. It stays null until the first connection and is
     * null again after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheLoader;

    private boolean cacheServiceBound;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
     * whose connection has not arrived yet.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the context menu entries. Each entry is offered by onCreateTrackContextMenu,
     * and onContextItemSelected acts on it, only while its switch is true.
     */
    private boolean enableRingtoneMenu;
    private boolean enableNotificationMenu;
    private boolean enableAlarmMenu;
    private boolean enableShareMenu;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean showShareOption;

    /**
     * Copy of the text last put into the title view. It lets the text survive recreation and lets
     * receivers tell whether the no_track placeholder is showing.
     */
    private String statusText;
    /**
     * playlistExpandable means the track resources describe a playlist the manager must load or
     * expand. needRefreshAction keeps the refresh menu entry, and startProgressWhenReady asks for
     * the refresh animation once that item exists. All three are saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True after a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected clears it, whichever first finds both a playlist and a service.
     */
    private boolean autoPlayRequested;
    private boolean retainingInstance;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when no launch track is
     * pending.
     */
    private int autoPlayTrack;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;

    /**
     * Background task started on each cache service connection and cancelled in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Playlist the list shows. It can be the very instance the audio service holds, when
     * onServiceConnected adopts the service's copy.
     */
    private Playlist currentPlaylist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * URL of the last live stream whose info download gave an empty result. onPrepareDialog skips
     * a new download for it.
     */
    volatile String lastFailedUrl;

    /**
     * -1 until onCreate resolves it to a string resource id through AppInfo.
     */
    int appNameResId;
    /**
     * Track index and menu type waiting on a permission answer, with -1 in both meaning nothing is
     * pending. Every path that ends the request resets both.
     */
    private int pendingTrackIndex;
    private int pendingType;
    private int toolbarColor;

    /**
     * Tints for the play controls and for the shuffle and repeat indicators. They keep their
     * constructor value until applyTheme replaces them.
     */
    private int controlColor;
    private int indicatorColor;

    private PlayerType playerType;

    /**
     * Item whose track info is being fetched. It is set by the context menu choice and cleared by
     * a listener or a cancel, and onSaveInstanceState keeps it so a recreated screen resumes the
     * request.
     */
    AudioItem pendingItem;

    /**
     * Text for the track info dialog. showTrackInfo or TrackInfoLoadListener fill it and
     * onPrepareDialog reads it; a null or empty part hides its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Running metadata or download task for the info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Blinks the current time while playback is paused. Each run flips timeVisible and applies it
     * to currentTimeView.
     */
    private VisibilityBlinker timeBlinker;
    private boolean timeVisible;
    /**
     * Refreshes the seek bar and current time once a second while the service plays.
     */
    private Runnable progressUpdater;

    private int lastRotation;
    /**
     * Created in the constructor with no looper argument, so it posts to the thread that builds
     * the activity, the main thread. Task callbacks use it to touch views.
     */
    private final Handler mainHandler;
    private Toast toast;
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog. onPrepareDialog restores it, and it is reset to 0
     * for each new info.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible. Its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    public Audio445036() {
        appNameResId = -1;
        controlColor = -536870913;
        indicatorColor = -536870913;
        playerType = PlayerType.STREAM;
        enableRingtoneMenu = true;
        enableNotificationMenu = true;
        enableAlarmMenu = true;
        enableShareMenu = true;
        showShareOption = true;
        toast = null;
        autoPlayTrack = -1;
        timeVisible = false;
        lastRotation = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        serviceBound = false;
        serviceBinding = false;
        mainHandler = new Handler();
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName,
                                                 IBinder service) {
                // The service is taken from the binder's serviceRef, and the steps below check it
                // for null before use.
                AudioBinder audioBinder = (AudioBinder) service;
                audioService = (AudioService) audioBinder.serviceRef.get();
                // Controls are refreshed right after binding, so the seek bar, title and buttons
                // show the service's state as soon as it is known.
                serviceBound = true;
                updateControls();
                // If the service is already paused on this screen's playlist, the time starts
                // blinking here, just as the Paused broadcast would start it.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
                if (currentPlaylist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds a matching playlist, its instance
                        // replaces the screen's, so both share one current index and state. A
                        // service with no playlist, or an empty one, receives the screen's
                        // playlist instead.
                        if (currentPlaylist.matches(servicePlaylist)) {
                            currentPlaylist = servicePlaylist;
                            // On both paths startIndex is set to 0 and setAutoStart(false) is
                            // called, as everywhere else a playlist is handed to or taken from the
                            // service.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter =
                                    (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A specific track from the launch intent wins over the generic auto-play
                    // request. Both flags are cleared so this runs once per launch, even if the
                    // service reconnects later. As in refreshList, playback that is going on on
                    // this playlist is not restarted.
                    boolean startable = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (startable) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayRequested = false;
                    } else if (autoPlayRequested) {
                        if (startable) {
                            playTrack(0);
                        }
                        autoPlayRequested = false;
                    }
                }
                // The icons are redrawn from the stored modes so they match what the playlist took
                // from preferences.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName,
                                                 IBinder service) {
                AudioBinder audioBinder = (AudioBinder) service;
                audioCacheService = (AudioCacheService) audioBinder.serviceRef.get();
                cacheServiceBound = true;
                // Once the cache service is bound it is pointed at CACHE_FILENAME and preloaded.
                // Only then is a new PlaylistCacheTask run, because that task reads the cache
                // entries through audioCacheService.
                audioCacheService.changeCurrentFile(CACHE_FILENAME);
                audioCacheService.preload("Audio445036_cache.dat");
                playlistCacheTask = new PlaylistCacheTask();
                // The task reads the activity through this field rather than the enclosing
                // instance, so the field must be set before execute().
                playlistCacheTask.activity = Audio445036.this;
                playlistCacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing the flag makes the next onStart bind the cache service again.
                cacheServiceBound = false;
                cacheLoader = null;
            }
        };
        timeBlinker = new VisibilityBlinker(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the visibility. With timeVisible false the view is hidden and the
                // flag becomes true, so the next run shows it again.
                if (currentTimeView != null) {
                    int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 means the service has none, and the time text then
                        // falls back to 0:00.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // The runnable reposts itself every 1000 ms only while the service is
                        // playing, so the loop ends by itself on pause or stop. updateControls
                        // starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track. The title comes first, then whichever of album, artist
     * and year are present, in that order and in parentheses, then the URL for shareable items;
     * with no title only the URL is used. Example: title Intro and artist Band, with no album or
     * year, give Intro (Band), which is then wrapped by the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                text = itemTitle;
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + itemAlbum;
                        if (hasArtist) {
                            text = text + ", " + itemArtist;
                        }
                        if (hasYear) {
                            text = text + ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        text = text + itemArtist;
                        if (hasYear) {
                            text = text + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        text = text + itemYear;
                    }
                    text = text + ")";
                }
                // The URL is appended only for shareable items, after a space when text already
                // exists.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request in pendingType and pendingTrackIndex, then sets the track at once if
     * writing to storage is already granted. Otherwise it asks for the permission, going through
     * an explanation dialog first when Android says a rationale should be shown. The menu type is
     * the request code, and onRequestPermissionsResult maps it back to a ringtone type.
     */
    private void requestStorageAndSetAs(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission.
                                ActivityCompat.requestPermissions(Audio445036.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing ends the request, so the pending values
                                // are reset.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Menu types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
            // types. Any other value sets nothing but still clears the pending request.
            switch (type) {
                case MENU_ITEM_CALL_TYPE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_ITEM_NOTIFICATION_TYPE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ITEM_ALARM_TYPE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the maximum age in
     * milliseconds. PlaylistManagerReceiver reacts to the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, and a not-loaded answer leads to expandPlaylist.
     */
    private void startLoadService(long maxAgeInMilliseconds) {
        Intent serviceIntent = new Intent("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.action.LOAD",
                null, this, Audio445036_PlaylistManager.class);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Finishes a stream info request. It clears the task and the pending item at once, then, on
     * the main thread, closes the progress dialog, fills the info fields and shows the info
     * dialog. With a real result, the title gains the stream description after a blank line and
     * the listener statistics go into the shoutcast text; artist, album and year are blanked
     * either way.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // DownloadResult.empty() is handled like null: title and description only, with
                    // no listener statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        // Lines are joined with the platform line separator, and two of them leave
                        // a blank line between the title and the description.
                        String crlf = System.getProperty("line.separator");
                        String resultDescription = result.getDescription();
                        if (resultDescription.length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + resultDescription;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag, so any nonzero value reads as online.
                        String statusOnline
                                = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast = statusOnline
                                + crlf
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE keeps the current drawable and uses controlColor, while
     * any other order sets the plain shuffle drawable and uses indicatorColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle order to the screen's playlist and to the service's playlist, redraws the
     * icon, stores the order's name in PREFS_NAME and shows toastText when it is non-empty.
     * Passing null, as the options menu does, changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                if (currentPlaylist != null) {
                    // When the service's playlist holds the same items as the screen's, for
                    // instance when both are one instance after onServiceConnected, it was already
                    // shuffled above and is not shuffled a second time.
                    if (!servicePlaylist.containsSameItems(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_ORDER, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint. ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the plain repeat drawable, both with controlColor; OFF and any other mode show
     * the plain drawable with indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    color = controlColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, redraws the icon, and stores the
     * mode's name in PREFS_NAME, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which value. The cancel
     * listener covers a dialog dismissed without either button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only while the service plays this screen's playlist. Otherwise play
     * shows, even while another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the URL whose info download last failed, so a repeated request for
     * that URL skips the network.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Asks the user to allow changes to system settings and remembers the request. OK opens the
     * system screen for this package with request code 50, and onActivityResult turns the result
     * into the storage step of requestStorageAndSetAs.
     */
    private void requestWriteSettingsAndSetAs(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app.
                        intent.setData(Uri.parse("package:com.bribera.nadadering.arenaofvalor"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.prepare();
                // Callers assign currentPlaylist before calling, so this compares the service's
                // playlist with the new one. When the two are equal, the index search is skipped.
                if (!prevPlaylist.isEqualTo(currentPlaylist)) {
                    // A service holding an unrelated playlist is left as it is, because the method
                    // returns before handing anything over.
                    if (!prevPlaylist.matches(playlist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only while it still points at
                    // the service's current item. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by URL. Example: the service plays track
                    // B at index 3 of the old list and B sits at index 5 of the new one, so the
                    // new playlist gets index 5.
                    int newTrackIndex = prevPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(prevPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newTrackIndex = playlist.indexOf(currentTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = playlist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new playlist's own index
                    // unchanged.
                    if (playlist.isValidIndex(newTrackIndex)) {
                        playlist.setCurrentIndex(newTrackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other rather than queue up.
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Picks the control tint and applies it to the player controls. A foregroundColor of -1 means
     * none was given: the toolbar theme's primary color is used when the theme attribute exists,
     * and otherwise controlColor keeps its previous value. indicatorColor is then computed by
     * getSecondaryColor from the toolbar theme and controlColor, or equals controlColor when there
     * is no toolbar theme.
     */
    private void applyTheme(int foregroundColor) {
        int resId;

        if (foregroundColor == -1) {
            resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
                controlColor = foregroundColor;
            }
        } else {
            controlColor = foregroundColor;
        }
        indicatorColor = controlColor;
        int toolbarThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), controlColor);
        }

        // Play, pause, previous, next, the title and both time labels take controlColor, while the
        // shuffle and repeat indicators take indicatorColor.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView) findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(controlColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(controlColor);
        }

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(controlColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that the index names an item, that
     * the item is not a live stream and, for a ringtone, that the device has a phone radio. It
     * shows a toast and stops at the first failure. Otherwise it hands the item, the playlist
     * folder and the type to SetRingtoneService.
     */
    private void setTrackAs(int trackIndex, int type) {
        String sdState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(sdState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem currentItem = null;
            if (currentPlaylist.isValidIndex(trackIndex)) {
                currentItem = currentPlaylist.getItem(trackIndex);
            }
            if (currentItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (currentItem.source.isLive()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_ITEM", currentItem);
            setRingtoneIntent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            setRingtoneIntent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track of the screen's playlist. It moves the playlist to trackIndex, hands the
     * playlist to the service and sends the service its play action with the index. It does
     * nothing more when the adapter has no item at that index or no service reference exists yet,
     * though the playlist index has already moved by then.
     */
    private void playTrack(int trackIndex) {
        Intent playIntent;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing titleView makes the next setTrackTitle look the view up again. It also
                // makes updateControls take the service's current title, because that method
                // treats a null titleView as unset.
                titleView = null;
                // If no connection has arrived, the play intent is also used to bind, and
                // serviceBinding marks the bind until onStop.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Name of a RingtoneManager type for toast text. setTrackAs passes only the three types
     * handled here, and any other type throws.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
     * playlist with the stored modes becomes the manager's current playlist, then the EXPAND
     * intent names the arrays and the file to save into afterwards. The refresh animation runs
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445036_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio445036_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445036_track_files);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445036_track_titles);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445036_track_descriptions);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445036_track_types);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on the first call, and scrolls to
     * the position savePreferences stored. Then, if both a playlist and a service exist, it uses
     * up a pending auto play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        TrackListAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio445036);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // getPreferences is this activity's own file, the one savePreferences writes, not
        // PREFS_NAME.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int lastVisible = settings.getInt(PREF_LAST_VISIBLE_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisible);
            }
        }

        // Without a service the auto play flags stay set, so onServiceConnected can act on them
        // later.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // A service paused on this same playlist is not restarted. Playback starts only if
                // the service is stopped, or if it is paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayRequested) {
                boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached from both branches above, so the generic request is dropped even after a
            // launch track was handled.
            autoPlayRequested = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode from PREFS_NAME, with OFF when none is stored. Enum valueOf
     * never returns null and throws for an unknown name, so the fallbacks below come into play
     * only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same pattern as getRepeatMode, with SEQUENTIAL as the default when nothing is
     * stored.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playlistOrder = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(
                    settings.getString(PREF_PLAYLIST_ORDER, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (playlistOrder == null) {
            if (currentPlaylist != null) {
                playlistOrder = currentPlaylist.order;
            } else {
                if (audioService != null) {
                    playlistOrder = audioService.getShuffleMode();
                } else {
                    playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return playlistOrder;
    }

    /**
     * Saves the first completely visible row, with 0 when no row is fully visible, together with
     * the playlist's playback state name and current index, into the activity's own preferences.
     * Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            first = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(PREF_LAST_VISIBLE_POSITION, first);
                if (currentPlaylist != null) {
                    editor.putString(PREF_AUDIO_PLAYER_STATE, currentPlaylist.playbackState.name());
                    editor.putInt(PREF_AUDIO_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service's playlist matches the screen's. The seek bar, the pause button
     * and all service broadcasts follow this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 an app needs no special grant to write system settings, so this reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as cellular. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rewinds the seek bar and time text. The Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request waits in
     * startProgressWhenReady, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a waiting request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player area in line with the service. With the service on this playlist, it
     * enables the seek bar, sets its maximum to the duration, shows title, position and total
     * time, starts the once-a-second updater while playing and installs the seek listener.
     * Otherwise it resets everything to 0:00 and the no_track title, stops the blink and redraws
     * the list. The seek bar is looked up on every call because onStop clears it.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when no title view is cached, no
                // text is known or the no_track placeholder shows. This keeps a now-playing or
                // error text from a broadcast in place.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTime(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist. The
                    // time label follows the thumb whenever a service reference exists.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Ignore.
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ignore.
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * onStop calls this only when the playlist is expandable and the manager is neither saving nor
     * expanding; PlaylistManagerReceiver also calls it after a load.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.action.SAVE",
                null, this, Audio445036_PlaylistManager.class);
        serviceIntent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio445036_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * Stopping the blink leaves the time visible, because the blink may have stopped on its hidden
     * phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays the tapped track. A negative position, such as RecyclerView.NO_POSITION, is
     * ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds one track's menu. Each entry's item id is the track position and its group id is the
     * action, and onContextItemSelected reads both back. An invalid position adds nothing, and a
     * null item at a valid position gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem currentItem = currentPlaylist.getItem(position);
                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                    // The info entry is added only for a non-null item.
                    menu.add(MENU_ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (enableRingtoneMenu) {
                    // A ringtone entry is offered only on devices with a phone radio, the same
                    // test setTrackAs applies.
                    if (hasCellular()) {
                        menu.add(MENU_ITEM_CALL_TYPE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (enableNotificationMenu) {
                    menu.add(MENU_ITEM_NOTIFICATION_TYPE, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (enableAlarmMenu) {
                    menu.add(MENU_ITEM_ALARM_TYPE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (enableShareMenu) {
                    menu.add(MENU_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. Once writing is allowed, the remembered
     * request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStorageAndSetAs(pendingType, pendingTrackIndex);
                    }
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands the screen's playlist to the service and plays its
     * current index, or 0 with no playlist; pause and stop forward the service actions. Previous
     * and next go to the service when it plays this playlist, and otherwise only move the screen's
     * selection and redraw the list. Shuffle toggles between two orders, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent playIntent;
        Intent stopIntent;
        if (view != null) {

            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice: the group id picks the action and the item id is the track
     * position. An item id of -1 and unknown groups go to the superclass. Every known group
     * returns true, even when its action did nothing, because each break falls through to the
     * final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        AudioItem currentItem;
        Intent i;
        switch (group) {
            case MENU_ITEM_CALL_TYPE:
                // Ringtone, notification and alarm take the same path. They go straight to the
                // storage step when settings may be written, and through the write-settings
                // request first otherwise.
                if (enableRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(1, id);
                    } else {
                        requestWriteSettingsAndSetAs(1, id);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_NOTIFICATION_TYPE:
                if (enableNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(2, id);
                    } else {
                        requestWriteSettingsAndSetAs(2, id);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_ALARM_TYPE:
                if (enableAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(3, id);
                    } else {
                        requestWriteSettingsAndSetAs(3, id);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_SHARE:
                if (enableShareMenu) {
                    // Sends the track's description as plain text. An empty description is
                    // replaced by listening_to with the app name.
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        currentItem = currentPlaylist.getItem(id);
                        if (currentItem != null) {
                            String text = buildTrackDescription(currentItem);
                            if (text.length() == 0) {
                                text =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case MENU_ITEM_TRACK_INFO:
                // The info itself is fetched in onPrepareDialog, which showDialog triggers, using
                // pendingItem.
                if (currentPlaylist != null) {
                    currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null) {
                        currentItem.source.isLive();
                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Only non-live streams qualify. The play request is wrapped in a PendingIntent that
            // goes to the cache service with the download, along with a PendingIntent that reloads
            // the saved playlist.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null && currentItem.isStream() && !currentItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from UniqueIds. Matching
                        // PendingIntents ignores extras, and with flags 0 an earlier match is
                        // returned with its old extras, so a shared code could bring back the
                        // wrong track.
                        int requestCode = UniqueIds.next();
                        Playlist playlist = currentPlaylist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.bribera.nadadering.arenaofvalor.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445036_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TITLE", title);
                        }
                        i = Audio445036_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, UniqueIds.next(), i, 0);
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is queued directly. Otherwise
                        // the same request goes out as a DOWNLOAD intent that carries the autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(currentItem.url, false, true, pendingIntent);
                        } else {
                            i = new Intent("com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", currentItem.url);
                            i.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", true);
                            i.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD:
                if (currentPlaylist != null) {
                    currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null && currentItem.isStream() && !currentItem.source.isLive()) {
                        // Downloads without playback, by a direct call when bound and otherwise by
                        // an intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.url);
                            return true;
                        }
                        i = new Intent("com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", currentItem.url);
                        i.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.url);
                        return true;
                    }
                }
                break;
            // Both groups start playback of the selected track.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_ITEM_PAUSE:
                // Pause and stop act only when the service holds this playlist and the track is
                // selectable. startIndex and auto start are reset first.
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isSelectable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case MENU_ITEM_STOP:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isSelectable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case MENU_ITEM_RESET:
                // Playback is rewound only when the service holds this playlist. The track's
                // stored cache progress is set to 0 whenever the cache service is bound, and after
                // either action the list is redrawn.
                if (audioService != null && currentPlaylist != null) {
                    boolean reset = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isSelectable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_ITEM_REMOVE_FILE:
                if (currentPlaylist != null) {
                    currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentItem.url);
                        } else {
                            i = new Intent("com.bribera.nadadering.arenaofvalor.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", currentItem.url);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, restores the saved fields and works out auto
     * play. It then either asks the manager for the playlist or builds it from resources, and
     * applies the theme last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean fromNotification;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445036_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get control references
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1 from the constructor, so the lookup runs once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoreTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means an info request was
        // under way, and restoreTrackInfo then makes the playlist load below use a maximum age of
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // -1 means the launch intent names no track. A recreated screen has the same intent,
            // and its launch track has been used already.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto play is requested only on a fresh launch that did not come from a
        // notification.
        autoPlayRequested = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is requested from it and the list fills
        // later from its broadcast. A plain playlist is built from the resource arrays at once.
        if (!Audio445036_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445036_track_types, R.array.Audio445036_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed to the manager as the maximum age.
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                // A maximum age of 0 replaces the one day while the info dialog is open or is
                // about to be restored.
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAgeMilliseconds = 0L;
                }
                startLoadService(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio445036_track_files,
                        R.array.Audio445036_track_titles,
                        R.array.Audio445036_track_descriptions,
                        R.array.Audio445036_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                currentPlaylist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its work is left to finish. Only a fresh launch
            // recomputes the flags, since a recreated screen restored them above, and a running
            // expansion gets the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio445036_track_types, R.array.Audio445036_track_files);
            }
            if (Audio445036_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 lets applyTheme take its colors from the toolbar theme. onToolbarSwatchReady may
        // apply colors again later.
        applyTheme(-1);

    }

    /**
     * Creates the two managed dialogs: an indeterminate progress dialog for fetching track info,
     * whose cancel also cancels the task, and the info dialog built on the audio_track_info
     * layout.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // A cancel after the task has finished does nothing, because the listeners
                        // have already cleared trackInfoTask.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog, unlike dismissDialog, drops the managed dialog, so the
                            // next request builds a fresh one and a saved state does not bring it
                            // back.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share action in the toolbar or removes it. The refresh item is kept only when the
     * playlist is expandable, and a refresh animation requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items change the mode and still report unhandled, so
     * the superclass sees them as well; the repeat items change the mode only when a playlist
     * exists. Anything left unhandled returns the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved first, because the expanded playlist is shown through
                // refreshList, which scrolls back to the saved position.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                // Prefers the service's current track title, plus its URL when shareable. Without
                // a service track it describes the playlist's current item, and an empty result
                // becomes listening_to with the app name.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && (currentTitle.length() > 0)
                            && (!currentTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.url;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    title = buildTrackDescription(currentPlaylist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(item);
            if (parentHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the fetch for pendingItem: a
     * live stream is downloaded unless its URL failed last time, a local item is read from the
     * app's assets under the playlist folder if one is set, and any other item goes to
     * LocalMetadataTask. For the info dialog it fills each section and hides the heading, line and
     * text of any empty one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                boolean isLiveStream = item.source.isLive();
                if (isLiveStream) {
                    // A live URL that failed before goes straight to the info dialog with the
                    // empty result, which gives title and description only.
                    if (!isNewUrl(item.url)) {
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        pendingItem = item;
                        TrackInfoDownloadListener listener = new Audio445036.TrackInfoDownloadListener(this, item);
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoadListener listener = new Audio445036.TrackInfoLoadListener(this, item);
                    if (item.isLocal()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            // Example: folder tracks and url a.mp3 open tracks/a.mp3 from the
                            // assets.
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed through the handler rather
                // than inside this callback.
                if (mainHandler != null) {
                    mainHandler.post(new DismissProgressRunnable(this));
                }
            }
        } else if (id == DIALOG_TRACK_INFO &&
                showingTrackInfo &&
                (trackInfoView != null)) {
            TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (nameView != null) {
                String titleText;
                // An empty title falls back to the track_has_no_title text.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                nameView.setText(titleText);
            }

            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                String artistText = trackInfoArtist;
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (titleView != null) {
                    titleView.setText(artistText);
                    titleView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                String albumText = trackInfoAlbum;
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (titleView != null) {
                    titleView.setText(albumText);
                    titleView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                String yearText = trackInfoYear;
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (titleView != null) {
                    titleView.setText(yearText);
                    titleView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                String shoutcastText = trackInfoShoutcast;
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (titleView != null) {
                    titleView.setText(shoutcastText);
                    titleView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                String descriptionText = trackInfoDescription;
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (titleView != null) {
                    titleView.setText(descriptionText);
                    titleView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out, when the
                        // scroll view has content to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored modes. Any order
     * other than SEQUENTIAL checks shuffle on, and any repeat mode not listed checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeMenuItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                }
                MenuItem selectedShuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleModeMenuItemId);
                if (selectedShuffleModeMenuItem != null) {
                    selectedShuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeMenuItemId;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                }
                MenuItem selectedRepeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
                if (selectedRepeatModeMenuItem != null) {
                    selectedRepeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from requestStorageAndSetAs, and on a grant the
     * remembered track is set with the matching type. An empty grantResults, as after an
     * interrupted request, counts as a denial. The pending request is cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_CALL_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_ITEM_NOTIFICATION_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ITEM_ALARM_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen with an expandable playlist comes back, the manager's last status
     * decides what happens. After an expansion the playlist is expanded again, after a save it is
     * reloaded with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            LoadStatus playlistStatus = Audio445036_PlaylistManager.readStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == LoadStatus.SAVED) {
                startLoadService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info request, the info text and the flags that onCreate restores. The dialog's
     * scroll offset is read from the live view and written only while the dialog shows; otherwise
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action, binds the cache service, registers the three
     * local receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected. Without it a
        // second onStart in that gap would bind twice. onStop unbinds and resets both flags, also
        // for a bind still in that gap.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.bribera.nadadering.arenaofvalor.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache binding has no in-progress flag, and cacheServiceBound turns true only in
        // onServiceConnected.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and nulls the field, so each start registers a fresh set exactly
            // once.
            audioServiceReceiver = new Audio445036.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bribera.nadadering.arenaofvalor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio445036.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once, even before the service connects. onServiceConnected
        // calls updateControls again.
        updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio445036_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // titleView and seekBar are dropped so their next use looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color other than -1 paints the control bar. The swatch's text color then retints
     * the controls, where -1 again means colors come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int sameSwatchSelectedTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(sameSwatchSelectedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives a live stream's info download. An empty result records the URL as failed so
     * isNewUrl rejects it next time. Either way showTrackInfo shows the dialog, treating an empty
     * result like no result.
     */
    static final class TrackInfoDownloadListener implements Downloader.Listener {
        private final Audio445036 activity;
        private final AudioItem item;

        TrackInfoDownloadListener(Audio445036 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onDownloadFinished(DownloadResult result) {
            if (result == DownloadResult.empty()) {
                activity.lastFailedUrl = item.url;
            }
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Receives asset or file metadata. The task fields are cleared in the callback and the dialog
     * swap runs on the main handler. A metadata title wins over the playlist title only when
     * non-empty, and null metadata leaves artist, album and year empty.
     */
    static final class TrackInfoLoadListener implements TrackMetadataListener {
        private final Audio445036 activity;
        private final AudioItem item;

        TrackInfoLoadListener(Audio445036 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final TrackMetadata metadata) {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            if (activity.mainHandler != null) {
                activity.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                            activity.trackInfoTitle = metadata.title;
                        } else {
                            activity.trackInfoTitle = item.title;
                        }
                        activity.trackInfoArtist = metadata != null ? metadata.artist : "";
                        activity.trackInfoAlbum = metadata != null ? metadata.album : "";
                        activity.trackInfoYear = metadata != null ? metadata.year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Posted when an asset cannot be opened, so the info dialog still appears with the empty
     * result.
     */
    static final class TrackInfoFailedRunnable implements Runnable {
        private final Audio445036 activity;
        private final AudioItem item;

        TrackInfoFailedRunnable(Audio445036 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item.
     */
    static final class DismissProgressRunnable implements Runnable {
        private final Audio445036 activity;

        DismissProgressRunnable(Audio445036 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * On a background thread, brings the cache entries of the playlist's tracks in line with
     * current conditions and reports whether it changed any, so onPostExecute can redraw the list.
     * It reads activity fields set on the main thread and stops between items once cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio445036 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // isWifiOnly holds ConnectionPolicy.isStorageAvailable and allowDownload holds
                // ConnectionPolicy.isDownloadAllowed. Both are read once per run.
                boolean isWifiOnly = ConnectionPolicy.isStorageAvailable();
                boolean allowDownload = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist
                            .matches(activity.audioService.getPlaylist());
                    // Outside the service's playlist, the current item is AudioItem.empty().
                    // isCurrentTrack is used only together with isCurrentPlaylist, so its value
                    // does not matter in that case.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int n = 0; (n < size) && (!isCancelled()); ++n) {
                        AudioItem item = activity.currentPlaylist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrentTrack =
                                item.matches(currentItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while isWifiOnly holds and its file
                            // exists. A downloaded, unpinned entry is pinned under the same
                            // condition and otherwise reset to NONE. Example: with isWifiOnly
                            // true, a present file gets pinned and a missing one resets to NONE.
                            if (cacheItem.pinned) {
                                if (!(isWifiOnly && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (isWifiOnly && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                            // Queued non-live streams start downloading when downloads are
                            // allowed. A PLAYING or STREAMING status on any track other than the
                            // service's current one becomes STOPPED.
                            if (allowDownload && (itemStatus == CacheItem.CacheItemStatus.QUEUED)) {
                                if (item.isStream() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING) ||
                                    (itemStatus == CacheItem.CacheItemStatus.STREAMING)) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track takes its status from the service: STREAMING
                        // or PLAYING while playing and PAUSED while paused. Any other state leaves
                        // the status unchanged.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            CacheItem.CacheItemStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service, only the pinning rules run: unpinning, pinning, or
                    // the reset to NONE of a downloaded entry.
                    int size = activity.currentPlaylist.size();
                    for (int n = 0; (n < size) && (!isCancelled()); ++n) {
                        AudioItem item = activity.currentPlaylist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (isWifiOnly && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifiOnly && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns a boolean boxed as Boolean, so the cast holds. The list is
            // redrawn only when something changed and the task was not cancelled.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && (result)) {
                RecyclerView listView = activity.recyclerView;
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. It ignores all of them unless
     * the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String extraString = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.STATE");
                    intent.getIntExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, since valueOf throws for null
                    // or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraString);
                    switch (state) {
                        // Playing refreshes the whole player area and stops the blink, and Paused
                        // starts it. Stopped rewinds and blanks a real title but keeps the
                        // placeholder. Preparing shows the coming title with the pause button and
                        // a zero position.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so that rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.bribera.nadadering.arenaofvalor.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // Empty text means no_track. While the service is stopped, new text blanks the
                    // title instead, unless the placeholder is showing. Example: stopped with
                    // title Intro shown, any text gives an empty title.
                    String text = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) &&
                                        (!statusText.equals(getString(R.string.no_track)))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.bribera.nadadering.arenaofvalor.broadcast.ERROR".equals(intentAction)) {
                    // An error message replaces the title, and a missing message leaves the title
                    // as it is.
                    String error = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's answers. A loaded or expanded playlist replaces currentPlaylist, gets
     * the stored modes, is synced to the service and is shown. A failed load starts an expansion,
     * and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistOrder shuffleMode;
            Playlist newPlaylist;
            boolean isCurrentPlaylist;

            if ("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before currentPlaylist is replaced: the service counts as being on this
                // screen's playlist when it has none or its playlist matches the old one. Such a
                // service is then handed the new playlist outright, after syncServicePlaylist has
                // tried to keep its track.
                isCurrentPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(currentPlaylist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio445036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.order = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the load path saves here. An expansion is saved by the manager, as
                    // expandPlaylist asks with SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A service paused on the new playlist gets the blink back, which
                    // updateControls does not start.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                isCurrentPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(currentPlaylist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio445036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.order = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String playlistStatusName = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // The STATUS extra must be a LoadStatus name. Only an expand error needs
                    // to stop the animation.
                    LoadStatus playlistStatus = LoadStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.bribera.nadadering.arenaofvalor.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
}
