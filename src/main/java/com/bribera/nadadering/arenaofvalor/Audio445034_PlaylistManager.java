/*
 * A background intent service that loads, expands and saves a playlist one request at a time on
 * its worker thread, and reports each outcome through local broadcasts. A load reads a file
 * through a PlaylistLoader and keeps the result only if its timestamp is within a maximum age. An
 * expand rebuilds the current playlist with extra tracks taken from string-array resources, and it
 * can then save the result. The loaded or expanded playlist is held in a static field that other
 * components read and set. Each status change is also written to private shared preferences so
 * callers can poll it through readStatus. Cancel requests are handled in onStartCommand, which
 * flags the loader, the expander and the service so the worker discards its results.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445034_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the getPrefix() namespace, so senders and receivers must
     * use these constants rather than retyping the strings.
     */
    final public static String ACTION_LOAD = getPrefix() + "action.LOAD";
    final public static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    final public static String ACTION_SAVE = getPrefix() + "action.SAVE";
    final public static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Resource ids of four string arrays read by ACTION_EXPAND; an id missing from the intent
     * defaults to 0.
     */
    final public static String EXTRA_FILES_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final public static String EXTRA_FILENAME = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME";
    final public static String EXTRA_STATUS = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.STATUS";
    final public static String EXTRA_PLAYLIST_ID = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.PLAYLIST_ID";
    final public static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final public static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    final public static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final public static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    
    /**
     * The field is static, so the playlist outlives this service instance. It is replaced only by
     * a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, so volatile makes the writes visible across both threads.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Set when a cancel arrives and never cleared in this instance, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
    
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered inside this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished loader is marked cancelled unless the status is SAVING, which lets a save
		// in progress finish. An expander that is pending or still adding tracks is cancelled.
		if (status!=LoadStatus.SAVING && playlistLoader!=null && (playlistLoader.isLoading()||playlistLoader.isSaving()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if (playlistExpander!=null && (playlistExpander.isPending()||playlistExpander.isAddingTracks()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// maxAge defaults to one day when the extra is absent. createLoadIntent passes 0,
				// which accepts any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty path skips loading. The error broadcast then has no filename for
				// null, or the empty string for "".
				if (path!=null&&!"".equals(path)) {
					final Playlist playlist = loadPlaylist(path, maxAge);
					// A result is thrown away if cancellation was flagged on the service, on the
					// loader, or on an expander left from an earlier intent, even when a playlist
					// was read.
					if (!cancelled && (playlistLoader==null || !playlistLoader.isCancelled()) && (playlistExpander==null || !playlistExpander.isCancelled()) ) {
						if (playlist!=null) {
							if (playlist != null) {
		                        Intent broadcast = new Intent();
		                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one.
								Audio445034_PlaylistManager.currentPlaylist = playlist;
		                        broadcast.putExtra(EXTRA_FILENAME, path);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                        broadcastManager.sendBroadcast(broadcast);
	                        }
						} else {
	                        // A null playlist covers stale, missing and failed loads. EXTRA_STATUS
	                        // carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
	                        // receivers can tell these cases apart.
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, path);
	                        broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// The static field is read once, so the rest of this branch works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist!=null) {
					final String id = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String path = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving also needs the boolean extra. A null path passes this test, and
			        // savePlaylist then reports ERROR_SAVING.
			        final boolean saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        
					Playlist playlist = null;
					
					if (!cancelled) {
						if (oldPlaylist!=null) {
							final Resources resources = this.getResources();
							if (resources!=null) {
								// The builder reuses the old playlist's id and name and copies its
								// author, segment, genre and description, so the rebuilt playlist
								// keeps the same id and metadata.
								playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
								if (playlistExpander!=null) {
									// The four arrays are read by resource id and passed together
									// to addTracks.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									final Playlist.PlaylistBuilder expander = playlistExpander;
									expander.author = oldPlaylist.author;
									expander.segment = oldPlaylist.segment;
									expander.genre = oldPlaylist.genre;
									expander.description = oldPlaylist.description;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// When cancellation is already flagged, nothing is built and handling of
						// this intent ends here.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist==null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(LoadStatus.EXPANDED);
						// AudioService receives the old playlist before the static field is
						// replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio445034_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
                        }
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then either SAVED or an error for the save.
						if (saveAfterExpanding) {
							savePlaylist(playlist, path);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// The current static playlist is saved. If there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio445034_PlaylistManager.currentPlaylist;
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, path);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader and writes it to path. On success it sets SAVED and
	 * broadcasts the path. A null playlist, a null or empty path, or an IOException all fall
	 * through to ERROR_SAVING and BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, final String path) {
		if (playlist!=null && path!=null && !"".equals(path) ) {
			setStatus(LoadStatus.SAVING);
			
			// The loader is kept in the field so onStartCommand can mark it cancelled. onDestroy
			// leaves it alone while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader==null) {
				return;
			}
			try {
				this.playlistLoader.save(this, path);
				setStatus(LoadStatus.SAVED);
				
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, path);
                broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its age fits.
	 * Otherwise it returns null. For example, with maxAge of one day (86,400,000 ms), a timestamp
	 * 90,000,000 ms before the start is STALE. A timestamp after the start gives a negative age,
	 * which is also STALE unless maxAge is 0 or less. A cancelled or failed load without an
	 * exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String path, final long maxAge) {
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader!=null) {
			try {
				// Age is measured from the moment loading starts, so the time spent reading the
				// file does not count.
				long startTime = System.currentTimeMillis();
				this.playlistLoader.load(this, path);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long age = startTime - this.playlistLoader.timestamp;
					// A max age of zero or less accepts a playlist of any age.
					if (maxAge<=0 || age>=0 && age<=maxAge) {
						playlist = this.playlistLoader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						
						// AudioService is notified only for a fresh load, before onHandleIntent
						// sends its broadcast.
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
	 * The status is kept in the field for broadcasts and is also committed synchronously to shared
	 * preferences. Other components can then read it through readStatus, even after this instance
	 * is gone.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.samplestudio.nadadering.arenaofvalor.Audio445034.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences!=null) {	
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        	if (sharedPreferencesEditor!=null) {
            	sharedPreferencesEditor.putString("STATUS", status.name());
    			sharedPreferencesEditor.commit();
        	}
    	}
	}

	/**
	 * EXTRA_STATUS takes the current field, so setStatus must run before this call. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String path, final String lastPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio445034_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (path!=null) {
            broadcast.putExtra(EXTRA_FILENAME, path);
        }
        if (lastPlaylistId!=null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance. A status left by an interrupted run, such as LOADING, still counts.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final LoadStatus status = readStatus(wrapper);
		return status==LoadStatus.LOADING || status==LoadStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final LoadStatus status = readStatus(wrapper);
		return status==LoadStatus.SAVING || status==LoadStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper wrapper) {
		final LoadStatus status = readStatus(wrapper);
		return status==LoadStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio445034_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException for a
	 * stored string that is not a LoadStatus name.
	 */
	static LoadStatus readStatus(final ContextWrapper wrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.samplestudio.nadadering.arenaofvalor.Audio445034.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences!=null) {
    		if (sharedPreferences.contains("STATUS")) {
				status = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    		}
    	}
		return status;
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader!=null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
	public Audio445034_PlaylistManager() {
		super("Audio445034_PlaylistManager");
	}

	/**
	 * The method is static so the static final initializers above can call it.
	 */
	public static String getPrefix() {
		return "com.bribera.nadadering.arenaofvalor.Audio445034.PlaylistManager.";
	}

	final public static String EXTRA_MAX_AGE_MILLISECS = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 means this load accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio445034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
