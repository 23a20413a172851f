/*
 * Runs a playlist screen: a track list with bottom playback controls that drives a bound playback
 * service and a bound cache service, and follows their state through local broadcasts. The
 * playlist is built on the spot from resource arrays, or, when those arrays call for expansion,
 * loaded, expanded and saved by a playlist-manager service that reports back through
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences and applied to
 * both the screen's playlist and the service's. A per-track context menu sets sounds through a
 * settings-then-storage permission chain, shares, downloads and opens a track info dialog filled
 * by background metadata tasks. onStart binds the services and registers receivers, onStop undoes
 * both, and autoplay is decided once when the playlist and the playback service are both ready.
 */
package com.bribera.nadadering.arenaofvalor;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.lang.ref.WeakReference;

/**
 * Listens to its own control buttons, to track taps and to the track context menu through the
 * interfaces below; the adapter created in refreshList is handed this activity for those last two
 * roles.
 */
@SuppressWarnings("unused")
public class Audio445039 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    // Broadcast intent names
    private static final String SET_RINGTONE_INTENT_PREFIX = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.";

    /**
     * Actions the ringtone receiver is registered for in onStart; both are built from
     * SET_RINGTONE_INTENT_PREFIX, so that prefix and the receiver's filter must stay in step.
     */
    private static final String SET_RINGTONE_INTENT_RINGTONE_SET_STATE_ACTION =
        SET_RINGTONE_INTENT_PREFIX + "RINGTONE_SET";
    private static final String SET_RINGTONE_INTENT_ERROR_ACTION = SET_RINGTONE_INTENT_PREFIX + "ERROR";

    /**
     * Shared prefix for the playlist manager: commands sent to it end in "action.LOAD",
     * "action.SAVE" or "action.EXPAND", and the replies this activity registers for end in
     * "broadcast." names.
     */
    private static final String PLAYLIST_MANAGER_INTENT_PREFIX =
        "com.bribera.nadadering.arenaofvalor.Audio445039.PlaylistManager.";

    /**
     * Reply actions from the playlist manager; onStart puts all five in one filter and
     * PlaylistManagerReceiver branches on them.
     */
    private static final String PLAYLIST_MANAGER_INTENT_PLAYLIST_LOADED_ACTION =
        PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_INTENT_PLAYLIST_NOT_LOADED_ACTION =
        PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_INTENT_PLAYLIST_SAVED_ACTION =
        PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_INTENT_PLAYLIST_EXPANDED_ACTION =
        PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_INTENT_ERROR_ACTION =
        PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.ERROR";

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it before it is shown.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    // Context menu group IDs
    private static final int RINGTONE_GROUP = 1;
    /**
     * Context menu group ids. The item id of each entry holds the track position, and the group
     * says what to do with it. Groups 1 to 3 also serve as permission request codes and as
     * pendingOption values, so they must stay distinct and match the cases in
     * onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACKINFO_GROUP = 6;

    /**
     * Further group ids read by onContextItemSelected for download, cancel, playback and delete
     * actions on a single track.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;

    private static final int PLAY_AS_PODCAST_GROUP = 14;
    private static final int PLAY_AS_STREAM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESTART_GROUP = 18;
    private static final int DELETE_TRACK_GROUP = 19;

    private static boolean initialFlag = true;

    /**
     * -1 means the app name resource is not yet looked up; onCreate fills it once from AppInfo and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;

    /**
     * Sent as the PLAYER_TYPE extra to the playback service on start, play and download-and-play.
     */
    private static final int MEDIA_PLAYER_TYPE = 0;
    /**
     * Last text written to the track title through setTrackTitle; saved with the instance state
     * and compared with the no_track placeholder to decide whether newer text may replace it.
     */
    private String statusText;

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Playlist file name handed to the playlist manager for load, save and expand, and used to
     * build the load intent for download-and-play.
     */
    private static final String FILENAME = "Audio445039_playlist.json";

    /**
     * Ringtone, notification or alarm choice and track position kept across permission dialogs and
     * the settings screen; -1 in both means nothing is pending.
     */
    private int pendingOption = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Icon tints for the controls, replaced by applyThemeColors from onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBinding is true from bindService until the connection reports; serviceBound is true
     * once it has. Together they stop onStart from binding twice and let onStop unbind a binding
     * still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects and cleared on disconnect or unbind in onStop.
     */
    private boolean cacheBound;

    private int toolbarColor;

    /**
     * Switches for the ringtone, notification, alarm and share actions; both the context menu and
     * its handler check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share action is pinned to the toolbar, otherwise it is removed from the
     * options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped by the blinker on each tick to alternate the current-time view between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Set from the binders in the two ServiceConnections below; many methods check them for null
     * because binding finishes after onCreate and onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * pendingTrack is the track whose info is being fetched and is saved as a parcelable so a
     * recreated screen can restart the fetch; pendingTask is the running metadata task that the
     * progress dialog cancels.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;

    /**
     * URL of the last live stream whose metadata fetch failed, written by
     * MetadataFetchCallback.onFail and compared by isNewHtml; volatile makes a write from another
     * thread visible to the main thread.
     */
    volatile String lastHtml;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; trackInfoScrollY keeps its scroll offset across
     * recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text for the rows of the track info dialog, set by fillTrackInfo, saved and restored with
     * the instance state, and shown by onPrepareDialog, which hides any row whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the resource arrays describe a playlist the manager must expand; it selects the
     * load/expand/save path over the direct build and is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; cleared after the first autoplay
     * attempt in refreshList or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Set while the base class retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshSpinning records a
     * request to spin it made before the menu item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none or has not
     * been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list this screen shows; it may be the same object as the service's playlist after
     * onServiceConnected adopts it.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * True while the track info dialog is meant to be on screen; saved so it reappears with the
     * same content after recreation.
     */
    boolean showingTrackInfo;

    private CacheLoader cacheLoader;

    /**
     * Created on the thread that builds the activity, so posted runnables touch dialogs and fields
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed once
     * by whichever of refreshList or onServiceConnected gets there with both playlist and service
     * available.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Tick for the blinker: each run toggles the current-time view, so the time flashes while
     * playback is paused.
     */
    private VisibilityBlinker blinker = new VisibilityBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Yields "audio_event" from the fixed pieces.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a track: the title, then its present artist, album and year in
     * parentheses separated by commas, then the URL when the item is shareable, all passed through
     * the listening_to format. Example: title "Intro", no artist, album "Demo", no year gives
     * "Intro (Demo)".
     */
    private String getListeningText(AudioItem currentItem) {
        String text = "";

        // A null item leaves the text empty, but it still goes through the listening_to format at
        // the end.
        if (currentItem != null) {
            String title = currentItem.title;

            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of the three fields is non-empty, and
                // commas only sit between fields that are present.
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";

                    if (gotArtist) {
                        title += artist;

                        if (gotAlbum) {
                            title += ", " + album;
                        }

                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;

                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // The URL follows the title after one space when the item allows sharing.
                if (currentItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.url;
                }
            } else {
                // With no title the URL stands alone, so it is not appended a second time.
                String url = currentItem.url;

                if (url != null && url.length() > 0) {
                    text = currentItem.url;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Sets a track as ringtone (option 1), notification sound (2) or alarm (3) once storage access
     * is granted. The option doubles as the permission request code. pendingOption and
     * pendingPosition hold the choice until onRequestPermissionsResult, and every path that gives up
     * resets both to -1.
     */
    private void requestStoragePermission(int option, int position) {
        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // read the choice from these fields rather than from the arguments.
        pendingOption = option;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for an explanation, a confirm dialog comes first; OK then
            // requests the permission with pendingOption as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio445039.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingOption);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingOption = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingOption = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, so the permission is requested straight away; the answer
                // arrives in onRequestPermissionsResult under the same option code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    option);
            }
        } else {
            // Permission already held: the sound is set now. An option outside 1 to 3 matches no
            // case and only clears the pending fields.
            switch (option) {
                case RINGTONE_GROUP:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingOption = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to read FILENAME if it is no older than maxAge milliseconds. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            PLAYLIST_MANAGER_INTENT_PREFIX + "action.LOAD", null, this, Audio445039_PlaylistManager.class);

        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Fills the track info fields shown by the track info dialog.
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // The result is compared by reference, so only the instance returned by
        // DownloadResult.empty() counts as empty; in that case just the title is shown and the
        // stream statistics row is blanked.
        if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            // A non-empty description from the result goes under the title after a blank line made
            // of two platform line separators.
            String nl = System.getProperty("line.separator");

            trackInfoTitle = (result.getDescription().length() > 0)
                ? item.title + nl + nl + result.getDescription()
                : item.title;

            // Statistics text is five lines: online or offline (from a non-zero online flag),
            // current listeners with their limit, peak, maximum and bitrate.
            String online = getString((result.online != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);

            String current = getString(R.string.metadata_current_listeners,
                result.currentListeners, result.listenerLimit);

            String peak = getString(R.string.metadata_peak_listeners,
                result.peakListeners);

            String max = getString(R.string.metadata_max_listeners,
                result.maxListeners);

            String bitrate = getString(R.string.metadata_bitrate,
                result.bitrate);

            trackInfoShoutcast = online + nl +
                current + nl +
                peak + nl +
                max + nl +
                bitrate;
        }

        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those rows;
        // the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared before posting so the progress dialog's cancel listener finds no task to cancel
        // once a result is in.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread: the progress dialog is removed before the info
                    // dialog is shown, and the scroll offset restarts at the top for the new
                    // content.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button with the primary colour; sequential and any other mode reset
     * the drawable and use the secondary colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, saves it under
     * "PLAYLIST_MODE" and shows the message if there is one. The screen's list is reshuffled on
     * each switch to SHUFFLE.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message) {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                // The service's list is reshuffled only when it holds other items than the
                // screen's list, or when the screen has no list; when both hold the same items the
                // service keeps its order.
                boolean changed = (this.playlist != null) ? !servicePlaylist.containsSameItems(this.playlist) : true;

                if (changed) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored as the enum constant's name and read back with valueOf in
                // getPlaylistMode, so renaming a constant makes old stored values throw
                // IllegalArgumentException; commit writes synchronously.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Picks drawable and tint per repeat mode: OFF uses the plain repeat icon in the secondary
     * colour, ONE_TRACK the repeat-one icon in the primary colour, ALL_TRACKS the plain icon in
     * the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;


                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,  R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the screen's playlist, updates the icon, stores it
     * under "REPEAT_MODE" and toasts a non-empty message; the options menu passes null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, so the listener must switch on which; dismissing with back
     * or outside the dialog goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this screen's own playlist; playback
        // of another playlist leaves the play button visible here.
        boolean playing = (isPlaying && isCurrentPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the URL differs from the last one whose fetch failed. Example: lastHtml holds "u"
     * and the track URL is "u", so the result is false and onPrepareDialog shows the info dialog
     * without fetching again; a null URL also gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Class names read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * First step when this app may not yet change system settings. The choice is kept in
     * pendingOption and pendingPosition across the trip to the settings screen and picked up again
     * in onActivityResult.
     */
    private void requestSettingsPermission(int option, int position) {
        pendingOption = option;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user lets this package change
                            // settings; the result comes back to onActivityResult under request
                            // code 50 whatever the user chose, and the permission is checked there
                            // again.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bribera.nadadering.arenaofvalor"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingOption = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingOption = -1;
                pendingPosition = -1;
            }
        });
    }

    // Points the service at the given playlist, keeping its current track when the service was already playing it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                // Called before any playlist comparisons.
                Playlist.prepare();

                // In the receivers the playlist field already points at the new list, so this
                // skips index fixing when the service's list already equals it.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it; the method returns before
                    // setPlaylist.
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int audioIndex = audioPlaylist.getCurrentIndex();

                    // The service's index is kept when it still names the item the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by URL. Example: the playing item moved from index 3 to 5
                    // in the new list, so indexOf gives 5 and playback continues there.
                    if (audioIndex == -1 || !AudioItem.areSame(
                        audioPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            audioIndex = newPlaylist.indexOf(currentItem);

                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // Copies the service's playback state so the list can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs also when the service had no playlist, which gives the service the new list;
            // startIndex is reset to 0 as in the other setPlaylist calls.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created lazily with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the icon colours for the controls. A color of -1 means derive the primary from the
     * toolbar theme; if the theme attribute is missing the previous primary stays. The secondary
     * colour is derived from the theme and the primary when possible, otherwise it equals the
     * primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                Context theme = ThemeUtils.createThemedContext(this, attr);
                color = ThemeUtils.getPrimaryColor(theme);
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }

        secondaryIconColor = primaryIconColor;

        int attr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            Context theme = ThemeUtils.createThemedContext(this, attr);
            secondaryIconColor = ThemeUtils.getSecondaryColor(theme, primaryIconColor);
        }

        // Play, pause, previous, next, title and both times use the primary colour; shuffle and
        // repeat start with the secondary colour until updateShuffleIcon or updateRepeatIcon
        // retints an active mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryIconColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position names an item, the
     * item is not a live stream and, for ringtones, that the device has a phone; each failure
     * shows a long toast. If all pass, SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtoneOrSound(int position, int soundType) {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones are refused on devices without a phone; notification and
                    // alarm sounds may still be set.
                    if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClicked(int index) {
        // Negative positions are ignored; other positions start playback through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No menu at all when there is no playlist or the position is out of range.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each entry's item id carries the position, so onContextItemSelected reads the track back
        // from the item; the track info entry is offered only when the item exists.
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACKINFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the switch and a phone-capable device, matching the check
        // in setRingtoneOrSound.
        if (ringtoneEnabled && isCellularDevice()) {
            menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445039_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if settings can now be written and a choice is pending,
        // the chain continues with the storage permission step; otherwise the pending choice is
        // dropped. The base class is called in both cases.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingOption != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingOption, pendingPosition);
                }
            } else {
                pendingOption = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play gives the service this screen's playlist and asks it to play the list's current
        // index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // they just move the list's current index and redraw rows, without starting playback.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns to SHUFFLE and anything else turns to SEQUENTIAL,
            // each with a toast.
            Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the track position set by onCreateTrackContextMenu; -1 marks an entry
        // that is not per-track and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId != TRACKINFO_GROUP) {
            Intent intent = null;

            switch (groupId) {
                // Sound entries go through the settings permission first when the platform
                // requires it, and then the storage permission; both steps keep the choice in
                // pendingOption and pendingPosition.
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_GROUP, position);
                        } else {
                            requestSettingsPermission(RINGTONE_GROUP, position);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_GROUP, position);
                        } else {
                            requestSettingsPermission(NOTIFICATION_SOUND_GROUP, position);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_GROUP, position);
                        } else {
                            requestSettingsPermission(ALARM_GROUP, position);
                        }
                    }
                    break;

                // Share sends plain text built by getListeningText through a chooser-less
                // ACTION_SEND intent.
                case SHARE_GROUP:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                // A blank result falls back to the label from AppInfo.
                                if (text.length() == 0) {
                                    text= getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Podcast and stream play requests both start plain playback of the position.
                case PLAY_AS_PODCAST_GROUP:
                case PLAY_AS_STREAM_GROUP:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_GROUP:
                    // Pause and stop leave the service's autostart off and reset startIndex before
                    // sending the command.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause, stop and restart act on the service only when it holds this
                        // playlist and the track is playable.
                        boolean supported = playlist.matches(servicePlaylist) && playlist.isSelectable(position);

                        if (supported) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean supported = playlist.matches(servicePlaylist) && playlist.isSelectable(position);

                        if (supported) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart rewinds the service to 0 when it plays this playlist and the track is
                // selectable, and in every case with a bound cache resets the saved progress for
                // the track; the list is redrawn when anything changed.
                case RESTART_GROUP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean supported = playlist.matches(servicePlaylist) && playlist.isSelectable(position);
                        boolean changed = false;

                        if (supported) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download-and-play applies only to non-live streams. It builds a PendingIntent
                // that will later start AudioService's PLAY action for this position, with the
                // playlist id, the manager's action prefix, the title and a nested PendingIntent
                // that reloads the playlist file, and hands it to the cache service to fire after
                // the download.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isStream() && !audioItem.source.isLive()) {
                            // Fresh request codes from UniqueIds.next keep each PendingIntent
                            // separate; with flags 0 a PendingIntent with the same code and an
                            // equal intent would be reused, and extras do not count toward that
                            // equality.
                            int requestCode = UniqueIds.next();

                            String title = audioItem.title;

                            Intent launchIntent = new Intent("com.bribera.nadadering.arenaofvalor.audio.action.PLAY",
                                null, this, AudioService.class);
                            launchIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", position);
                            launchIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);

                            if (playlist != null) {
                                launchIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_ID",
                                    playlist.id);
                            }

                            launchIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445039_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                launchIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio445039_PlaylistManager.createLoadIntent(this, FILENAME);

                            launchIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(),
                                    loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, launchIntent, 0);

                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with the URL, autoplay on and the
                            // PendingIntent starts the cache service.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.bribera.nadadering.arenaofvalor.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra(
                                        "com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download of a non-live stream, with autoplay off when going through the
                // intent.
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isStream() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.bribera.nadadering.arenaofvalor.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra(
                                    "com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without it nothing happens.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case DELETE_TRACK_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteTrackIntent = new Intent(
                                    "com.bribera.nadadering.arenaofvalor.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteTrackIntent.putExtra(
                                    "com.bribera.nadadering.arenaofvalor.extra.FROM_URI", audioItem.url);
                                startService(deleteTrackIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.source.isLive();

                    // The fetch itself starts in onPrepareDialog for the progress dialog, which
                    // reads pendingTrack.
                    pendingTrack = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445039_activity_title);
        // The controls stub is replaced by the music_controls layout. With View.NO_ID the inflated
        // view keeps the id its own layout gives it, which onToolbarSwatchReady later looks up; a
        // failed inflate hides the stub.
        ViewStub bottomControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (bottomControlsStub != null) {
            bottomControlsStub.setLayoutResource(R.layout.music_controls);
            bottomControlsStub.setInflatedId(View.NO_ID);
            View view = bottomControlsStub.inflate();

            if (view == null) {
                bottomControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up lazily here and in updatePlayButtons, so whichever runs first
        // caches them.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip relayout of its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoredTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores the track info dialog state, the pending fetch, the title text and the refresh
        // menu flags written by onSaveInstanceState; the title is put back on screen at once.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen has the same intent, and its launch track has been used already.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is offered only on a first creation that did not come from a notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // If the playlist manager is already loading or expanding, no new load is started: the
        // screen waits for its broadcast and only sets the refresh flag and spinner.
        boolean expanding = Audio445039_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio445039_track_types,
                R.array.Audio445039_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal launch accepts a saved file up to one day old (24 * 60 * 60 * 1000 =
                // 86,400,000 ms); a recreation with track info showing or being fetched passes 0
                // instead.
                long maxAgeMillis = (!gettingTrackInfo && !restoredTrackInfo)
                    ? 24 * 60 * 60 * 1000
                    : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built here synchronously from the resource arrays
                // with the stored shuffle and repeat modes, using the same key, expand mode and id
                // as expandPlaylist, then shown by refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio445039/playlist_869963_245788_445039";
                builder = builder.fromResources(this,
                    R.array.Audio445039_track_files,
                    R.array.Audio445039_track_titles,
                    R.array.Audio445039_track_descriptions,
                    R.array.Audio445039_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a recreation the restored expandable flag is kept; on a first creation it is
            // computed so the refresh item appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445039_track_types,
                    R.array.Audio445039_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio445039_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);

    }

    private void expandPlaylist() {
        // Starts a full expansion: the manager is seeded with an empty playlist carrying this
        // screen's key, modes and id, then told to expand from the resource arrays and save to
        // FILENAME afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        Intent intent = new Intent(PLAYLIST_MANAGER_INTENT_PREFIX + "action.EXPAND",
            null, getApplicationContext(), Audio445039_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio445039/playlist_869963_245788_445039";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio445039_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio445039_track_files);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio445039_track_titles);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio445039_track_descriptions);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio445039_track_types);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, then later playlists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio445039));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from this activity's own preferences, where savePlaylistState
        // stores it; the shared mode preferences live in a different file.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; when the service is still binding,
        // onServiceConnected makes the same decision later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // A service paused on this playlist keeps its state and no track is started.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed whether or not it played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bribera.nadadering.arenaofvalor.AudioActivity", 0);
    }

    /**
     * Returns the stored repeat mode, OFF if none is stored. valueOf throws for a stored name that
     * is no RepeatMode constant; the playlist, service and OFF fallbacks run only when there are
     * no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The stored string must be a
     * PlaylistOrder constant name. The fallbacks below run only when there are no preferences.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder shuffleMode;

        if (prefs != null) {
            shuffleMode = Playlist.PlaylistOrder.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.order;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's playback state and current index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Central test used across the class: the service is bound and plays a playlist matching this
     * screen's.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Also resets the current-time text to "0:00".
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Retints shuffle and repeat from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!SET_RINGTONE_INTENT_RINGTONE_SET_STATE_ACTION.equals(action)) {
                SET_RINGTONE_INTENT_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync the service and redraw; LOADED also saves the file and
     * refreshes controls, EXPANDED stops the spinner. NOT_LOADED starts an expansion, SAVED is
     * ignored, and an error stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_MANAGER_INTENT_PLAYLIST_LOADED_ACTION.equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio445039_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Service index fixing needs the new list already stored in the field.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();
                    savePlaylistFile();
                    // After the sync, a service that was on this playlist or had none is given the
                    // new list object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();

                    // A service paused on this playlist starts the time blinking again after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if (PLAYLIST_MANAGER_INTENT_PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_INTENT_PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio445039_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (PLAYLIST_MANAGER_INTENT_PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_MANAGER_INTENT_ERROR_ACTION.equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the status string is not a LoadStatus constant name.
                    LoadStatus status = LoadStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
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
     * Reconciles cache entries with files on disk and with playback on a background thread,
     * reading the activity's fields directly. Pinned entries whose file is gone are unpinned,
     * downloaded entries are pinned when their file exists or reset to NONE when not. With a bound
     * playback service it also starts queued downloads and syncs playing, streaming and paused
     * states. It returns true when anything changed so the list is redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio445039 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean canCache = ConnectionPolicy.isStorageAvailable();
                boolean hasData = ConnectionPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // A placeholder item stands in when the service plays another playlist;
                    // isCurrentItem is used below only together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A pinned entry loses its pin when storage is unavailable or its
                                // file is missing.
                                if (cacheItem.pinned) {
                                    if (!(canCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (canCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;

                                // Queued downloads start only when isDownloadAllowed(), and never
                                // for live streams.
                                if (hasData && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isStream() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    update = true;
                                }
                            }

                            // The current item takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming()
                                        ? CacheItem.CacheItemStatus.STREAMING
                                        : CacheItem.CacheItemStatus.PLAYING);
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    if (canCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean result = (Boolean) taskResult;

            // The list is redrawn only for an uncancelled run that reported changes.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; onPrepareDialog runs before each
        // showing, and removeDialog forces a rebuild.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view; OK and cancel both mark the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and clears the
                // pending fields; with no task running the dialog is left to close by itself.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when shareMenuVisible, otherwise removed.
        if (shareMenuVisible) {
            MenuItem actionItem = menu.findItem(R.id.share);

            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needed; a spin asked for before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the service reference dropped; unbinding itself
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true); pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Repeat entries apply only when a playlist exists; otherwise the item goes to the
            // base class.
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;

                if (playlist != null) {
                    setRepeatMode(repeatMode,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;

                if (playlist != null) {
                    setRepeatMode(repeatMode,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                if (playlist != null) {
                    setRepeatMode(repeatMode,
                            null);
                } else {
                    handled = false;
                }
                break;

            // Refresh stores the scroll position, then re-expands the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle entries apply the mode and still fall through to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                String listeningStr = "";

                // Prefers the service's now-playing text, skipping the no-track placeholder, and
                // otherwise uses the playlist's current track. Empty text falls back to the label
                // from AppInfo.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningStr = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable()) {
                        if (listeningStr.length() > 0) {
                            listeningStr += " ";
                        }
                        listeningStr += audioItem.url;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningStr = getListeningText(audioItem);
                }
                if (listeningStr.length() == 0) {
                    listeningStr= getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningStr);

                startActivity(intent);
                break;

            // Stop sends the service's stop action when it is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fills the five rows of the info dialog. The title falls back to
                // track_has_no_title; artist, album, year, statistics and description each show
                // heading, divider line and text only when non-empty and hide all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                        textView.setText(text);
                    }

                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post so it runs after the
                            // dialog lays out its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Starts the fetch for the progress dialog. Live streams download metadata from
                // their URL unless that URL failed last time, in which case the info dialog opens
                // without statistics. Asset tracks are read through an AssetFileDescriptor, other
                // tracks by URL.
                AudioItem track = pendingTrack;

                if (track != null) {
                    if (track.source.isLive()) {
                        if (isNewHtml(track.url)) {
                            pendingTrack = track;
                            MetadataFetchCallback callback =
                                new MetadataFetchCallback(this, track);
                            pendingTask = new Downloader(callback);
                            pendingTask.execute(new String[] {track.url});
                        } else {
                            showTrackInfo(track, DownloadResult.empty());
                        }
                    } else {
                        pendingTrack = track;
                        MetadataLoadCallback callback =
                            new MetadataLoadCallback(this, track);

                        if (track.isLocal()) {
                            pendingTask = new AssetMetadataTask(callback);

                            try {
                                String url = track.url;
                                // Asset path is the playlist folder plus the URL. Example: folder
                                // "tracks" and URL "a.mp3" open "tracks/a.mp3"; an empty folder
                                // opens "a.mp3".
                                String folder =
                                    (playlist != null) ? playlist.folder : null;
                                String filename =
                                    (folder != null && !"".equals(folder))
                                        ? folder + "/" + url
                                        : url;

                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                pendingTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new ShowFailureRunnable(this, track));
                                }
                            }
                        } else {
                            pendingTask = new LocalMetadataTask(callback);
                            pendingTask.execute(new String[] {track.url});
                        }
                    }
                } else if (handler != null) {
                    // A progress dialog with no track clears the pending task and track on the
                    // next handler turn.
                    handler.post(new ClearPendingRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        SubMenu modeMenu;

        // Checks the shuffle and repeat radio entries that match the stored modes each time the
        // menu is about to show.
        modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

                int itemId = (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectItem = modeMenu.findItem(itemId);

                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectItem = modeMenu.findItem(itemId);

                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the option stored by requestStoragePermission. A denial or empty
        // result does nothing, and the pending fields are cleared in every case, including other
        // codes passed to the base class.
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingOption = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist the manager's saved status decides the next step:
        // EXPANDED re-expands, SAVED loads a file up to one day old, other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            LoadStatus status = Audio445039_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Lets onPause tell a configuration change from other pauses through retainingInstance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are the ones onCreate reads back; the scroll offset is taken from the
        // live view only while the info dialog shows.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",  playlistExpandable);
        outState.putString("StatusText",  statusText);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        if (soundType != RingtoneManager.TYPE_RINGTONE &&
                soundType != RingtoneManager.TYPE_NOTIFICATION &&
                soundType != RingtoneManager.TYPE_ALARM) {
            throw new IllegalArgumentException("Invalid type: " + soundType);
        } else {
            int resId = 0;

            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    resId = R.string.alarm_sound;
                    break;
            }

            return getString(resId);
        }
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText as well, so refreshPlayerState and the broadcast handlers
        // can compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with its START action unless already bound or binding; the
        // cache service is bound separately. Both results arrive in the ServiceConnections below.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bribera.nadadering.arenaofvalor.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them; each is registered once per start and cleared in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter(SET_RINGTONE_INTENT_RINGTONE_SET_STATE_ACTION);
            ringtoneFilter.addAction(SET_RINGTONE_INTENT_ERROR_ACTION);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                PLAYLIST_MANAGER_INTENT_PLAYLIST_LOADED_ACTION);
            playlistFilter.addAction(
                PLAYLIST_MANAGER_INTENT_PLAYLIST_NOT_LOADED_ACTION);
            playlistFilter.addAction(
                PLAYLIST_MANAGER_INTENT_PLAYLIST_SAVED_ACTION);
            playlistFilter.addAction(
                PLAYLIST_MANAGER_INTENT_PLAYLIST_EXPANDED_ACTION);
            playlistFilter.addAction(
                PLAYLIST_MANAGER_INTENT_ERROR_ACTION);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before the service connects as well, which puts the controls in their inactive
        // state until onServiceConnected refreshes them.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio445039_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds when bound or still binding, so a binding begun in onStart or playTrack is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropped view references make later lookups find the views again; with seekBar null
        // progressRunnable stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves even when no service is bound.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter must already hold the track; without it or without a bound service only the
        // index changes.
        AudioItem currentItem = (adapter != null) ? adapter.getItem(index) : null;
        if (currentItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", index);

        startService(audioIntent);
        // Clearing the cached title view lets refreshPlayerState replace the title with the
        // service's current title.
        trackTitleView = null;
        // If the service is not yet bound the play intent is also used to bind; onServiceConnected
        // then refreshes the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerState();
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

    private boolean canWriteSettings() {
        // Writing system settings needs an explicit grant from API 23 (M) on; earlier versions
        // have no such check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device
        // without one.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpinner() {
        // When the menu item is not built yet the flag stays true and onCreateOptionsMenu starts
        // the spin; otherwise the item's action view is expanded and the flag cleared.
        refreshSpinning = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlayerState() {
        // Syncs the bottom controls with the service. While it plays this playlist: seek bar
        // enabled with the track's duration and position, times set, a one-second refresh loop
        // started when playing, and a seek listener installed. Otherwise everything is reset to
        // zero, the title shows no_track, blinking stops and rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean active = (audioService != null && isCurrentPlaylistActive());

            if (active) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when the title view was dropped, nothing
                    // has been shown yet, or the placeholder is showing, so now-playing text from
                    // broadcasts is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTimeString = null;

                    // A position of -1 from the service shows as 0 and "0:00"; the same rule
                    // applies to the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTime(currentTimeString);

                    position = audioService.getDuration();

                    String totalTimeString =
                        (position != -1) ? TimeFormatter.format(position) : "0:00";

                    setTotalTime(totalTimeString);

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts the polling loop in progressRunnable, which reposts itself while
                        // playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; progress set by code is ignored. The time
                            // label follows the thumb even when the service is on another
                            // playlist.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                boolean playing = audioService.isPlaying();

                updatePlayButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistFile() {
        // The manager reads the playlist from its static current-playlist slot, so it is set
        // before the SAVE action is sent.
        Intent intent = new Intent(
            PLAYLIST_MANAGER_INTENT_PREFIX + "action.SAVE", null, this, Audio445039_PlaylistManager.class);

        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", FILENAME);
        Audio445039_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference whose get may return null; the code
            // below checks for that.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            // A service already paused on this playlist resumes the time blinking.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    // When the service holds a matching non-empty list the screen adopts that
                    // object, so both share one instance; an empty or missing service list is
                    // given this screen's list instead.
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // As in refreshList, playback that is going on on this playlist is left alone.
                    boolean startable = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // Autoplay runs here when the service binds after the playlist was ready; the
                    // launch track wins over track 0 and both flags are consumed.
                    if (autoPlayTrack >= 0) {
                        if (startable) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (startable) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the cache data files and then starts reconciliation with the freshly bound
            // service.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio445039_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio445039.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing the loader drops anything tied to the lost connection.
            cacheLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and current time from the service's position every 1000 ms while it
     * plays; it stops when playback stops or the seek bar reference is dropped in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();

                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void resetBlink() {
        // Stops blinking and leaves the time visible; it does nothing until the time view has been
        // looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A real colour paints the controls background; the secondary swatch colour becomes the
        // icon colour, where -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout li = (LinearLayout) findViewById(R.id.music_controls);
            if (li != null) {
                li.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Layout that holds the controls stub, the recycler and the ad container looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them while the service plays a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.STATE");
                intent.getIntExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button and zeroes
                    // progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    // Paused swaps to the play button and starts the time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    // Stopped resets progress and clears the title unless it already shows the
                    // placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after each state change so they can show the new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int progress = intent.getIntExtra(
                        "com.bribera.nadadering.arenaofvalor.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.bribera.nadadering.arenaofvalor.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. Non-empty text that arrives while the service
                // is stopped and the title shows something other than the placeholder clears the
                // title instead. Example: stopped with title "Song" and new text "Next" sets "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bribera.nadadering.arenaofvalor.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Bridges local and asset metadata tasks back to the activity; the weak reference keeps a
     * finished or cancelled task from holding a destroyed activity.
     */
    public static class MetadataLoadCallback implements TrackMetadataListener {
        private WeakReference<Audio445039> activityRef;
        private AudioItem item;

        MetadataLoadCallback(Audio445039 activity, AudioItem item) {
            activityRef = new WeakReference<Audio445039>(activity);
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            Audio445039 activity = activityRef.get();

            if (activity != null) {
                // Opens the info dialog with an empty result, so the item's own title and
                // description are shown.
                activity.showTrackInfo(item, DownloadResult.empty());
            }
        }

        public void onFail() {
            Audio445039 activity = activityRef.get();

            if (activity != null && activity.handler != null) {
                // Posts the same empty-result dialog, which also removes the progress dialog.
                activity.handler.post(new ShowFailureRunnable(activity, item));
            }
        }

        public void onCancel() {
            Audio445039 activity = activityRef.get();

            if (activity == null || activity.handler == null) {
                return;
            }
            // The pending track is cleared on the handler's thread.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio445039 activity = activityRef.get();

                    if (activity != null) {
                        activity.pendingTrack = null;
                    }
                }
            });
        }
    }

    /**
     * Receives the metadata download for a live stream and opens the info dialog with its
     * statistics.
     */
    public static class MetadataFetchCallback implements Downloader.Listener {
        private WeakReference<Audio445039> activityRef;
        private AudioItem item;

        MetadataFetchCallback(Audio445039 activity, AudioItem item) {
            activityRef = new WeakReference<Audio445039>(activity);
            this.item = item;
        }

        @Override
        public void onDownloadFinished(DownloadResult result) {
            Audio445039 activity = activityRef.get();

            if (activity == null) {
                return;
            }
            // The shared empty result is treated as a failure.
            if (result == DownloadResult.empty()) {
                onFail();
                return;
            }

            activity.showTrackInfo(item, result);
        }

        public void onFail() {
            Audio445039 activity = activityRef.get();

            if (activity != null) {
                // Remember the stream that returned no usable metadata so it is not queried again.
                activity.lastHtml = item.url;

                if (activity.handler != null) {
                    activity.handler.post(new ShowFailureRunnable(activity, item));
                }
            }
        }

        public void onCancel() {
            Audio445039 activity = activityRef.get();

            if (activity == null || activity.handler == null) {
                return;
            }

            // Clears the pending track on the handler's thread; the task field is left to the code
            // that cancelled it.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio445039 activity = activityRef.get();

                    if (activity != null) {
                        activity.pendingTrack = null;
                    }
                }
            });
        }
    }

    /**
     * Clears both pending fields when the progress dialog has no track to fetch.
     */
    static class ClearPendingRunnable implements Runnable {
        private WeakReference<Audio445039> activityRef;

        ClearPendingRunnable(Audio445039 activity) {
            activityRef = new WeakReference<Audio445039>(activity);
        }

        @Override
        public void run() {
            Audio445039 activity = activityRef.get();

            if (activity != null) {
                activity.pendingTask = null;
                activity.pendingTrack = null;
            }
        }
    }

    /**
     * Opens the info dialog with an empty result, so a failed fetch still replaces the progress
     * dialog with the item's own text.
     */
    private static class ShowFailureRunnable implements Runnable {
        private WeakReference<Audio445039> activityRef;
        private AudioItem item;

        ShowFailureRunnable(Audio445039 activity, AudioItem item) {
            activityRef = new WeakReference<Audio445039>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Audio445039 activity = activityRef.get();

            if (activity != null) {
                activity.showTrackInfo(item, DownloadResult.empty());
            }
        }
    }
}
