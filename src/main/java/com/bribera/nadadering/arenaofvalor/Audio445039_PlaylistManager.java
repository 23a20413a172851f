/*
 * Runs playlist loading, expansion and saving as a background IntentService, reporting each
 * outcome through local broadcasts and recording a LoadStatus in SharedPreferences so other
 * components can poll progress through the static status helpers. Intents pass through
 * onStartCommand on the main thread, where CANCEL takes effect at once, and are then handled one
 * at a time in onHandleIntent on the worker thread. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must
 * come first. Each handled action sets a status when it starts and another when it finishes.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445039_PlaylistManager extends IntentService {

    /**
     * Also serves as the SharedPreferences file name that readStatus and setStatus share, so
     * changing it orphans any stored status.
     */
    private static final String ActionPrefix = "com.bribera.nadadering.arenaofvalor.Audio445039.PlaylistManager";
    /**
     * Extra keys use their own prefix, which lacks the Audio445039 segment found in the action
     * strings.
     */
    private static final String ExtraPrefix  = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.";

    private static final String ACTION_LOAD       = ActionPrefix + ".action.LOAD";
    private static final String ACTION_EXPAND     = ActionPrefix + ".action.EXPAND";
    private static final String ACTION_SAVE       = ActionPrefix + ".action.SAVE";
    private static final String ACTION_CANCEL     = ActionPrefix + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = ActionPrefix + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ActionPrefix + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ActionPrefix + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = ActionPrefix + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME              = ExtraPrefix + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = ExtraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = ExtraPrefix + "STATUS";
    private static final String EXTRA_PLAYLIST_ID           = ExtraPrefix + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = ExtraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = ExtraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = ExtraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = ExtraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = ExtraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic, which fits below the int limit
     * of about 2.1 billion.
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

    // STATE AND STATUS INFORMATION
    private LocalBroadcastManager broadcastManager;
    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * The shown code only ever sets this to true, so once a CANCEL arrives, any later intent
     * handled by the same instance also sees it as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives individual service instances and can be reached by other
     * components through getCurrentPlaylist; access is not synchronized.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix with a trailing dot, which callers can use to match the broadcast and
     * action strings built from it.
     */
    public static String getActionPrefix() {
        return ActionPrefix + ".";
    }

    /**
     * Returns UNKNOWN when setStatus has never written the key, for example on a fresh install.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ActionPrefix, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException for any string that is not a LoadStatus
            // name. Only setStatus writes this key.
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these status checks makes its own preferences read, so two calls in a row can see
     * different values while the service is working.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * The field initializer already sets UNKNOWN; neither this assignment nor that initializer
     * touches the persisted value.
     */
    public Audio445039_PlaylistManager() {
        super(Audio445039_PlaylistManager.class.getSimpleName());
        status = LoadStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because a Context is needed; onCreate runs
        // before any intent is handled, so every broadcast below has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * CANCEL has to be handled here because onHandleIntent would only see it after the current job
     * finished; marking the loader and expander cancelled lets that job stop early.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Interrupt an in-progress loading or expanding operation.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // below.
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A loader is left running while status is SAVING so that a file write in progress is not cut
     * short.
     */
    @Override
    public void onDestroy() {
        // Interrupt an in-progress loading operation, unless we're writing to a file.
        if ((status != LoadStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        // Interrupt an in-progress expanding operation.
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isAddingTracks())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a file with any timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null, context, Audio445039_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME,           filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the file
     * is fresh enough, otherwise null. Example: with maxAge 86,400,000 and a timestamp 2 hours
     * old, age is 7,200,000, so the result is FRESH; a timestamp in the future gives a negative
     * age and STALE. After a failure or cancellation without an exception, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(
            final String playlistFilename,
            final long   maxAgeMilliSecs) {



        long currentTime = System.currentTimeMillis();
        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;






        if (playlistLoader != null)
        {
            try {
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = currentTime - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // it or sets it as current.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }









    /**
     * Needs a non-null playlist and a non-empty filename. A successful save broadcasts SAVED and
     * returns early; every other path, including an IOException, falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field, so a later CANCEL targets this save, though onDestroy
            // leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(LoadStatus.SAVED);

                    // Broadcast an appropriate intent to make happen whatever needs to happen when the save is done.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Persisting state, status, and current playlist
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Updates the in-memory status and the persisted one; commit writes synchronously, so
     * readStatus on another thread sees the new value once this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ActionPrefix, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD                     EXTRA_FILENAME           string name
                //                          EXTRA_MAX_AGE_MILLISECS  long
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always supplies
                // 0, meaning no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked even if a playlist came back, so a cancelled load
                    // never becomes current. The expander check can also match an expander left
                    // over from an earlier EXPAND in this instance.
                    if ((cancelled) ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {






                                // Broadcast an appropriate intent to make happen whatever needs to happen when the load is done.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);



                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist get
                                // the new playlist.
                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {

                            // Broadcast an appropriate intent to make happen whatever needs to happen when the load is done.
                            Intent broadcastIntent = new Intent();
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND                   (use the playlist already loaded)
                //                          EXTRA_FILES_RES_ID       int
                //                          EXTRA_TITLES_RES_ID      int
                //                          EXTRA_DESCRIPTIONS_RES_ID int
                //                          EXTRA_TRACK_TYPES_RES_ID int
                //                          EXTRA_SAVE_AFTER_EXPANDING boolean
                //                          EXTRA_FILENAME           string name

                setStatus(LoadStatus.EXPANDING);
                Resources resources;
                Playlist playlist = null;






                // Build an expanded playlist, optionally before saving it to disk.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId =        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =       intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =       intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test; if saving
                    // was requested, savePlaylist then rejects the null and reports ERROR_SAVING
                    // after the expansion has already succeeded.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the original id and name, and the metadata
                                // below is copied over, so only the track list comes from the four
                                // parallel resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);










                                if (playlistExpander != null) {
                                    String[] filenames  = resources.getStringArray(filesResId);
                                    String[] titles     = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.genre = originalPlaylist.genre;
                                    playlistExpander.subtitle = originalPlaylist.subtitle;
                                    playlistExpander.artwork = originalPlaylist.artwork;
                                    playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building because a CANCEL may have reached the expander while
                    // addTracks was running.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);

                            // AudioService receives the original playlist, before currentPlaylist
                            // is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            // SUCCESS EXPANDING; broadcast an appropriate intent to make happen whatever needs to happen when the expanding is done.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers reading
                                // getCurrentPlaylist see the expanded playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }



                            // Saving comes after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE                      EXTRA_FILENAME           string name
                setStatus(LoadStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null currentPlaylist or missing
                // filename ends in ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.

            }
        }
    }

}
