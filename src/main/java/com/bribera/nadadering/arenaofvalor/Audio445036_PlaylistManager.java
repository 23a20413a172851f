/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, and
 * reports each outcome through local broadcasts that use the action and extra names declared here.
 * onHandleIntent picks the job from the intent action: loading reads a file through a
 * PlaylistLoader and checks its age, expanding builds a new playlist from the current one plus
 * string-array resources, and saving writes the current playlist to a file. Progress is kept as a
 * LoadStatus, written both to an instance field and to private shared preferences, so the static
 * readStatus helpers can answer from outside the service. The static currentPlaylist holds the
 * last loaded or expanded playlist and is the input for expanding and saving. Cancellation arrives
 * through onStartCommand, which flags in-flight jobs at once instead of waiting in the queue.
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

/**
 * As an IntentService, queued intents are handled one after another on a single worker thread, and
 * the service stops itself once the queue is empty.
 */
public class Audio445036_PlaylistManager extends IntentService {

	public Audio445036_PlaylistManager() {
		super("Audio445036_PlaylistManager");
	}
	
	/**
	 * Besides naming actions, this prefix without its trailing dot is the shared preferences file
	 * name used by readStatus and writeStatus.
	 */
	public static final String ACTION_PREFIX = "com.bribera.nadadering.arenaofvalor.Audio445036.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
    public static final String EXTRA_PREFIX = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Age limit for a loaded playlist in milliseconds; zero or less turns the age check off in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	
    /**
     * Puts a max age of 0, so the loaded file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, ctx, Audio445036_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
	
    
    /**
     * Reads the value last persisted by writeStatus from the same preferences file, or returns
     * UNKNOWN if none was ever written; the stored string must be a LoadStatus constant name,
     * since valueOf throws otherwise.
     */
    static LoadStatus readStatus(ContextWrapper cw) {
    	LoadStatus statusValue = LoadStatus.UNKNOWN;
    	final SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    	if (prefs != null) {
    		String statusString = PREF_STATUS;
    		if (prefs.contains(statusString)) {
    			String valueString = prefs.getString(statusString, statusValue.name());
    			statusValue = LoadStatus.valueOf(valueString);
    		}
    	}
    	return statusValue;
    }
    
    static public String getActionPrefix() {
    	return  ACTION_PREFIX;
    }
    
    /**
     * Status comes from preferences rather than the instance field, so it can be checked without a
     * service instance and still reflects the last write after the service is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	LoadStatus statusValue = readStatus(cw);
    	return (statusValue == LoadStatus.LOADING) || (statusValue == LoadStatus.EXPANDING);
    }
    

	static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	LoadStatus statusValue = readStatus(cw);
    	return (statusValue == LoadStatus.SAVING) || (statusValue == LoadStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }

    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Last playlist successfully loaded or expanded; the expand and save actions take their input
     * from it, and setCurrentPlaylist lets callers supply one directly.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * In-memory copy of the last writeStatus value; the status extras in broadcasts are taken from
	 * this copy.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by ACTION_CANCEL and not reset here, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private static final String PREF_PREFIX = "";
	
	private static final String PREF_STATUS = PREF_PREFIX + "STATUS";
	
	
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks a busy loader as cancelled unless the status is SAVING, so a save in progress is left
	 * to finish; a busy builder is cancelled whatever the status.
	 */
	@Override public void onDestroy() {
		if ((status != LoadStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isAddingTracks()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * Runs on the main thread when the intent arrives, before IntentService queues it, so a cancel
	 * takes effect during the running job; the cancel intent itself is still queued and then
	 * ignored by onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
				// the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && (! "".equals(filename))) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading returns because a cancel may have been set on the main
					// thread during the load; the expander is checked too because onStartCommand
					// cancels both.
					if (cancelled || ((playlistLoader != null) && 
							playlistLoader.isCancelled())
						||
						((playlistExpander != null) &&
							playlistExpander.isCancelled())) {
						writeStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before broadcasting so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist last wrote, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					writeStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(LoadStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// template mid-expansion.
				Playlist templatePlaylist = currentPlaylist;

				if (templatePlaylist != null) {

					String id = templatePlaylist.id;
					
					// The four array ids are passed straight to getStringArray, so callers must
					// supply all of them.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off; a null filename leaves the flag as
					// given, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					
					if (cancelled) {
						writeStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the template's id and name and copies its segment,
							// author, description and genre, so the result stands in for the
							// template under the same id while its tracks come from the resource
							// arrays.
							playlistExpander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								playlistExpander.segment = templatePlaylist.segment;
								playlistExpander.author = templatePlaylist.author;
								playlistExpander.description = templatePlaylist.description;
								playlistExpander.genre = templatePlaylist.genre;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel can arrive while addTracks runs, so the builder is checked again
					// before anything is published.
					if ((playlistExpander != null) &&
						playlistExpander.isCancelled()) {
						writeStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (playlist != null) {
						writeStatus(LoadStatus.EXPANDED);
						// AudioService is notified with the template playlist, before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(templatePlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist sends its own SAVED or error broadcast, after the
							// EXPANDED one.
							savePlaylist(playlist, filename);
						}
					}
					else {
						writeStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					writeStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(LoadStatus.SAVING);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
    
	/**
	 * commit writes synchronously, so the persisted status is in place before the next step runs.
	 */
	private void writeStatus(LoadStatus status) {
		this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(PREF_STATUS, status.name());
	    		editor.commit();
	    	}
    	}
	}

	
	/**
	 * Returns the playlist only when the load succeeded and the file is fresh enough; otherwise
	 * returns null, having written STALE, NOT_FOUND or ERROR_LOADING, or leaving the status as it
	 * was when the loader reports cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		try {
	    	// Time is taken before loading, so the time spent loading does not count toward the
	    	// file's age.
	    	long curTimeMillis = System.currentTimeMillis();
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
				}
				else {
					long playlistAge = curTimeMillis - playlistLoader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
					// age is over the limit and the result is STALE; a timestamp in the future
					// gives a negative age, which is also STALE while a limit is set.
					if (! (maxAgeMillis > 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);
						writeStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						writeStatus(LoadStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			playlist = null;
			writeStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			writeStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}
	

	/**
	 * Reads the status field at send time, so callers write the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			writeStatus(LoadStatus.SAVING);
			// Stored in the shared field so a cancel intent can mark the saver as it does the
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				writeStatus(LoadStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		writeStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
