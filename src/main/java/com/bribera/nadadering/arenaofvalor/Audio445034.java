/*
 * Shows one fixed audio playlist as a list with playback controls, and drives a bound playback
 * service, a bound download-cache service and a playlist manager service that loads, expands and
 * saves the list. onCreate either builds the playlist from resource arrays or asks the manager to
 * load it. onStart binds both services and registers local receivers, and onStop undoes each of
 * those steps. Manager broadcasts replace the playlist field and copy it to the playback service,
 * and playback broadcasts drive the seek bar, title and play/pause buttons. Shared state includes
 * the playlist, the service reference, a pending permission request pair (-1 when none) and the
 * track-info fields kept in saved instance state.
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
 * The activity is its own click listener for the control buttons and receives row clicks and
 * context-menu creation from TrackListAdapter, so every track action starts in one of those three
 * callbacks.
 */
public class Audio445034 extends AndromoActivity implements View.OnClickListener,
      TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
   private static boolean defaultEnabled = true;

   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent
    * screen can be reached, passing the fixed style name "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showDialog
    * and removeDialog refer to a dialog only through these numbers.
    */
   public static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
   public static final int LOADING_TRACK_INFO_DIALOG_ID = 3;

   /**
    * The only player type this screen sends; it goes out as EXTRA_PLAYER_TYPE with the play and
    * start intents.
    */
   public static final int PLAYER_TYPE_STREAM = 0;

   /**
    * The three storage request codes double as the pending request type stored in
    * pendingPermRequest; requestPermissionAndSetAs and onRequestPermissionsResult each map them to
    * a RingtoneManager sound type.
    */
   private static final int STORAGE_FOR_AUDIO_RINGTONE_REQUEST = 1;
   static public final int STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST = 2;
   private static final int STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST = 3;
   /**
    * Result code for the system write-settings screen, checked in onActivityResult; it is kept
    * apart from the three permission request codes.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Maximum playlist age in milliseconds: one day.
    */
   private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

   // Context menu groups
   private static final int MENU_ID_SET_RINGTONE = 1;
   /**
    * Each constant is a context-menu group id, while the item id of every entry carries the
    * playlist position, so onContextItemSelected switches on the group and reads the track from
    * the item id.
    */
   private static final int MENU_ID_SET_NOTIFICATION_SOUND = 2;
   private static final int MENU_ID_SET_ALARM_SOUND = 3;
   private static final int MENU_ID_SHARE = 4;
   private static final int MENU_ID_TRACK_INFO = 6;
   /**
    * onContextItemSelected handles these cache and playback groups, but the menu built by
    * onCreateTrackContextMenu adds none of them.
    */
   private static final int MENU_CACHE_ID_STREAM = 11;
   private static final int MENU_CACHE_ID_DOWNLOAD = 12;
   private static final int MENU_CACHE_ID_CANCEL = 13;
   private static final int MENU_ID_PLAY = 14;
   private static final int MENU_ID_RESUME = 15;
   private static final int MENU_ID_PAUSE = 16;
   private static final int MENU_ID_STOP = 17;
   private static final int MENU_ID_RESET_POSITION = 18;
   private static final int MENU_CACHE_ID_DELETE = 19;

   /**
    * Extra keys for intents sent to the playback service; EXTRA_TRACK_INDEX carries the playlist
    * position to start from.
    */
   private static final String EXTRA_PLAYER_TYPE = "com.bribera.nadadering.arenaofvalor.extra.PLAYER_TYPE";
   private static final String EXTRA_TRACK_INDEX = "com.bribera.nadadering.arenaofvalor.extra.TRACK_INDEX";
   /**
    * Extras attached to the cache-then-play intent so the playback service can find or reload this
    * playlist when a download finishes.
    */
   private static final String ARG_PLAYLIST_ID = "com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_ID";
   private static final String ARG_PLAYLIST_MANAGER_PREFIX = "com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String ARG_PLAYLIST_LOAD_INTENT = "com.bribera.nadadering.arenaofvalor.extra.PLAYLIST_LOAD_INTENT";
   private static final String ARG_TITLE = "com.bribera.nadadering.arenaofvalor.extra.TITLE";
   private static final String ARG_FROM_URI = "com.bribera.nadadering.arenaofvalor.extra.FROM_URI";
   private static final String ARG_AUTOPLAY = "com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY";
   private static final String ARG_AUTOPLAY_INTENT = "com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT";

   /**
    * Local broadcasts sent by the playback service; AudioServiceReceiver registers for all five in
    * onStart.
    */
   private static final String ACTION_AUDIO_STATE_CHANGED = "com.bribera.nadadering.arenaofvalor.broadcast.STATE_CHANGED";
   private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.bribera.nadadering.arenaofvalor.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String ACTION_POSITION_CHANGED = "com.bribera.nadadering.arenaofvalor.broadcast.POSITION_CHANGED";
   private static final String ACTION_TRACK_CHANGED = "com.bribera.nadadering.arenaofvalor.broadcast.TRACK_CHANGED";
   private static final String ACTION_ERROR = "com.bribera.nadadering.arenaofvalor.broadcast.ERROR";

   public static final String EXTRA_STATE = "com.bribera.nadadering.arenaofvalor.extra.STATE";
   public static final String EXTRA_ERROR = "com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE";
   private static final String EXTRA_SEEK_POSITION = "com.bribera.nadadering.arenaofvalor.extra.SEEK_POSITION";
   private static final String EXTRA_NOW_PLAYING_TEXT = "com.bribera.nadadering.arenaofvalor.extra.NOW_PLAYING_TEXT";

   /**
    * Commands sent straight to AudioCacheService when the activity has no bound instance to call
    * directly.
    */
   private static final String ACTION_DOWNLOAD = "com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD";
   private static final String ACTION_DELETE = "com.bribera.nadadering.arenaofvalor.AudioCache.action.DELETE";
   /**
    * Cache data file that the bound cache service preloads as soon as the connection comes up.
    */
   private static final String CACHE_FILE_NAME = "Audio445034_cache.dat";

   /**
    * Extras for SetRingtoneService: the folder holding the track, the AudioItem itself as a
    * parcelable and the RingtoneManager sound type.
    */
   private static final String ARG_FOLDER_NAME = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_FOLDER";
   private static final String ACTION_RINGTONE_SET = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_SET";
   private static final String ACTION_SET_RINGTONE_ERROR = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.ERROR";
   // Keys for extra data stored in bundles
   private static final String ARG_ITEM_NAME = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.AUDIO_ITEM";
   private static final String ARG_RINGTONE_TYPE = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.RINGTONE_TYPE";

   /**
    * START is sent when binding in onStart; PLAY is the action of the intent the cache service
    * fires once a download completes.
    */
   private static final String ACTION_AUDIO_SERVICE_START = "com.bribera.nadadering.arenaofvalor.audio.action.START";
   private static final String ACTION_AUDIO_SERVICE_PLAY = "com.bribera.nadadering.arenaofvalor.audio.action.PLAY";

   /**
    * Name of the shared preferences file holding the shuffle and repeat modes, stored under the
    * two keys below as enum names; the list scroll position is kept elsewhere, in the activity's
    * own getPreferences file.
    */
   public static final String PREFS_NAME = "com.example.nadadering.arenaofvalor.AudioActivity";
   public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   public static final String REPEAT_MODE = "REPEAT_MODE";

   /**
    * Commands for the playlist manager service; results come back as the PLAYLIST_* broadcasts
    * declared below.
    */
   private static final String ACTION_LOAD = "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.EXPAND";
   private static final String EXTRA_FILENAME = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.STATUS";
   /**
    * File the manager loads the playlist from and saves it to; every load, save and expand request
    * names it.
    */
   private static final String RESOURCE_FILE_NAME = "Audio445034_playlist.json";
   /**
    * Key given to every playlist builder here, both the resource-built list in onCreate and the
    * placeholder in expandPlaylist.
    */
   private static final String PLAYLIST_KEY = "Audio445034/playlist_869963_245788_445034";

   /**
    * Broadcasts from the playlist manager, all received by PlaylistManagerReceiver while the
    * activity is started.
    */
   public static final String ACTION_PLAYLIST_EXPANDED =
         "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   public static final String ACTION_PLAYLIST_LOADED =
         "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_LOADED";

   public static final String ACTION_PLAYLIST_NOT_LOADED =
         "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   public static final String ACTION_PLAYLIST_SAVED =
         "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_SAVED";

   public static final String ACTION_PLAYLIST_ERROR =
         "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.ERROR";

   /**
    * Keys in the activity's private preferences, written by savePlaylistState; refreshList reads
    * back only the list index.
    */
   private static final String KEY_LISTVIEW_INDEX = "listIndex";
   private static final String KEY_PLAYER_STATE = "playerState";
   private static final String KEY_CURRENT_TRACK = "currentTrack";

   /**
    * Bundle keys for the track-info dialog and refresh state carried across activity recreation by
    * onSaveInstanceState and onCreate.
    */
   private static final String KEY_SHOWING = "ShowingTrackInfo";
   private static final String KEY_HTML = "LastBad7Html";
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
   private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String KEY_STATUS_TEXT = "StatusText";

   /**
    * Set only by onToolbarSwatchReady, which also paints the music control bar with it.
    */
   private int toolbarColor;
   /**
    * Mirrors the text last given to setTrackTitle; it is saved in instance state and compared with
    * the no_track string to decide whether a real title is showing.
    */
   private String statusText;
   /**
    * Audio playback service instance
    */
   private AudioService audioService;
   /**
    * Non-null exactly while registered; onStart checks it to avoid registering twice and onStop
    * clears it after unregistering.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True between onServiceConnected and either a disconnect or the unbind in onStop; onStart
    * binds the cache service only while it is false.
    */
   private boolean cacheBound;
   /**
    * Audio cache download service instance
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   /** Broadcast receiver for broadcasts from PlaylistManager */
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Created in onCreate, before onStart registers any receiver with it.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background pass started on every cache-service connection; onStop cancels it.
    */
   private CacheRefreshTask cacheTask;
   /**
    * Inflated once per creation of the info dialog and read by onPrepareDialog and
    * onSaveInstanceState to fill rows and read the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog, captured on save and reapplied after layout in
    * onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * These six strings are what the info dialog shows; showTrackInfoAsync fills them and blanks
    * artist, album and year, and they survive recreation through the saved bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose details are being fetched; non-null means the loading dialog is active, and
    * onCreate treats a restored value as active track info.
    */
   AudioItem pendingTrack;
   /**
    * Running metadata or status fetch, kept so cancelling the loading dialog or destroying the
    * activity can cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * URL of the last live stream whose status fetch returned an empty result; isNewHtml compares
    * against it so that stream is not fetched again.
    */
   volatile String lastHtml;
   /**
    * True when the resource arrays describe a list the manager must expand; it decides whether
    * onStop saves and onRestart reloads.
    */
   private boolean playlistExpandable;
   /**
    * True only for a fresh launch that did not come from the notification; the first of the
    * service connection and refreshList that has both a playlist and a service consumes it.
    */
   private boolean autoPlayPending;
   /**
    * True if the data in this activity has been retained for a
    * configuration change
    */
   private boolean retained;
   /**
    * Found in onCreate; many methods read its adapter, so it must stay non-null once the activity
    * is created.
    */
   protected RecyclerView recyclerView;
   /**
    * Layout manager for the list contained in the recyclerView
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action view, or null when the menu is not built yet or the refresh entry was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
    * replays it.
    */
   private boolean progressPending;
   /**
    * Whether the options menu keeps its refresh entry; set for expandable playlists and restored
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is showing; the dialog's OK and cancel handlers reset it.
    */
   boolean showingTrackInfo;
   /**
    * Displayed playlist; the service connection can swap it for the service's own matching
    * instance so both share one current index.
    */
   private Playlist playlist;
   private CacheLoader cacheLoader;
   /**
    * These views are found lazily on first use and cached; onStop clears the seek bar and title
    * view so the next use finds them again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means the app name has not been read yet. onCreate fills it in.
    */
   int appNameResId = -1;
   /**
    * Sound type and playlist position awaiting a permission answer; -1 in either means nothing is
    * pending, and every outcome resets both.
    */
   private int pendingPermRequest = -1;
   private int pendingPermValue = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   /**
    * One Toast reused by showToast so a new message replaces the shown text instead of queuing
    * another toast.
    */
   private Toast toast = null;
   /**
    * Starting values only; applyThemeColors, called at the end of onCreate and from
    * onToolbarSwatchReady, replaces both.
    */
   private int accentColor = -536870913;
   private int tintColor = -536870913;
   /**
    * serviceBound is set once connected; serviceStartRequested is set as soon as bindService is
    * called, so onStart does not bind twice while a connection is still pending.
    */
   private boolean serviceBound = false;
   private boolean serviceStartRequested = false;
   /**
    * Switches for the context-menu entries; each is checked both when the menu is built and when
    * its item is handled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Next visibility for the blinking current-time text; each blink step applies it and then flips
    * it.
    */
   private boolean textBlinkVisible = false;
   /**
    * Created when the activity is constructed, so posted work runs on the thread that built it,
    * which is the main thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured at the end of onCreate.
    */
   private int lastRotation = -1;
   /**
    * Track index requested by the launch intent, or -1; it takes priority over autoPlayPending and
    * is cleared once used.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection to the playback service: it adopts or installs the playlist, runs a pending
    * autoplay once, and refreshes the seek bar and mode indicators.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder holds the service through serviceRef, so get() can yield null; every later
         // use checks audioService first.
         audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
         serviceBound = true;
         // Runs before the playlist is reconciled, so the seek bar reflects whatever the service
         // was already playing.
         updateSeekBar();
         // A paused service on this list restarts the blinking time text that shows the paused
         // state.
         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startTextBlink();
         }
         // If a playlist has already been loaded set the service
         // playlist to it
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // When the service already holds a non-empty list that matches ours, the activity
               // adopts the service's instance, so its current index and state are shown. A
               // non-empty service list for some other playlist is left in place and not replaced
               // here.
               if (playlist.matches(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // Resetting startIndex and turning off auto-start keeps the service from
                  // beginning playback just because it was handed a list.
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // No playlist has been set on the service yet
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }

            // A specific track from the launch intent takes priority over playing from the start.
            // Both requests are cleared so they run only once. With no playlist yet, they stay
            // pending until refreshList runs after the playlist broadcast. As there, a list that
            // is already playing is not restarted.
            boolean startable = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            if (autoPlayTrack >= 0)
            {
               if (startable)
                  playTrackAt(autoPlayTrack);
               // Both flags are cleared even when startable was false, so a launch request never
               // fires later on a second connection.
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               if (startable)
                  playTrackAt(0);
               autoPlayPending = false;
            }
         }
         // Update shuffle and repeat modes
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; the stale audioService reference stays and is not replaced
         // until a new connection arrives.
         serviceBound = false;
      }
   };

   /**
    * Connection to the download-cache service; each connection starts a fresh CacheRefreshTask to
    * bring cache entries in line with storage and playback.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
         cacheBound = true;
         // The current file is switched first and the screen's own cache file is preloaded next,
         // so the refresh task reads this playlist's entries.
         audioCacheService.changeCurrentFile("audio_cache.dat");
         audioCacheService.preload(CACHE_FILE_NAME);
         cacheTask = new CacheRefreshTask();
         // The task reads the activity's fields from its background thread, so the activity is
         // assigned before execute.
         cacheTask.activity = Audio445034.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Clears the loader together with the bound flag so nothing keeps using the dropped cache
         // service through it.
         cacheLoader = null;
      }
   };

   // Blinks the current time text while playback is paused
   private VisibilityBlinker textBlinker = new VisibilityBlinker(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            textBlinkVisible = !textBlinkVisible;
         }
      }
   });

   /**
    * Runnable to update the progress bar and current playback time
    * indicator
    */
   private final Runnable progressUpdater = new Runnable()
   {
      /**
       * Update the progress bar and current playback time and repost
       * itself while playing
       */
      @Override
      public final void run()
      {
         // A local copy keeps one service reference for the whole run even if onDestroy nulls the
         // field meanwhile.
         AudioService service = audioService;

         if (service != null && seekBar != null)
         {
            int position = service.getPosition();
            // The service reports -1 when it has no position; the label then reads 0:00 instead of
            // a formatted time.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }

            // Reposting only while playing makes the loop stop by itself on pause or stop;
            // updateSeekBar and the Playing broadcast start it again.
            if (service.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   };

   /**
    * Builds the share text for one track: the title, then album, artist and year in parentheses
    * joined by commas, then the URL for shareable items, all wrapped in the listening_to string.
    * For example title "Song", album "Live", artist "Band" and no year give "Song (Live, Band)".
    * An item with no title uses its URL alone and skips both the parentheses and the appended URL,
    * and a null item wraps an empty string.
    */
   private String buildTrackLabel(AudioItem item)
   {
      String title = "";

      if (item != null)
      {
         String track_title = item.title;
         if (track_title != null && track_title.length() > 0)
         {
            title = track_title;
            String track_album = item.album;
            String track_artist = item.artist;
            String track_year = item.year;
            boolean has_album = (track_album != null && track_album.length() > 0);
            boolean has_artist = (track_artist != null && track_artist.length() > 0);
            boolean has_year = (track_year != null && track_year.length() > 0);
            // Only the fields present are written, in the order album, artist, year; no empty
            // parentheses appear when all three are blank.
            if (has_album || has_artist || has_year)
            {
               title += " (";
               if (has_album)
               {
                  title += track_album;
                  if (has_artist)
                  {
                     title += ", " + track_artist;
                  }
                  if (has_year)
                  {
                     title += ", " + track_year;
                  }
               }
               else if (has_artist)
               {
                  title += track_artist;
                  if (has_year)
                  {
                     title += ", " + track_year;
                  }
               }
               else if (has_year)
               {
                  title += track_year;
               }
               title += ")";
            }
            if (item.isShareable())
            {
               if (title.length() > 0)
                  title += " ";
               title += item.url;
            }
         }
         else
         {
            String track_file = item.url;
            if (track_file != null && track_file.length() > 0)
            {
               title = item.url;
            }
         }
      }

      return (getString(R.string.listening_to, title));
   }

   /**
    * Second step of setting a sound, after write-settings access is settled: it stores the pending
    * pair and then either explains and asks for storage permission, asks directly, or with
    * permission already granted sets the sound at once and clears the pair.
    */
   private void requestPermissionAndSetAs(int type, int item)
   {
      pendingPermRequest = type;
      pendingPermValue = item;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
      {
         // Only when Android says a rationale should be shown is the confirm dialog used;
         // otherwise the system prompt appears directly and its answer arrives in
         // onRequestPermissionsResult.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // User has agreed
                              ActivityCompat.requestPermissions(Audio445034.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              // Declining clears the pending pair, so a later write-settings
                              // result cannot reuse it.
                              pendingPermRequest = -1;
                              pendingPermValue = -1;
                              break;
                        }
                     }
                  },
                  // User cancelled
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        pendingPermRequest = -1;
                        pendingPermValue = -1;
                     }
                  }
                  );
         }
         else
            ActivityCompat.requestPermissions(this, new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
      else
      {
         switch (type)
         {
            case STORAGE_FOR_AUDIO_RINGTONE_REQUEST:
               setAsSound(item, RingtoneManager.TYPE_RINGTONE);
               break;
            case STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST:
               setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST:
               setAsSound(item, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermRequest = -1;
         pendingPermValue = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved list no older than the given age; the answer
    * arrives later as a LOADED or NOT_LOADED broadcast, not as a return value.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent intent = new Intent(ACTION_LOAD, null, this, Audio445034_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, RESOURCE_FILE_NAME);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Finishes a track-info fetch: clears the task and pending track at once, then on the main
    * thread dismisses the loading dialog, fills the info fields and shows the info dialog. A null
    * or empty result gives just the title and no stream section.
    */
   private void showTrackInfoAsync(final AudioItem item, final DownloadResult result)
   {
      infoTask = null;
      pendingTrack = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
               String shoutcastText = "";
               if (result == null || result == DownloadResult.empty())
               {
                  trackInfoTitle = item.title;
               }
               else
               {
                  final String separator = System.getProperty("line.separator");

                  String description = result.getDescription();
                  // Title and description are split by two line separators, giving a blank line
                  // between them; an empty description leaves only the title.
                  if (description.length() > 0)
                     trackInfoTitle = item.title + separator + separator + description;
                  else
                     trackInfoTitle = item.title;

                  // The stream section lists online state, current and limit listeners, peak, max
                  // and bitrate, one per line, each from its own string resource.
                  StringBuilder shoutcast = new StringBuilder();
                  shoutcast.append(getString(result.online != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline));
                  shoutcast.append(separator);
                  shoutcast.append(getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.listenerLimit));
                  shoutcast.append(separator);
                  shoutcast.append(getString(R.string.metadata_peak_listeners,
                        result.peakListeners));
                  shoutcast.append(separator);
                  shoutcast.append(getString(R.string.metadata_max_listeners,
                        result.maxListeners));
                  shoutcast.append(separator);
                  shoutcast.append(getString(R.string.metadata_bitrate,
                        result.bitrate));
                  shoutcastText = shoutcast.toString();
               }

               trackInfoShoutcast = shoutcastText;
               // Artist, album and year are always blanked here, so their rows are hidden in the
               // info dialog unless values were restored from saved state.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // A new dialog starts at the top; only a restored dialog reuses a saved scroll
               // offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(SHOW_TRACK_INFO_DIALOG_ID);
               isNewHtml(item.url);
            }
         });
      }
   }

   /**
    * SEQUENTIAL and any other value reset the shuffle icon with the tint color; SHUFFLE keeps the
    * current drawable and switches it to the accent color to show it is on.
    */
   private void updateShuffleIndicator(final Playlist.PlaylistOrder playlistOrder)
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         switch (playlistOrder)
         {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle order to both the displayed list and the service's list, then updates the
    * icon, stores the choice and shows the optional message.
    */
   private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.order = shuffleMode;
         if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
            playlist.shuffle();
      }
      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null)
      {
         servicePlaylist.order = shuffleMode;
         // The service list is shuffled only when it does not hold the same items as the displayed
         // list, or when there is no displayed list.
         if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE &&
               (playlist != null ? !servicePlaylist.containsSameItems(playlist) : true))
            servicePlaylist.shuffle();
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE, shuffleMode.name());
            // commit writes synchronously, so a getShuffleMode call right after this returns the
            // new value.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * OFF uses the plain repeat icon in the tint color; ONE_TRACK switches to the repeat-one icon
    * and ALL_TRACKS keeps the plain icon, both in the accent color.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
   {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         switch (repeatMode)
         {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes the repeat mode to the service and the displayed list, updates the icon and stores the
    * mode so later getRepeatMode calls agree.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; dismissing the
    * dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * The pause button shows only when playing is true and the service is playing this screen's
    * list; in every other case the play button shows.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      final boolean is_playing_current_playlist = (playing && isPlayingCurrentPlaylist());

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (is_playing_current_playlist)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (is_playing_current_playlist)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   // True if the cached file exists on storage
   private boolean isCachedFileAvailable(String fileName)
   {
      // Needs the bound cache service to map a file name to its path; with no service, or a null
      // or empty name, the file counts as missing.
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * A null URL never counts as new; any other URL is new unless it equals the last stream
    * recorded as having no status.
    */
   private boolean isNewHtml(String html)
   {
      return html != null && !html.equals(lastHtml);
   }

   /**
    * First step of setting a sound on Android versions that need it: the user is sent to the
    * system write-settings screen, and onActivityResult with REQUEST_WRITE_SETTINGS continues with
    * the stored pending pair.
    */
   private void requestWriteSettingsPermission(int type, int item)
   {
      pendingPermRequest = type;
      pendingPermValue = item;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // User has agreed
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermRequest = -1;
                        pendingPermValue = -1;
                        break;
                  }
               }
            },
            // User cancelled
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingPermRequest = -1;
                  pendingPermValue = -1;
               }
            }
      );
   }

   // Keeps the service playlist in step with a newly loaded playlist
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // By this point the playlist field already holds newPlaylist, because both receiver
            // paths assign it before calling here. The position is carried over only when the
            // service list differs from the new one but matches reports the same list. When the
            // service plays an unrelated list, the method returns early and leaves that list on
            // the service.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
                  return;
               // The service list's own index is trusted only when its item is the one the service
               // is actually playing; otherwise the playing item is searched in the new list,
               // first by item and then by URL.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                        index = newPlaylist.indexOfUrl(item.url);
                  }
                  else
                     index = -1;
               }
               // An index that is -1 or out of range is ignored, leaving the new list's current
               // index unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the service's playback state, so the rows show paused or
            // playing correctly.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         // Resetting startIndex keeps the handover from moving playback to a different track.
         audioService.startIndex = 0;
      }
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Sets accentColor and tintColor and paints the playback controls. A color of -1 means derive
    * the accent from the toolbar theme, and if no toolbar theme exists the previous accent stays.
    * The tint is then the theme's secondary color for that accent, or the accent itself without a
    * toolbar theme.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1)
      {
         int toolbar_theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
         if (toolbar_theme != 0)
         {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbar_theme));
            accentColor = color;
         }
      }
      else
         accentColor = color;

      // The tint defaults to the accent so the indicators still get a color when no toolbar theme
      // is set.
      tintColor = accentColor;
      int toolbar_theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (toolbar_theme != 0)
         tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbar_theme), accentColor);

      ImageView imageView;
      imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      TextView textView;
      textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(accentColor);
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(accentColor);

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(accentColor);
   }

   /**
    * Final step of setting a ringtone, notification or alarm sound: it checks storage, playlist,
    * index, live stream and telephony in that order, showing a toast for the first failure, and
    * otherwise hands the item to SetRingtoneService.
    */
   private void setAsSound(final int playlistPositionSelected, final int soundType)
   {
      // Check whether the storage to which the files are being saved is available
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(playlistPositionSelected))
            {
               item = playlist.getItem(playlistPositionSelected);
            }

            if (item != null)
            {
               // Live streams cannot be set as a sound
               if (item.source.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Devices with no phone radio cannot take a ringtone; notification and alarm
                  // sounds are still allowed there.
                  if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The folder goes with the item so the service can find the track relative to
                     // the playlist's folder.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra(ARG_ITEM_NAME, item);
                     intent.putExtra(ARG_FOLDER_NAME, playlist.folder);
                     intent.putExtra(ARG_RINGTONE_TYPE, soundType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(soundType)),
               Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTime(String total)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
         totalTimeView.setText(total);
   }

   /**
    * Plays the given position: marks it current, takes the item from the adapter so the displayed
    * order applies, installs the playlist on the service and sends the play command with the
    * index. Nothing happens without both an item and a service reference.
    */
   private void playTrackAt(final int index)
   {
      Intent intent;
      if (playlist != null)
         playlist.setCurrentIndex(index);

      // Get the item from the adapter, so a shuffled list works too
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null ? adapter.getItem(index) : null);

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);
         intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra(EXTRA_TRACK_INDEX, index);
         startService(intent);
         // Dropping the cached title view makes the next setTrackTitle find the view again.
         trackTitleView = null;
         // With no live binding the service is also bound; onServiceConnected will refresh the
         // seek bar, so this call returns early.
         if (!serviceBound)
         {
            serviceStartRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateSeekBar();
      }
   }

   private void setCurrentTime(String current)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
         currentTimeView.setText(current);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name; any other value throws
    * IllegalArgumentException, so callers must pass one of the three types.
    */
   private String getSoundTypeName(int soundType)
   {
      String type = null;
      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            type = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            type = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            type = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return type;
   }

   /**
    * statusText is updated even when the view is missing, so the saved state and later comparisons
    * see the requested title.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Asks the playlist manager to rebuild the list from the resource arrays and save it
    * afterwards. The placeholder playlist set beforehand carries the key, the saved modes and this
    * class's name as id. The refresh progress shown here is hidden by the EXPANDED broadcast or an
    * ERROR_EXPANDING error.
    */
   private void expandPlaylist()
   {
      Intent intent =
            new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio445034_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = PLAYLIST_KEY;
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.order = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.playlistId = getClass().getName();
      Audio445034_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio445034_track_files);
      intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio445034_track_titles);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio445034_track_descriptions);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio445034_track_types);
      intent.putExtra(EXTRA_FILENAME, RESOURCE_FILE_NAME);
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * Puts the current playlist into the list, restores the saved scroll position and then runs any
    * pending autoplay. A launch track index beats autoPlayPending, and both are cleared once a
    * playlist and a service are present.
    */
   private void refreshList()
   {
      if (recyclerView == null)
         return;

      // The adapter is created once and only has its playlist replaced afterwards, so the list
      // keeps its adapter across reloads.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(
               new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445034));
      }
      else
      {
         TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restore the list position if available
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int listview_index = prefs.getInt(KEY_LISTVIEW_INDEX, 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listview_index);
      }
      // Start playing the list if requested
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean currentlyPlaying = playlist.matches(audioService.getPlaylist());
            // As in the service connection, a service stopped, or paused on another list, may be
            // started; one already on this list keeps its state.
            if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (!autoPlayPending)
            return;
         else
         {
            boolean currentlyPlaying = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying))
               playTrackAt(0);
         }
         autoPlayPending = false;
      }
   }

   private SharedPreferences getPrefs()
   {
      // Holds shuffle and repeat modes, not the scroll position, which lives in the activity's own
      // preferences.
      return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Reads the saved repeat mode, defaulting to OFF when none was saved. The fallback to the
    * playlist, then the service, then OFF applies only when no preferences object is returned.
    * valueOf throws for a stored name that is not a RepeatMode constant.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences settings = getPrefs();
      if (settings != null)  // Restore preferences
      {
         String mode_string = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(mode_string);
      }
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Same scheme as getRepeatMode for the shuffle order: saved value first, SEQUENTIAL when none
    * was saved, then the playlist, service or SEQUENTIAL when no preferences object is returned.
    */
   private Playlist.PlaylistOrder getShuffleMode()
   {
      Playlist.PlaylistOrder saved_mode = null;

      SharedPreferences settings = getPrefs();
      if (settings != null)  // Restore preferences
      {
         String mode = settings.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
         saved_mode = Playlist.PlaylistOrder.valueOf(mode);
      }
      if (saved_mode == null)
      {
         if (playlist != null)
            saved_mode = playlist.order;
         else if (audioService != null)
            saved_mode = audioService.getShuffleMode();
         else
            saved_mode = Playlist.PlaylistOrder.SEQUENTIAL;
      }

      return saved_mode;
   }

   /**
    * Stores the first fully visible row, and the list's playback state and current index when a
    * playlist exists. If no row is fully visible the position is 0, so refreshList scrolls to the
    * top.
    */
   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         // Save the position of the first track in the list
         int visible_item = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (visible_item == -1)
            visible_item = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(KEY_LISTVIEW_INDEX, visible_item);
               if (playlist != null)
               {
                  editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when this screen's list matches the one loaded in the service; most controls use it
    * to decide between commanding the service and just moving the selection.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
   }

   /**
    * Below Android M there is no runtime write-settings permission, so access counts as granted.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);

      return true;
   }

   private boolean hasTelephony()
   {
      // Without a telephony manager the device is assumed to have telephony; only a phone type of
      // NONE rules it out.
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the menu item exists it shows progress at once and clears the flag; otherwise the flag
    * stays set for onCreateOptionsMenu to replay.
    */
   private void showRefreshProgress()
   {
      progressPending = true;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
   }

   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }

   /**
    * Update the playback seek bar and time strings
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         AudioService service = audioService;

         if (service != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            if (service.hasTrack())
            {
               seekBar.setMax(service.getDuration());
               // The service title replaces the shown title only when nothing useful is shown yet,
               // so a now-playing text set by a broadcast is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(service.getCurrentTitle());
               int position = service.getPosition();
               String current;
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  current = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  current = "0:00";
               }
               setCurrentTime(current);

               int duration = service.getDuration();
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               // Begin updating the progress bar after a one second delay
               if (service.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     // Dragging while another list plays moves only the time label; seeking
                     // applies only to this screen's list.
                     if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(service.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTextBlink();

            // Rows are redrawn so no row still shows a playing or paused state after the service
            // leaves this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The manager takes the playlist through its static setter, so it must be set before the save
    * intent starts the service.
    */
   private void savePlaylist()
   {
      Intent intent =
            new Intent(ACTION_SAVE, null, this, Audio445034_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, RESOURCE_FILE_NAME);
      Audio445034_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startTextBlink()
   {
      if (textBlinker != null)
         textBlinker.start();
   }

   /**
    * The time text is forced visible on stop, since the blink may have left it hidden.
    */
   private void stopTextBlink()
   {
      if (textBlinker != null && currentTimeView != null)
      {
         textBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void onItemClicked(int itemIndex)
   {
      // A negative index means no row was resolved, so no playback is started.
      if (itemIndex < 0)
         return;

      playTrackAt(itemIndex);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      // position is the playlist index. Every entry carries it as its item id, and the group id
      // selects the action.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         // The ringtone entry is offered only on devices with telephony, matching the check in
         // setAsSound.
         if (ringtoneEnabled && hasTelephony())
            menu.add(MENU_ID_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(MENU_ID_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                  R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(MENU_ID_SET_ALARM_SOUND, position, Menu.NONE,
                  R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            menu.add(MENU_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio445034_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * After the write-settings screen closes, a granted permission continues to the
    * storage-permission step with the stored request; a refusal clears the pending pair.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            if (pendingPermRequest != -1 && pendingPermValue != -1)
               requestPermissionAndSetAs(pendingPermRequest, pendingPermValue);
         }
         else
         {
            pendingPermRequest = -1;
            pendingPermValue = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control bar: play, pause and stop go to the service as intents; prev and next go
    * to the service only while it plays this list and otherwise move the selection; the two
    * indicators cycle shuffle and repeat.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         final int id = view.getId();
         Intent intent = null;
         if (id == R.id.play)
         {
            AudioService service = audioService;
            if (service != null)
            {
               // The service always gets this screen's list before play, and play starts at the
               // list's current index, or 0 with no list.
               service.setPlaylist(playlist);
               service.startIndex = 0;

               intent = new Intent(service.getPlayAction(), null, this, service.getClass());
               intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            AudioService service = audioService;
            if (service != null)
            {
               intent = new Intent(service.getPauseAction(), null, this, service.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            AudioService service = audioService;
            if (service != null)
            {
               intent = new Intent(service.getStopAction(), null, this, service.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingCurrentPlaylist())
            {
               AudioService service = audioService;
               intent = new Intent(service.getPrevAction(), null, this, service.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // With another list playing, or none, only the highlighted track moves and nothing
               // is played.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               AudioService service = audioService;
               intent = new Intent(service.getNextAction(), null, this, service.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Change the current state
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
               setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Runs the chosen context-menu action; the item id is the playlist position and the group id
    * picks the action, and an id of -1 goes to the base class untouched.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      Intent intent = null;

      int id = menuItem.getItemId();

      if (id == -1)
         return super.onContextItemSelected(menuItem);

      switch (menuItem.getGroupId())
      {
         case MENU_ID_TRACK_INFO:
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(id);
               if (item != null)
               {
                  item.source.isLive();
                  // Only the track is stored here; onPrepareDialog for the loading dialog starts
                  // the actual fetch.
                  pendingTrack = item;
                  showDialog(LOADING_TRACK_INFO_DIALOG_ID);
               }
            }
            return true;

         case MENU_ID_SET_RINGTONE:
            if (ringtoneEnabled)
            {
               // Write-settings access is checked first; with it granted the flow moves to storage
               // permission, otherwise the settings screen is requested and the storage step
               // follows in onActivityResult.
               if (canWriteSettings())
                  requestPermissionAndSetAs(STORAGE_FOR_AUDIO_RINGTONE_REQUEST, id);
               else
                  requestWriteSettingsPermission(STORAGE_FOR_AUDIO_RINGTONE_REQUEST, id);
            }
            return true;

         case MENU_ID_SET_NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  requestPermissionAndSetAs(STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST, id);
               else
                  requestWriteSettingsPermission(STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST, id);
            }
            return true;

         case MENU_ID_SET_ALARM_SOUND:
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  requestPermissionAndSetAs(STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST, id);
               else
                  requestWriteSettingsPermission(STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST, id);
            }
            return true;

         case MENU_ID_SHARE:
            if (shareEnabled)
            {
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(id);
                  if (item != null)
                  {
                     // When the item gives no label, the share text falls back to the app
                     // name.
                     String selection = buildTrackLabel(item);

                     // When the label comes back empty the share text names the app instead.
                     if (selection.length() == 0)
                        selection = getString(R.string.listening_to,
                              AppInfo.getAppName(this, appNameResId));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, selection);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
                  return true;
               }
            }
            return true;

         // Downloads a non-live stream and plays it when done. A play intent for this position and
         // playlist is wrapped as a PendingIntent and handed to the cache service. The intent also
         // carries a second PendingIntent that reloads the playlist from its file.
         case MENU_CACHE_ID_STREAM:
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(id);
               if (item != null && item.isStream() && !item.source.isLive())
               {
                  PendingIntent autoplay_intent = null;

                  // Each PendingIntent gets a fresh request code from UniqueIds, because the
                  // system treats PendingIntents with equal intents and the same code as one and
                  // would hand back an existing one.
                  int autoplay_id = UniqueIds.next();
                  Playlist p_list = playlist;
                  String track_title = item.title;

                  intent = new Intent(ACTION_AUDIO_SERVICE_PLAY, null, this, AudioService.class);
                  intent.putExtra(EXTRA_TRACK_INDEX, id);
                  intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                  if (p_list != null)
                     intent.putExtra(ARG_PLAYLIST_ID, p_list.id);
                  intent.putExtra(ARG_PLAYLIST_MANAGER_PREFIX, Audio445034_PlaylistManager.getPrefix());
                  if (track_title != null && !track_title.isEmpty())
                     intent.putExtra(ARG_TITLE, track_title);

                  // Include an intent to load the playlist
                  Intent load_intent =
                        Audio445034_PlaylistManager.createLoadIntent(this, RESOURCE_FILE_NAME);
                  intent.putExtra(ARG_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(this, UniqueIds.next(), load_intent, 0));

                  autoplay_intent = PendingIntent.getService(this, autoplay_id, intent, 0);

                  if (autoplay_intent == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD command carrying the autoplay intent.
                  if (audioCacheService != null)
                  {
                     audioCacheService.enqueueDownload(item.url, false, true, autoplay_intent);
                  }
                  else
                  {
                     intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                           AudioCacheService.class);
                     intent.putExtra(ARG_FROM_URI, item.url);
                     intent.putExtra(ARG_AUTOPLAY, true);
                     intent.putExtra(ARG_AUTOPLAY_INTENT, autoplay_intent);
                     startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            return true;

         case MENU_CACHE_ID_DOWNLOAD:
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(id);
               if (item != null && item.isStream() && !item.source.isLive())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(item.url);
                  }
                  else
                  {
                     intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                           AudioCacheService.class);
                     intent.putExtra(ARG_FROM_URI, item.url);
                     intent.putExtra(ARG_AUTOPLAY, false);
                     startService(intent);
                  }
               }
            }
            return true;

         case MENU_CACHE_ID_CANCEL:
            if (playlist != null && audioCacheService != null)
            {
               AudioItem item = playlist.getItem(id);
               if (item != null)
               {
                  audioCacheService.cancelDownload(item.url);
               }
            }
            return true;

         case MENU_ID_PLAY:
         case MENU_ID_RESUME:
            playTrackAt(id);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

         case MENU_ID_PAUSE:
            // Pause and stop act only when this list is the one in the service and the position is
            // selectable; otherwise the item is ignored and still reported as handled.
            if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isSelectable(id))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return true;

         case MENU_ID_STOP:
            if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isSelectable(id))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return true;

         case MENU_ID_RESET_POSITION:
            if (audioService != null && playlist != null)
            {
               // The saved position is reset in the player only when this list is loaded; the
               // cache service's stored progress for the track is zeroed either way when that
               // service is bound, and rows are redrawn only if something was reset.
               boolean hasDefaultPosition = false;
               if (playlist.matches(audioService.getPlaylist()) &&
                     playlist.isSelectable(id))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.getUri(id), 0);
                  hasDefaultPosition = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getUri(id), 0);
                  hasDefaultPosition = true;
               }

               if (hasDefaultPosition)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            return true;

         case MENU_CACHE_ID_DELETE:
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(id);
               if (item != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(item.url);
                  }
                  else
                  {
                     intent = new Intent(ACTION_DELETE, null, getApplicationContext(),
                           AudioCacheService.class);
                     intent.putExtra(ARG_FROM_URI, item.url);
                     startService(intent);
                  }
               }
            }
            return true;

         default:
            return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Sets up the screen in order: toolbar, inflated control bar, button listeners and list,
    * restored dialog state, launch-intent autoplay, then the playlist, which is built directly or
    * requested from the manager, and finally volume stream, ad, rotation and colors.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio445034_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking the
         // stub's id.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Attach click listeners to the button views
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button;
      button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // use a linear layout manager
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 means the app name resource has not been looked up yet, so a retained value is not
      // looked up again.
      if (appNameResId == -1)
      {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      // True if track info is being shown or fetched
      boolean trackInfoActive = false;
      // Restores the info-dialog fields, the last stream URL and refresh flags; a restored
      // pendingTrack also counts as active track info.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING);
         trackInfoActive = showingTrackInfo;
         lastHtml = savedInstanceState.getString(KEY_HTML);
         pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         if (pendingTrack != null)
            trackInfoActive = true;
         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null)
            setTrackTitle(statusText);
         progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
         needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      }
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null)
      {
         // autoPlayTrack and fromNotification come from the launch intent extras. A recreated
         // screen has the same intent, and its launch track has been used already.
         if (savedInstanceState == null)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // A recreated screen or a launch from the notification never autoplays, so playback already
      // chosen by the user is not interrupted.
      autoPlayPending = (savedInstanceState == null && !fromNotification);

      // Load the playlist from the JSON file or build it from the resources
      if (!Audio445034_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio445034_track_types,
               R.array.Audio445034_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // While track info is active the load passes an age of 0 rather than one day.
            loadPlaylist(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
         }
         else
         {
            // A list that needs no expansion is built synchronously from the resource arrays with
            // the saved modes and shown at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = PLAYLIST_KEY;
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio445034_track_files, R.array.Audio445034_track_titles,
                  R.array.Audio445034_track_descriptions, R.array.Audio445034_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.order = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.playlistId = getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
         }
      }
      else
      {
         if (savedInstanceState == null) // not a restart
         {
            // On a fresh start while the manager is busy the expandable flag is computed again;
            // after recreation the restored value is kept.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio445034_track_types, R.array.Audio445034_track_files);
         }
         if (Audio445034_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }

      // Set up volume control setting
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Display an advertisement
      AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      // Save the initial display rotation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();
      // -1 asks for the accent to be taken from the toolbar theme until onToolbarSwatchReady
      // supplies a swatch color.
      applyThemeColors(-1);
   }

   /**
    * Builds the info dialog from a freshly inflated view, with OK and cancel both clearing
    * showingTrackInfo, and the loading dialog, whose cancel stops a running fetch and drops the
    * pending track.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case SHOW_TRACK_INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

         case LOADING_TRACK_INFO_DIALOG_ID:
         {
            ProgressDialog info_dialog = new ProgressDialog(this);
            info_dialog.setMessage(getString(R.string.getting_track_info));
            info_dialog.setIndeterminate(true);
            info_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling does nothing if no fetch task exists yet, so the dialog then stays
                  // shown.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrack = null;
                     removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                  }
               }
            });
            return info_dialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Inflates the list menu, keeps or removes share and refresh, and replays pending refresh
    * progress now that the refresh item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menu_inflater = getMenuInflater();
      menu_inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Refresh is only offered for expandable lists; without it refreshMenuItem is null, so
      // progress calls just record a pending flag.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
            showRefreshProgress();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu_inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // A running fetch is cancelled so it cannot post a dialog to a destroyed activity; the
      // service reference is dropped as well.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrack = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles the options menu. The shuffle items apply their mode but leave hasAction false, so
    * the base class also sees them; the result is false only when the base class also declines.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean hasAction;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            hasAction = true;
            break;
         case R.id.refresh:
            // The scroll position is saved before expanding so refreshList can restore it when the
            // rebuilt list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            hasAction = true;
            break;
         case R.id.repeat_mode_all:
            hasAction = false;
            // Check for a playlist
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               hasAction = true;
            }
            break;
         case R.id.repeat_mode_off:
            hasAction = false;
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               hasAction = true;
            }
            break;
         case R.id.repeat_mode_single:
            hasAction = false;
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               hasAction = true;
            }
            break;
         case R.id.share:
         {
            String shareText = "";

            // The service's track is preferred; the list's current item is used only when the
            // service has no track, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getCurrentTitle();
               if (title != null && title.length() > 0 &&
                     !title.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, title);
               // Append the file name if the file is shareable
               AudioItem current = audioService.getCurrentItem();
               if (current != null && current.isShareable())
               {
                  if (shareText.length() > 0)
                     shareText += " ";
                  shareText += current.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               shareText = buildTrackLabel(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to,
                     AppInfo.getAppName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            hasAction = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            hasAction = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            hasAction = false;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            hasAction = true;
            break;
         default:
            hasAction = false;
            break;
      }

      if (!hasAction)
      {
         if (!super.onOptionsItemSelected(item))
         {
            return false;
         }
      }

      return true;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The scroll position is saved on every pause, so it survives the screen being closed as
      // well as recreated.
      savePlaylistState();
      retained = false;
   }

   /**
    * Fills the two managed dialogs before they show. For the info dialog each of the five sections
    * shows its heading, line and text only when its value is non-empty. For the loading dialog
    * this starts the fetch that later calls showTrackInfoAsync.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Display details about the selected track
      if (id == SHOW_TRACK_INFO_DIALOG_ID)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView text;
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null)
               text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                     trackInfoTitle :
                     getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  // Restore the scroll position once the view is laid out
                  final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scroll != null)
                     scroll.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scroll.scrollTo(0, trackInfoScrollY);
                        }
                     });
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
         }
      }
      else if (id == LOADING_TRACK_INFO_DIALOG_ID)
      {
         final AudioItem item = pendingTrack;
         if (item != null)
         {
            // Live streams get status through Downloader, but only for a URL that is new; a
            // repeated URL skips the network and shows the dialog without stream details.
            if (item.source.isLive())
            {
               if (isNewHtml(item.url))
               {
                  pendingTrack = item;
                  Downloader task = new Downloader(new Downloader.Listener()
                  {
                     @Override
                     public void onDownloadFinished(DownloadResult result)
                     {
                        // A stream whose status could not be fetched is not asked again.
                        if (result == DownloadResult.empty())
                           lastHtml = item.url;
                        showTrackInfoAsync(item, result);
                     }
                  });
                  infoTask = task;
                  task.execute(new String[] { item.url });
                  return;
               }
               showTrackInfoAsync(item, DownloadResult.empty());
               return;
            }

            pendingTrack = item;
            TrackMetadataListener infoHandler = new TrackMetadataListener()
            {
               @Override
               public void onMetadataLoaded(TrackMetadata metadata)
               {
                  showTrackInfoAsync(item, DownloadResult.empty());
               }
            };
            // Tracks packaged in the app are read through an asset file descriptor; other tracks
            // are read by URL.
            if (item.isLocal())
            {
               AssetMetadataTask task = new AssetMetadataTask(infoHandler);
               infoTask = task;
               try
               {
                  String uri = item.url;
                  String folder = playlist != null ? playlist.folder : null;
                  // The path is folder plus URL, so folder "sounds" and URL "a.mp3" give
                  // "sounds/a.mp3"; a null or empty folder leaves just "a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                  return;
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
                  infoTask = null;
                  pendingTrack = null;

                  if (handler != null)
                  {
                     handler.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                           Toast.makeText(Audio445034.this, getString(R.string.metadata_open_url_failed, item.title),
                                 Toast.LENGTH_LONG).show();
                        }
                     });
                  }
                  return;
               }
            }
            LocalMetadataTask task = new LocalMetadataTask(infoHandler);
            infoTask = task;
            task.execute(new String[] { item.url });
            return;
         }

         // Reached when no pending track exists, for example after the task already finished; only
         // a toast is shown and the loading dialog is not removed here.
         if (handler != null)
         {
            handler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  Toast.makeText(Audio445034.this, R.string.metadata_null_item,
                        Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * is prepared, so the checks follow changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem sub_menu_item = menu.findItem(R.id.shuffle_mode);

      if (sub_menu_item != null)
      {
         SubMenu sub_menu = sub_menu_item.getSubMenu();
         if (sub_menu != null)
         {
            int shuffle_item_id = R.id.shuffle_mode_off;

            if (getShuffleMode() != Playlist.PlaylistOrder.SEQUENTIAL)
               shuffle_item_id = R.id.shuffle_mode_on;

            MenuItem selected_item = sub_menu.findItem(shuffle_item_id);
            if (selected_item != null)
               selected_item.setChecked(true);
         }
      }

      sub_menu_item = menu.findItem(R.id.repeat_mode);
      if (sub_menu_item != null)
      {
         SubMenu sub_menu = sub_menu_item.getSubMenu();
         if (sub_menu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int repeat_mode_id = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
                  repeat_mode_id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  repeat_mode_id = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            MenuItem selected_item = sub_menu.findItem(repeat_mode_id);
            if (selected_item != null)
               selected_item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A grant for any of the three storage requests sets the pending item as the matching sound
    * type. The pending pair is cleared for every request code, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case STORAGE_FOR_AUDIO_RINGTONE_REQUEST:
         case STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST:
         case STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               int sound_type = -1;
               switch (requestCode)
               {
                  case STORAGE_FOR_AUDIO_RINGTONE_REQUEST:
                     sound_type = RingtoneManager.TYPE_RINGTONE;
                     break;
                  case STORAGE_FOR_AUDIO_NOTIFICATION_SOUND_REQUEST:
                     sound_type = RingtoneManager.TYPE_NOTIFICATION;
                     break;
                  case STORAGE_FOR_AUDIO_ALARM_SOUND_REQUEST:
                     sound_type = RingtoneManager.TYPE_ALARM;
                     break;
                  default:
                     break;
               }
               setAsSound(pendingPermValue, sound_type);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermRequest = -1;
      pendingPermValue = -1;
   }

   /**
    * Only expandable lists are refreshed on return: an EXPANDED status expands again, and a SAVED
    * status reloads, allowing lists up to one day old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();
         LoadStatus status = Audio445034_PlaylistManager.readStatus(this);
         if (status == LoadStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == LoadStatus.SAVED)
         {
            // Reload the playlist; it is expanded again if it has expired
            loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that this instance is being kept for a configuration change; onPause resets it.
      retained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Save instance data
    */
   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);

      if (pendingTrack != null)
         state.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);

      state.putString(KEY_HTML, lastHtml);
      state.putBoolean(KEY_SHOWING, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            trackInfoScrollY = view.getScrollY();
            state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }

      state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
      state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
      state.putString(KEY_TRACK_SHOUTCAST, trackInfoShoutcast);
      state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      state.putBoolean(KEY_START_PROGRESS, progressPending);
      state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
      state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      state.putString(KEY_STATUS_TEXT, statusText);
   }

   /**
    * Binds the playback and cache services, registers the three local receivers and syncs the seek
    * bar. The flags and null checks keep a repeated onStart from binding or registering twice.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceStartRequested)
      {
         serviceStartRequested = true;
         Intent intent = new Intent(ACTION_AUDIO_SERVICE_START, null, this, AudioService.class);
         intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
         // The bind intent carries the START action; playback itself is started only by the later
         // play commands.
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound)
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Listen for broadcasts from the playback service
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
         filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(ACTION_POSITION_CHANGED);
         filter.addAction(ACTION_TRACK_CHANGED);
         filter.addAction(ACTION_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
         filter.addAction(ACTION_SET_RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
         filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
         filter.addAction(ACTION_PLAYLIST_SAVED);
         filter.addAction(ACTION_PLAYLIST_EXPANDED);
         filter.addAction(ACTION_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Called before the services connect, so it typically shows the no-track state until
      // onServiceConnected calls it again.
      updateSeekBar();
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding, then cancels the
    * cache task, unbinds both services, unregisters every receiver and drops cached views. The
    * steps mirror onStart so the next start can repeat them.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist when the activity is no longer on the screen
      if (playlistExpandable && !Audio445034_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // An active binding, or one still on its way, is unbound. The request flag is reset so
      // onStart binds again.
      if (serviceBound || serviceStartRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // These views are looked up again after the activity returns to the foreground.
      trackTitleView = null;
      seekBar = null;
      // Collapses any progress spinner; an unfinished expansion is shown again by onCreate or
      // onCreateOptionsMenu through the manager's state.
      hideRefreshProgress();
   }

   /**
    * -1 means no swatch color, so the control bar keeps its background; the secondary color is
    * passed on, and -1 there makes applyThemeColors use the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int secondary_color)
   {
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(secondary_color);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!ACTION_RINGTONE_SET.equals(action))
         {
            ACTION_SET_RINGTONE_ERROR.equals(action);
         }
      }
   }

   /**
    * Reacts to manager results: a loaded or expanded list replaces the displayed one, keeping the
    * saved modes, and is pushed to the service; a missing saved list triggers an expansion. The
    * loaded path also saves the list and refreshes the seek bar, while the expanded path hides the
    * refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Update the playlist and the UI
       *
       * @param context the receiving application context
       * @param intent the local broadcast intent
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (ACTION_PLAYLIST_LOADED.equals(action))
         {
            // Computed against the old list before it is replaced; a service with no list counts
            // as playing it, so the new list is installed there too.
            boolean currentlyPlaying = (audioService != null &&
                  (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().matches(playlist)));
            // Keep the display settings from the preferences
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistOrder order = getShuffleMode();
            Playlist loadedList = Audio445034_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null)
            {
               // Replace the displayed playlist
               Audio445034.this.playlist = loadedList;
               Audio445034.this.playlist.repeatMode = repeatMode;
               Audio445034.this.playlist.order = order;

               Audio445034.this.syncServicePlaylist(Audio445034.this.playlist);
               Audio445034.this.refreshList();
               Audio445034.this.updateShuffleIndicator(getShuffleMode());
               Audio445034.this.updateRepeatIndicator(getRepeatMode());

               // Saving right after a load writes the list back with the modes just applied.
               Audio445034.this.savePlaylist();

               // Replace the audio service's playlist if it is
               // currently playing
               if (currentlyPlaying)
               {
                  audioService.setPlaylist(Audio445034.this.playlist);
                  audioService.startIndex = 0;
               }
               Audio445034.this.updateSeekBar();
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  Audio445034.this.startTextBlink();
               }
            }
         }
         else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
         {
            // With no usable saved list the manager is asked to build one from the resources,
            // which ends in an EXPANDED broadcast.
            expandPlaylist();
         }
         else if (ACTION_PLAYLIST_EXPANDED.equals(action))
         {
            boolean currentlyPlaying = (audioService != null &&
                  (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().matches(playlist)));
            // Keep the display settings from the preferences
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistOrder order = getShuffleMode();
            Playlist loadedList = Audio445034_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null)
            {
               // Replace the displayed playlist
               Audio445034.this.playlist = loadedList;
               Audio445034.this.playlist.repeatMode = repeatMode;
               Audio445034.this.playlist.order = order;

               Audio445034.this.syncServicePlaylist(Audio445034.this.playlist);
               Audio445034.this.refreshList();
               Audio445034.this.updateShuffleIndicator(getShuffleMode());
               Audio445034.this.updateRepeatIndicator(getRepeatMode());

               // Replace the audio service's playlist if it is
               // currently playing
               if (currentlyPlaying)
               {
                  audioService.setPlaylist(Audio445034.this.playlist);
                  audioService.startIndex = 0;
               }
            }

            hideRefreshProgress();
         }
         else if (ACTION_PLAYLIST_SAVED.equals(action))
         {
         }
         else if (ACTION_PLAYLIST_ERROR.equals(action))
         {
            // valueOf throws for a status name that is not a LoadStatus constant. Only expand
            // errors hide the refresh progress.
            String status = intent.getStringExtra(EXTRA_STATUS);
            if (status != null)
            {
               LoadStatus playlistStatus = LoadStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Turns playback service broadcasts into UI updates; every broadcast is ignored unless the
    * service is playing this screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist())
            return;

         if (ACTION_AUDIO_STATE_CHANGED.equals(action))
         {
            String state_name = intent.getStringExtra(EXTRA_STATE);
            // The player type is read, but the switch below does not depend on it.
            intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // constant, and a missing extra (null) throws NullPointerException.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);

            switch (state)
            {
               // While a track is being prepared the pause button shows and the time resets to
               // 0:00 before any position arrives.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getCurrentTitle());
                  updatePlayPauseButtons(true);
                  stopTextBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopTextBlink();
                  // A stopped player blanks a real title but keeps the no-track text if it is
                  // already showing.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               case Playing:
                  // Playing refreshes the whole seek bar, which also restarts the once-per-second
                  // position updates.
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopTextBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startTextBlink();
                  break;

               default:
                  break;
            }
            // Every state change redraws all rows so their playing, paused or stopped marks stay
            // current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if (ACTION_POSITION_CHANGED.equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
         {
            String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            // An empty now-playing text shows no_track; a real text is replaced by an empty title
            // when the service is stopped and a real title is already showing.
            if (text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               text = "";
            }
            setTrackTitle(text);
         }
         else if (ACTION_TRACK_CHANGED.equals(action))
         {
         }
         else if (ACTION_ERROR.equals(action))
         {
            String error_message = intent.getStringExtra(EXTRA_ERROR);
            if (error_message != null)
               setTrackTitle(error_message);
         }
      }
   }

   /**
    * Brings the cache entries of the playlist in line with the files on
    * storage and with the state of the playback service
    */
   final class CacheRefreshTask extends AsyncTask
   {
      /**
       * Set before execute; doInBackground reads the playlist and both services through it on a
       * background thread.
       */
      Audio445034 activity;

      /**
       * Walks the playlist once and returns true if any cache entry changed. Pinned entries whose
       * file or storage is gone are unpinned, downloaded entries are pinned or reset to NONE, and
       * queued non-live streams are downloaded when allowed. With a playback service, stale
       * PLAYING or STREAMING marks become STOPPED and the current item's status follows the
       * player.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            boolean storageAvailable = ConnectionPolicy.isStorageAvailable();
            boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
            if (activity.audioService != null)
            {
               boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
               // When another list is playing the current item is AudioItem.empty(), so isCurrent
               // is tested against that placeholder.
               AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // Checking isCancelled on each step lets onStop end the walk early.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.url;
                     boolean isCurrent = item.matches(currentItem);
                     if (activity.audioCacheService.hasEntry(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned)
                        {
                           if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setPinned(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                        {
                           if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                              activity.audioCacheService.setPinned(uri, true);
                           else
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                           changed = true;
                        }
                        CacheItem.CacheItemStatus status = cacheItem.status;
                        // Downloads resume only when ConnectionPolicy allows them, and never for
                        // live streams.
                        if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED)
                        {
                           if (item.isStream() && !item.source.isLive())
                              activity.audioCacheService.download(item.url);
                        }
                        else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                              && (!playingThisList || !isCurrent))
                        {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's status follows the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused; in any other state it is skipped and its
                     // status kept.
                     if (playingThisList && isCurrent)
                     {
                        CacheItem.CacheItemStatus newStatus;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              newStatus = CacheItem.CacheItemStatus.STREAMING;
                           else
                              newStatus = CacheItem.CacheItemStatus.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;
                           newStatus = CacheItem.CacheItemStatus.PAUSED;
                        }
                        activity.audioCacheService.setStatus(uri, newStatus);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.url;
                     if (activity.audioCacheService.hasEntry(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned)
                        {
                           // Without a playback service only the pinned state is reconciled;
                           // entries in any state other than DOWNLOADED are skipped.
                           if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                              continue;
                           activity.audioCacheService.setPinned(uri, false);
                        }
                        else
                        {
                           if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                              continue;
                           if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                              activity.audioCacheService.setPinned(uri, true);
                           else
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return changed;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // doInBackground always returns a Boolean, so this cast holds.
         Boolean changed = (Boolean) result;
         // The list is redrawn only when something changed and the task was not cancelled, because
         // a cancelled task may belong to a stopped activity.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
