/*
 * Plays a bundled or loaded audio playlist through a bound playback service, showing the tracks in
 * a list with transport buttons, a seek bar and shuffle and repeat indicators. onCreate builds the
 * playlist from resource arrays, or asks a playlist-manager service to load or expand it; the
 * reply comes back as a local broadcast, and PlaylistManagerReceiver swaps in the new playlist,
 * syncs it with the service and redraws the list. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes all of this. Commands go to the service as intents,
 * and its state changes return through AudioServiceReceiver. The per-track context menu sets a
 * track as a ringtone, notification or alarm sound after permission steps, and also shares, shows
 * track info and drives cache downloads. Shuffle and repeat choices persist in a private
 * preferences file.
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

/**
 * Acting as the View click listener and as both TrackListAdapter callbacks lets the transport
 * buttons, row taps and row long-presses all route straight back into this activity, which owns
 * the playlist and the service handles.
 */
public class Audio445037 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    ///////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////////////

    // Bundle keys
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * These keys are written in onSaveInstanceState and read back in onCreate. Changing a string
     * here silently drops that piece of state the next time the activity is recreated.
     */
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog, switched on in onCreateDialog and
     * onPrepareDialog. Preparing the progress dialog is what starts the info fetch, and the
     * finished result is then shown through the other id.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Get track info progress dialog and bundle keys
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds lastBadHtml across recreation, so a stream URL whose status fetch came back empty is
     * still skipped afterwards.
     */
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores pendingItem as a parcelable while a fetch is under way. On restore, its presence
     * alone marks the track info as resuming.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    // Permission request IDs
    private static final int STORAGE_FOR_AUDIO_RINGTONE_REQUEST = 1;
    /**
     * Each value does three jobs: it is the media type passed to setAsMedia, the request code
     * given to requestPermissions, and the case key in onRequestPermissionsResult. The three
     * values must stay distinct and must match those switch cases.
     */
    private static final int STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST = 3;

    // Default save/restore state values
    private static final String DEFAULT_PLAYLIST_ORDER = Playlist.PlaylistOrder.SEQUENTIAL.name();
    /**
     * The defaults are stored as enum names because getPlaylistOrder and getRepeatMode pass the
     * stored string to valueOf. A string that is not a constant name would throw
     * IllegalArgumentException there.
     */
    private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();
    /**
     * These two keys live in the file named by PREFS_FILENAME, not in the getPreferences file that
     * holds the list scroll position.
     */
    private static final String KEY_PLAYLIST_ORDER = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // Preferences file and keys
    private static final String PREFS_FILENAME = "com.sampledev.nadadering.arenaofvalor.AudioActivity";

    // Other Bundle / Intent extra keys
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Both extras are read from the launching intent in onCreate. A track index asks for that
     * track to start playing; the notification flag turns off the default auto-play of track 0.
     */
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    private static boolean enabled = true;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Services and receivers
    ///////////////////////////////////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. A null field therefore means the receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache connection arrives. onStart checks it so it doesn't bind twice, and
     * onStop checks it so it only unbinds a real binding.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. Most context-menu cache actions fall back to a
     * startService intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * A fresh task starts on every cache connection and is cancelled in onStop, so a reconcile
     * pass never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned at the start of onCreate, because onStart and onStop register and unregister every
     * receiver through it.
     */
    private LocalBroadcastManager broadcastManager;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Get track info progress dialog and bundle-related data values
    ///////////////////////////////////////////////////////////////////////////////////////////

    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * refreshList or onServiceConnected first runs with both a playlist and a bound service
     * consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen. The dialog's OK and cancel listeners clear
     * it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose how to
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * URL of the last live stream whose status fetch returned the empty result. hasNewHtml
     * compares against it so that URL is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * The text fields shown by the info dialog. They are saved to and restored from the bundle so
     * the dialog can be rebuilt after recreation. A null or empty field hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoYear;

    /**
     * Records a spinner request made before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once the menu item is available.
     */
    private boolean progressActive;
    /**
     * Decides whether the options menu keeps its refresh item. It is set only for playlists that
     * must be loaded or expanded.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Looked up in onCreate and used without null checks in several handlers, so the audio_main
     * layout must contain the recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the name resource has not been read yet. It is used for the share text when no
     * track text is available.
     */
    int appNameResId = -1;
    /**
     * These two values carry a set-as-sound request across the rationale dialog, the system
     * permission prompt or the write-settings screen. -1 in both means nothing is pending.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    /**
     * May be replaced by the service's own instance in onServiceConnected, so that the activity
     * and the service share one playlist object and its current index and state.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views are looked up lazily with findViewById and then cached. onStop and playTrack null
     * trackTitleView so the next call looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, saved in the bundle. Several handlers compare it with the
     * no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused, so rapid taps on the shuffle and repeat buttons replace the
     * message instead of queuing new toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tints for the controls. They start at a fixed value and are replaced by applyToolbarColor.
     * activeColor marks enabled modes and the main controls; inactiveColor marks modes that are
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu actions and the share menu item. onContextItemSelected checks
     * each flag again before acting, so turning one off also ignores stale menu entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinker runnable on every tick to alternate the visibility of the time view.
     */
    private boolean blinkVisible = false;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Parent Activity Navigation
    ///////////////////////////////////////////////////////////////////////////////////////////

    // Activity navigation helpers
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    ///////////////////////////////////////////////////////////////////////////////////////////
    // General activity methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index taken from the launch intent. -1 means none; it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    // Events
    @Override
    public void onItemClicked(int position)
    {
        // Negative positions, such as a row that has lost its adapter position, are dropped before
        // playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * encodes the row position, and onContextItemSelected decodes both in that order: group 6 is
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null) return;

        if(playlist.isValidIndex(position))
        {
            // Request track info
            AudioItem item = playlist.getItem(position);
            // When the playlist returns no item, the menu gets the generic header and no
            // track-info entry, but the sound and share entries are still added.
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled)
            {
                // Only show "as ringtone" option if the device has phone service
                if (hasPhoneService())
                {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if(notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop do nothing
     * until the service is bound; prev and next fall back to moving the activity playlist.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null) return;

        int id = view.getId();
        if(id == R.id.play)
        {
            // Play hands the activity playlist to the service and starts from the playlist's
            // current index, or 0 when there is no playlist.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When the service holds this playlist, the service itself steps back. Otherwise only
            // the playlist's current index moves and the list redraws, and nothing starts playing.
            if(isServicePlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            if(isServicePlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Same fallback as prev: the activity playlist advances with the MANUAL reason and the
            // rows redraw, but playback is not started.
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The toggle turns SEQUENTIAL into SHUFFLE; any other stored order becomes SEQUENTIAL.
            if(getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            switch(getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the position from the item id and the action from the group id, as set by
     * onCreateTrackContextMenu. Every case handled here returns true, even when a flag or a
     * missing playlist means nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // -1 is never a playlist position, so such items belong to other menus and go to the
        // superclass.
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        Intent intent = null;
        switch(menuId)
        {
            // With write-settings access, which is always the case before API 23, the request goes
            // to setAsMedia. Otherwise a dialog leads to the system write-settings screen, and
            // onActivityResult resumes from the stored pending values.
            case 1: // Ringtone
                // A disabled action breaks out of the switch and still returns true, so the click
                // is consumed with no effect.
                if(!ringtoneEnabled) break;
                if(canWriteSettings()) setAsMedia(STORAGE_FOR_AUDIO_RINGTONE_REQUEST, position);
                else requestWriteSettingsPermission(STORAGE_FOR_AUDIO_RINGTONE_REQUEST, position);
                return true;

            case 2: // Notification Sound
                if(!notificationEnabled) break;
                if(canWriteSettings()) setAsMedia(STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST, position);
                else requestWriteSettingsPermission(STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST, position);
                return true;

            case 3: // Alarm Sound
                if(!alarmEnabled) break;
                if(canWriteSettings()) setAsMedia(STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST, position);
                else requestWriteSettingsPermission(STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST, position);
                return true;

            case 4: // Share
                if(!shareEnabled) break;

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        String subject = describeItem(audioItem);
                        if(subject.length() == 0)
                        {
                            subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        // A plain-text ACTION_SEND is launched with startActivity directly,
                        // without a chooser.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // Add data to the intent, the receiving app will decide what to do with it.
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(intent != null)
                {
                    startActivity(intent);
                }
                break;

            // Showing the progress dialog triggers onPrepareDialog, which reads pendingItem and
            // starts the matching fetch, so the item must be stored first.
            case 6: // Track Info
                if(playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null)
                    {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Only non-live streamed items qualify. The cache service gets the download together
            // with a PLAY pending intent, flagged as the autoplay intent, that carries the index,
            // playlist id, manager prefix, title and a nested intent that reloads the playlist
            // file.
            case 11: // Download and play
                if(playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null && trackItem.isStream() && !trackItem.source.isLive())
                    {
                        // Play intents for different tracks differ only in their extras, and
                        // extras do not make two PendingIntents distinct. A fresh request code per
                        // track therefore keeps each track's play intent separate instead of
                        // reusing an earlier one with its old extras.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.bribera.nadadering.arenaofvalor.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_MANAGER_PREFIX", Audio445037_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445037_PlaylistManager.createLoadIntent(this, "Audio445037_playlist.json");
                        playIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When bound, the cache service is called directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent, which also starts the service.
                        if(audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(trackItem.url, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download-only sends the same request with autoplay false and no play intent.
            case 12: // Download
                if(playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null && trackItem.isStream() && !trackItem.source.isLive())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.url);
                            return true;
                        }
                        intent = new Intent("com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; unlike the other cache actions it has
                // no intent fallback.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            // Both play groups start the chosen track through playTrack.
            case 14: // Play
            case 15: // Play Stream
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause only applies when the service holds this playlist and the row is
                // selectable. Auto-start is turned off and startIndex reset before the action is
                // sent.
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: // Reset position
                // When the service holds this playlist and the row is selectable, the service's
                // current track seeks to 0 and the stored cache progress for the row is zeroed.
                // Otherwise only the cache progress is zeroed, if the cache is bound. The list
                // redraws only when something was reset.
                if(audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if(reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete from cache
                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // carries the track URL to the service.
                if(playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(trackItem.url);
                            return true;
                        }
                        intent = new Intent("com.bribera.nadadering.arenaofvalor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", trackItem.url);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * The request code equals the media type chosen in setAsMedia. A grant applies
     * pendingTrackIndex as that sound type. The pending values are cleared afterwards in every
     * case, whether granted, denied or unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case STORAGE_FOR_AUDIO_RINGTONE_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request first, then branches on the storage permission. If a rationale is due, a
     * confirm dialog comes first; if not, the system prompt opens at once. If already granted, the
     * sound is set now. Example: ringtone on row 2 with the permission granted calls
     * setItemAsSound(2, TYPE_RINGTONE) and clears both pending values.
     */
    private void setAsMedia(int type, int position)
    {
        pendingMediaType = type;
        pendingTrackIndex = position;

        // Setting sound requires the storage permission, and a check for SD card presence
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the field rather than type;
                                // the field still holds type unless the dialog was cancelled.
                                ActivityCompat.requestPermissions(Audio445037.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // User canceled operation
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Values outside the three request codes match no case, set nothing, and still clear
            // the pending values below.
            switch(type)
            {
            case STORAGE_FOR_AUDIO_RINGTONE_REQUEST:
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST:
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST:
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Reset pending actions
            pendingMediaType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service for ringtones. Only then does it pass the item, the playlist
     * folder and the type to SetRingtoneService, whose replies go to SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int type)
    {
        // Check for SD card presence
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            // An out-of-range index yields null, which leads to the could-not-get-item toast
            // below.
            AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

            if(audioItem != null)
            {
                if(audioItem.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone can only be set if the device has phone service
                if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings. Any other type throws, and every
     * caller here passes only those three.
     */
    private String getTypeLabel(int type)
    {
        int label;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            label = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult matches. Cancel, the back key or touching outside clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingMediaType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry in that screen, so it must
                        // match the application id.
                        intent.setData(Uri.parse("package:com.bribera.nadadering.arenaofvalor"));
                        startActivityForResult(intent, 50);
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the dialog
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    break;

                    default:
                        // User canceled operation
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Shows a dialog box with OK and Cancel buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by `which`. The cancel listener
        // covers dismissal by the back key or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another list shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isServicePlayingThisPlaylist());

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL or for the URL last recorded as bad. Example: after a status
     * fetch for "u" came back empty, lastBadHtml is "u", so hasNewHtml("u") is false and the info
     * dialog skips the network query.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Called by the status Downloader listener or directly with the empty result. It clears the
     * task and the pending item at once, then posts all dialog work to the handler, so it can be
     * called from any thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult status)
    {
        trackInfoTaskRef = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    // A null result or the empty() instance, compared with ==, gives a title-only
                    // dialog with no status section.
                    if (status == null || status == DownloadResult.empty())
                    {
                        // No result, or cancelled
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if (status.getDescription().length() > 0)
                        {
                            // A non-empty status description goes below the title after a blank
                            // line, formed by two line separators.
                            trackInfoTitle = audioItem.title + newline + newline + status.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status.online counts as online. The remaining lines fill in
                        // listener counts and bitrate.
                        trackInfoShoutcast = getString(
                            status.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, status.currentListeners, status.listenerLimit)
                            + newline + getString(R.string.metadata_peak_listeners, status.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, status.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, status.bitrate);
                    }

                    // This path has no tag data, so artist, album and year are cleared and only
                    // the item's own description is kept.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Registers a fresh playlist built from the current settings with the manager, then sends
     * EXPAND with the resource array ids and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED. The spinner starts now and stops on that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445037_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key and playlist id are used in onCreate, so the expanded list and the
        // resource-built list stand for the same playlist.
        builder.key = "Audio445037/playlist_869963_245788_445037";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio445037_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445037_track_files);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445037_track_titles);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445037_track_descriptions);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445037_track_types);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", "Audio445037_playlist.json");
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * statusText is stored even while the view is missing, so the text survives into the saved
     * bundle and can be reapplied later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created on first use and only its text
     * changes after that.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar_theme attribute; if that attribute
     * is missing, activeColor keeps its previous value. inactiveColor starts equal to activeColor
     * and becomes the theme's secondary color when the theme exists. The main controls and times
     * take activeColor; the shuffle and repeat indicators take inactiveColor until their update
     * methods retint them by mode.
     */
    private void applyToolbarColor(int color)
    {
        int iconColor = color;

        // Without a given color, take it from the toolbar theme
        if(iconColor == -1)
        {
            int resid = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resid));
                activeColor = iconColor;
            }
        }
        else
        {
            activeColor = iconColor;
        }

        inactiveColor = activeColor;
        int resid = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resid), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * The same title string is used for the toolbar in onCreate, so analytics and the screen show
     * the same name.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio445037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed as it stands to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the service position, updates the bar and the time text, and reschedules itself one
     * second later only while the service reports playing, so the loop ends on its own once
     * playback stops. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinker to hide audio time field when paused
    private VisibilityBlinker blinker = new VisibilityBlinker(new Runnable()
    {
        // Each tick shows or hides the time view and flips blinkVisible. The blinker is started on
        // Paused and stopped by stopBlinking, which also leaves the view visible.
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Example: title "Song", artist "Band", year "1999", shareable URL "u" gives "Song (Band,
     * 1999) u", wrapped in the listening_to string. With no title, only the URL is used and the
     * credits are skipped.
     */
    private String describeItem(AudioItem audioItem)
    {
        int length;
        String result = "";
        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                result = title;

                // Add any non-empty credits fields: album, artist, year
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The credits keep the order album, artist, year, joined by ", " and with
                // empty fields skipped.
                if (hasAlbum || hasArtist || hasYear)
                {
                    result += " (";
                    // Example without an artist: album "A" and year "1999" give " (A, 1999)"; only
                    // a year gives " (1999)".
                    if (hasAlbum)
                    {
                        result += album;
                        if (hasArtist)
                        {
                            result += ", " + artist;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        result += artist;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }

                // Append the link, if the item has one to share
                if (audioItem.isShareable())
                {
                    // result already holds at least the title here, so the separating space is
                    // always added before the URL.
                    length = result.length();
                    if (length > 0)
                    {
                        result += " ";
                    }
                    result += audioItem.url;
                }
            }
            else
            {
                // Use the URL as fallback for the title, if it isn't blank
                String url = audioItem.url;
                // With no title the URL alone is used. With neither title nor URL, listening_to is
                // formatted with an empty argument.
                if (url != null && url.length() > 0)
                {
                    result = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The progress dialog
     * is removed after every fetch, so each request builds a new one and onPrepareDialog starts a
     * new fetch; the info dialog is kept and refilled on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;
        ProgressDialog pd;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a later recreation doesn't
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling interrupts the running task and removes the dialog.
                            // Without a recorded task, the dialog just closes.
                            if(trackInfoTaskRef != null)
                            {
                                trackInfoTaskRef.cancel(true);
                                trackInfoTaskRef = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog, each section becomes
     * visible only when its field is non-empty; for the progress dialog it starts the fetch that
     * matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null)
                {
                    final TextView textView;

                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Artist heading & line
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album heading & line
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year heading & line
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast heading & line
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description (long)
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout pass, when
                            // the text height is known and the restored offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Three routes: a live stream fetches its status with Downloader unless the URL is
                // known bad; a local item reads tags from an asset with AssetMetadataTask;
                // anything else uses LocalMetadataTask on the URL. Each route ends by removing the
                // progress dialog and showing the info dialog.
                final AudioItem audioItem = pendingItem;
                if(audioItem != null)
                {
                    if(audioItem.source.isLive())
                    {
                        // Only query the stream status again if the URL isn't known to be bad
                        if(hasNewHtml(audioItem.url))
                        {
                            pendingItem = audioItem;
                            Downloader statusTask = new Downloader(new Downloader.Listener()
                            {
                                @Override
                                public void onDownloadFinished(DownloadResult status)
                                {
                                    // An empty result marks the URL as bad, so later requests for
                                    // the same stream skip the query and show title and
                                    // description only.
                                    if (status == DownloadResult.empty())
                                        lastBadHtml = audioItem.url;
                                    showTrackInfo(audioItem, status);
                                }
                            });
                            trackInfoTaskRef = statusTask;
                            statusTask.execute(new String[]{ audioItem.url });
                            return;
                        }

                        // A stream already known to be bad goes straight to the title-only dialog.
                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    final TrackMetadataListener metadataListener = new TrackMetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata)
                        {
                            // The task and the pending item are cleared at once, before the posted
                            // UI work runs.
                            trackInfoTaskRef = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            String title = (metadata != null ? metadata.title : null);
                                            // An empty metadata title falls back to the item's
                                            // title. Artist, album and year are copied as given
                                            // and may be null, which hides their sections.
                                            trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
                                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                                            trackInfoYear = (metadata != null ? metadata.year : "");
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                    };

                    if(audioItem.isLocal())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTaskRef = assetTask;

                        try
                        {
                            String url = audioItem.url;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The asset path is the playlist folder plus the URL when the folder
                            // is set. Example: folder "tracks" and URL "a.mp3" give
                            // "tracks/a.mp3"; with a null or empty folder, just "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTaskRef = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // Show what the item itself knows when the asset can't be opened
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                            return;
                        }
                    }

                    LocalMetadataTask urlTask = new LocalMetadataTask(metadataListener);
                    trackInfoTaskRef = urlTask;
                    urlTask.execute(new String[]{ audioItem.url });
                    return;
                }

                // With no pending item, for example after a restore that saved none, the progress
                // dialog is only removed.
                if(handler != null)
                {
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state, in
     * the background. It returns whether anything changed so onPostExecute can redraw. It reads
     * the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        Audio445037 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean update = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // When storage is unavailable, every file check below reports missing.
                boolean isConnected = ConnectionPolicy.isStorageAvailable();
                boolean canDownload = ConnectionPolicy.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    // The service's current item is used only when the service holds this
                    // playlist; otherwise the empty item is used for the comparisons.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // The item may be in the cache database but missing on disk
                                if (cacheItem.pinned)
                                {
                                    // External file, so "exists" is the same as "downloaded"
                                    boolean exists = isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    // A pinned entry whose file is gone is unpinned.
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setPinned(url, false);
                                        update = true;
                                    }
                                }
                                else
                                {
                                    // Cached file, so have to check cached download state
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        // A downloaded, unpinned entry is pinned when its file
                                        // exists, or reset to NONE when it doesn't. Either way
                                        // counts as a change.
                                        boolean exists = isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (exists)
                                        {
                                            // File has been downloaded so update status
                                            activity.audioCacheService.setPinned(url, true);
                                        }
                                        else
                                        {
                                            // File has been downloaded but is now missing, so update status
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                        }

                                        update = true;
                                    }
                                }

                                // The status is read from the item fetched before the updates
                                // above, so a QUEUED or PLAYING decision uses the state the pass
                                // started with.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads start only when the policy allows downloading,
                                // and only for streamed, non-live items.
                                if (canDownload && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    // Start queued downloads
                                    if(audioItem.isStream() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && !(isCurrent && isCurrentItem))
                                {
                                    // Make sure playback-related states are cleared when not playing
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    // PLAYING or STREAMING left on an item that isn't the current
                                    // one of this playlist is reset to STOPPED.
                                    update = true;
                                }
                            }

                            if (isCurrent && isCurrentItem)
                            {
                                // Make sure item in cache is set to corresponding service player state
                                if (activity.audioService.isPlaying())
                                {
                                    // The current item's cache status mirrors the service:
                                    // STREAMING or PLAYING while playing, PAUSED while paused. A
                                    // stopped service leaves the status as it is.
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    update = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the disk checks run. Each `continue` skips the
                    // change flag for an entry that needed no change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;

                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // The item may be in the cache database but missing on disk
                                if (cacheItem.pinned)
                                {
                                    // External file, so "exists" is the same as "downloaded"
                                    boolean exists = isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    // Cached file, so have to check cached download state
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        boolean exists = isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (exists)
                                        {
                                            // File has been downloaded so update status
                                            activity.audioCacheService.setPinned(url, true);
                                        }
                                        else
                                        {
                                            // File has been downloaded but is now missing, so update status
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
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
        protected void onPostExecute(Boolean update)
        {
            // Runs on the UI thread. A pass cancelled by onStop never redraws.
            if(!isCancelled() && update)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Playback & Playlist
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    private void refreshList()
    {
        // The first call creates the adapter; later calls give it the new playlist. It then
        // scrolls to the row saved as listIndex by savePlaybackState and handles any pending
        // auto-play.
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445037));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int scrollY = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollY);
            }
        }
        
        // If the caller requested us to start playing an item, play it
        if(playlist != null && audioService != null)
        {
            // Example: launch extra 3 with the service stopped plays track 3. The index is reset
            // to -1 whether it played or not, and a service paused on this same playlist is left
            // alone.
            if(autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-play there is nothing to do. If the service is not bound
                // yet, this block is skipped and both flags wait for onServiceConnected.
                if(!autoPlayPending)
                {
                    return;
                }

                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so the default auto-play runs at most once.
            autoPlayPending = false;
        }
    }

    private void setPlaylistOrder(Playlist.PlaylistOrder order, String toastText)
    {
        // Update Activity-level playlist
        if(playlist != null)
        {
            // Only SHUFFLE reorders the activity playlist; SEQUENTIAL just sets the field.
            playlist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update service-level playlist
        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null)
        {
            servicePlaylist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                // Only shuffle if it isn't already shuffled like the activity playlist
                if(playlist == null || !servicePlaylist.containsSameItems(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        // Store in settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Save setting
                editor.putString(KEY_PLAYLIST_ORDER, order.name());
                // commit writes synchronously, so the next getPlaylistOrder, for example from
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other order reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (order)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    // Reset to default
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity playlist, then the icon and the stored setting,
     * so the three stay in step with each tap.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Update service-level playlist
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update activity-level playlist
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Store in settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Save setting
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both in the active tint applied at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch(mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    // Reset to default
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name always wins, defaulting to SEQUENTIAL when the key is absent. valueOf never
     * returns null, so the fallback branches run only if getSharedPreferences returned null.
     */
    private Playlist.PlaylistOrder getPlaylistOrder()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder order = (prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString(KEY_PLAYLIST_ORDER, DEFAULT_PLAYLIST_ORDER)) : null);
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.order;
            }
            else if (audioService != null)
            {
                order = audioService.getShuffleMode();
            }
            else
            {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Same pattern as getPlaylistOrder: the stored name or OFF. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, DEFAULT_REPEAT_MODE)) : null);
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named file, kept separate from the per-activity getPreferences file that holds the scroll
     * and playback entries.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE); }

    // Hands the new playlist to the service, keeping the service's current track and state when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers have already assigned playlist to newPlaylist, so this asks whether the
                // service still holds an equal playlist; if so, no index work is needed.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    // When the service plays a different playlist, it keeps its own and nothing is
                    // handed over.
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index doesn't point at its current item, the item is
                    // looked up in the new list, first by instance and then by URL. Example:
                    // "b.mp3" playing in the old list and at index 2 in the new one makes 2 the
                    // new current index.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the rows drawn from the new object show playing
                // or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the views and recycler must exist before any playlist is built and shown.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445037_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // Keep the inflated layout's own ID
            stub.setInflatedId(View.NO_ID);

            View mainView = stub.inflate();

            if (mainView == null) stub.setVisibility(View.GONE);

        }
        // Every transport and indicator button routes to onClick; a button missing from the
        // inflated controls is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) buttonView.setOnClickListener(this);
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) buttonView.setOnClickListener(this);
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) buttonView.setOnClickListener(this);
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) buttonView.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet read.
        if(appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // Restore track info state; true if a track info dialog was showing or being fetched
        boolean resumingTrackInfo = false;
        if(savedInstanceState != null)
        {
            // Managed dialogs are re-created and re-prepared by the framework after recreation, so
            // these fields must be restored here, before that happens. A restored progress dialog
            // restarts its fetch from the restored pendingItem.
            resumingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = resumingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if(pendingItem != null) resumingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Current track text and refresh state
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Reapplying the saved text keeps a custom or error title visible across recreation.
            if(statusText != null) setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        // This activity may be auto-playing a track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // A track index passed by the caller wins over plain auto-play. It is consumed (reset
            // to -1) by refreshList or onServiceConnected, whichever runs with a bound service
            // first.
            // A recreated screen has the same intent, and its launch track has been used already.
            if(savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            }
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Set up auto-play
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives by broadcast once onStart registers the receivers. The expandable flags are
        // computed only on a fresh launch, since a recreation restored them from the bundle.
        if(Audio445037_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null)
            {
                Audio445037.this.needRefreshAction = Audio445037.this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio445037_track_types,
                    R.array.Audio445037_track_files);
            }

            // refreshItem is still null here, so this only sets progressActive and the spinner
            // starts when the menu is built.
            final boolean refreshingList = Audio445037_PlaylistManager.isExpanding(this);
            if(refreshingList)
            {
                startRefreshProgress();
            }
        }
        else
        {
            Audio445037.this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio445037_track_types,
                R.array.Audio445037_track_files);

            // For an expandable playlist the saved file is loaded with a one-day maximum age,
            // 24*60*60*1000 = 86,400,000 ms. While track info is being restored, 0 is passed
            // instead.
            if(playlistExpandable)
            {
                // We have a playlist with remote or unknown resources to expand or load
                needRefreshAction = true;

                // Expire after 1 day, unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !resumingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // We have a playlist with only pre-loaded resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio445037/playlist_869963_245788_445037";
                // Built synchronously from the resource arrays. refreshList runs before the
                // service binds, so auto-play waits for onServiceConnected.
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(
                    this,
                    R.array.Audio445037_track_files,
                    R.array.Audio445037_track_titles,
                    R.array.Audio445037_track_descriptions,
                    R.array.Audio445037_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.order = getPlaylistOrder();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.playlistId = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        }

        // Route hardware volume controls to streaming music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Native ad setup
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Native ad setup
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is either kept as an always-shown action with its icon or removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // if sharing is not enabled then remove the item always
        if(shareMenuEnabled)
        {
            // if sharing is enabled always show it as an item
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh action, if enabled
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressActive)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the shuffle and repeat submenu entries that match
     * the stored settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem selected = submenu.findItem((getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
                {
                    case OFF: selectedId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: selectedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectedId = R.id.repeat_mode_all; break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) selected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items act and then return false, so the superclass sees them too. The repeat
     * items are handled only when a playlist exists and otherwise go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled;

        switch (id)
        {
            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // ----------------------------------------------------------------------------------
            // Playlist manager
            // ----------------------------------------------------------------------------------
            case R.id.refresh:
                // Expand the playlist
                savePlaybackState();
                // The scroll and playback state are saved before the expand, because the list is
                // replaced when PLAYLIST_EXPANDED arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio445037.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // ----------------------------------------------------------------------------------
            // Shuffle
            // ----------------------------------------------------------------------------------
            case R.id.shuffle_mode_off:
                // Turn shuffle mode off
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Turn shuffle mode on
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if(handled)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if(handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if(handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // ----------------------------------------------------------------------------------
            // Share
            // ----------------------------------------------------------------------------------
            case R.id.share:
                // Launch share intent
                String subject = "";
                // Sharing prefers the service's current title, unless it is the no_track text,
                // plus the URL when shareable. Next comes the playlist's current item, and last
                // the app name.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable())
                    {
                        if(subject.length() > 0) subject += " ";
                        subject += audioItem.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    subject = describeItem(playlist.getCurrentItem());
                }

                if(subject.length() == 0)
                {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // If no other item recognized, invoke the superclass to handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll offset is saved only while the info dialog is showing; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null) savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        savedInstanceState.putString(KEY_LAST_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS, progressActive);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED manager status re-expands, and a SAVED
        // status reloads the file with the one-day maximum age; other statuses do nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();
            LoadStatus status = Audio445037_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Sends LOAD for the playlist file. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which triggers a full expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.LOAD", null, this, Audio445037_PlaylistManager.class);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", "Audio445037_playlist.json");
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void startRefreshProgress()
    {
        // Expands the refresh item's action view when it exists; otherwise the request is kept in
        // progressActive for onCreateOptionsMenu.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else
        {
            // Start once the refresh action exists
            progressActive = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed won't start
     * later.
     */
    private void stopRefreshProgress()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state on every pause, so refreshList can restore the
     * scroll on the next build.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the service is bound and its playlist matches this one, whether or not anything is
     * playing.
     */
    private boolean isServicePlayingThisPlaylist()
    {
        return (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again each time, since onStop nulls it. When the service holds this
     * playlist, it sets max, position, times and title, schedules the updater while playing and
     * installs the seek listener; otherwise it resets every control to the no_track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isServicePlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int total; 

                    seekBar.setMax(audioService.getDuration());

                    // Take the title from the service unless a custom one is already shown
                    if(trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        // The service title replaces the shown text only when no title view is
                        // cached, no text is set, or the text is no_track, so custom and error
                        // text survive.
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String timeString;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // The one-second updater is scheduled only while playing; a later Playing
                    // broadcast calls this method again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A user drag seeks the player only when this playlist is in the service,
                        // but the time label follows the thumb either way.
                        if(fromUser && audioService != null)
                        {
                            // Only update player time if this playlist is currently playing
                            if(isServicePlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Show / hide play / pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // Save the current scroll position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, -1 is stored as 0 so refreshList scrolls to the top.
            if(position == -1) position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int position)
    {
        if(playlist != null)
        {
            // The current index moves even when nothing can play yet, so a later Play starts from
            // this row.
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // Starts playback only when the adapter has an item at the position and the service is
        // connected.
        if((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio445037.this, audioService.getClass());
            intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the binding has dropped, it is requested again with the same PLAY intent, and the
            // UI refresh waits for onServiceConnected.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Blink the time while this playlist is paused
            if(audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null) blinker.start();
            }

            if(playlist != null && audioService != null)
            {
                // Synchronize playlist with the one in use by the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one is adopted, so both share one
                // object. A missing or empty one receives the activity playlist. A non-matching
                // one is left as it is.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        // Replace activity playlist with service's playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play runs here when the bind finishes after onCreate. Both flags are
                // cleared so refreshList does not start the same track again. As there, it never
                // interrupts this list.
                boolean startable = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // startable example: a stopped service is true; a service paused on another
                // playlist is true; a service paused on this playlist, or playing anything, is
                // false.
                if(autoPlayTrack >= 0)
                {
                    if(startable)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if(startable)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Set up playlist order
            updateShuffleIcon(getPlaylistOrder());

            // Set up repeat mode
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared. serviceBindRequested stays set, so onStart doesn't bind
        // again until onStop resets both.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is set up with its file calls before the reconcile task starts, so
            // the task reads entries from those files.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio445037_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio445037.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Does nothing until the time view has been cached; otherwise it stops the blinker and leaves
     * the time visible.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is dropped unless the service
     * holds this playlist, which also drops them all while the service is unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignore events for playlists other than this one
            String action = intent.getAction();
            if(!isServicePlayingThisPlaylist()) {
                return;
            }

            if ("com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.STATE");
                intent.getIntExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);

                // Update UI
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks any real title but leaves the no_track text in place.
                        if(statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows Play and starts blinking the time until the next Preparing,
                    // Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row shows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null until refreshPlaybackUi finds it, and until then position
                // updates are ignored.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.bribera.nadadering.arenaofvalor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped and a real title is
                // shown. Empty or missing text becomes no_track.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bribera.nadadering.arenaofvalor.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title only when the broadcast carries one.
                String message = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache events need no handling in this activity
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Results of setting a sound need no UI update
            String action = intent.getAction();
            if ("com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.bribera.nadadering.arenaofvalor.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED both replace the playlist, carry over the
     * stored repeat and order, sync the service and redraw. LOADED also saves the file back and
     * refreshes the playback UI, while EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update the service too if it has no playlist or already plays this one
                boolean updateService = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false);

                // The stored settings are read before the playlist is replaced, so the new list
                // takes the user's current repeat and order.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist newPlaylist = Audio445037_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // The service sync runs before refreshList, so auto-play in refreshList sees
                    // the service's updated playlist.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getPlaylistOrder());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, with its applied order and repeat, is written back through
                    // the manager.
                    savePlaylist();

                    // updateService was worked out against the old playlist, so a service that was
                    // playing the old list gets the new one.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Blink the time while this playlist is paused
                    if(audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Management service doesn't have a playlist, so request first load
                expandPlaylist();
            }
            else if ("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update the service too if it has no playlist or already plays this one
                boolean updateService = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                final Playlist newPlaylist = Audio445037_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getPlaylistOrder());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no current playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    LoadStatus errorStatus = LoadStatus.valueOf(statusName);
                    switch(errorStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings request
        if (requestCode == 50)
        {
            // Request code 50 comes from requestWriteSettingsPermission. If access was granted,
            // setAsMedia runs again with the stored values and then goes through the storage
            // permission step; if denied, the request is dropped.
            if(canWriteSettings())
            {
                if(pendingMediaType != -1 && pendingTrackIndex != -1)
                {
                    setAsMedia(pendingMediaType, pendingTrackIndex);
                }
            }
            else
            {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist()
    {
        // Update the playlist file on disk
        Intent intent = new Intent("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.SAVE", null, this, Audio445037_PlaylistManager.class);
        intent.putExtra("com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME", "Audio445037_playlist.json");
        // The playlist is handed to the manager before SAVE is sent, so the manager writes this
        // object.
        Audio445037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service with the START action and binds the cache service, registers the
     * three receivers, then refreshes the UI, which shows the disabled state until the service
     * connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if(!serviceBound && !serviceBindRequested)
        {
            // The request flag is set before bindService, so a second onStart before the
            // connection arrives won't bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.bribera.nadadering.arenaofvalor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Set up a local broadcast receiver for communication between the service and this Activity
            IntentFilter filter = new IntentFilter("com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            // Set up a local broadcast receiver for communication with the ringtone service
            IntentFilter filter = new IntentFilter("com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bribera.nadadering.arenaofvalor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            // Set up a local broadcast receiver for communication with the playlist loader service
            IntentFilter filter = new IntentFilter("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bribera.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist file is saved only for expandable playlists, and not while the manager is
        // itself saving or expanding.
        if(playlistExpandable)
        {
            // Don't save the playlist while it's being saved or expanded
            if(!Audio445037_PlaylistManager.isSavingOrExpanding(this))
            {
                // Update the playlist file on disk
                savePlaylist();
            }
        }

        // Cancelling the reconcile pass here keeps it from touching the cache service after it is
        // unbound below.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service
        if(serviceBound || serviceBindRequested)
        {
            // Unbinding when only a request is pending also releases a bind still in flight.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect the service notification listeners
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next onStart looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Clean up the get track info task
        if (trackInfoTaskRef != null)
        {
            // Cancelling the running fetch stops it from posting dialog work to an activity being
            // destroyed.
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        {
            // Supplies audio_main as the content layout, and onCreate looks up every view it uses
            // in it.
            setContentView(R.layout.audio_main);
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 means no swatch color, so the playback bar keeps its background. The title color is
        // then passed on, where -1 again means use the theme color.
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout playbackBarContainer = (LinearLayout)findViewById(R.id.music_controls);
            if(playbackBarContainer != null)
            {
                playbackBarContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }
}
