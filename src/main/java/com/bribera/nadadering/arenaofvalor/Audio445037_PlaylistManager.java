/*
 * Runs playlist work on a background worker: loading a saved playlist, expanding the current
 * playlist with tracks taken from string-array resources, and saving it. Each request arrives as
 * an Intent handled in onHandleIntent, and each outcome is reported as a local broadcast. Every
 * status change goes through setStatus, which writes the status to SharedPreferences so other
 * components can query it through readStatus and the is... helpers. The playlist most recently
 * loaded or expanded is kept in a static field that later expand and save requests read. A cancel
 * request is handled in onStartCommand, so it reaches the loader or builder while the worker
 * thread is still busy.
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

public class Audio445037_PlaylistManager extends IntentService {

	/**
	 * Action names use ".Audio445037.PlaylistManager." after the package, while extra keys below
	 * use only ".PlaylistManager.", so the two prefixes are not interchangeable.
	 */
	private static final String ACTION_PREFIX = Audio445037_PlaylistManager
			.class.getPackage().getName() + ".Audio445037.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = Audio445037_PlaylistManager
			.class.getPackage().getName() + ".PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Name of the preference file that holds the persisted status; the file outlives this service
	 * instance.
	 */
	static final String PREFS_NAME = Audio445037_PlaylistManager.class
			.getPackage().getName() + ".Audio445037.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so the playlist is kept across service instances for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;

	private volatile boolean cancelled = false;

	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Audio445037_PlaylistManager() {
		super("Audio445037_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio445037_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the expiry check in loadPlaylist, so loads built here never
		// come back stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when it is cancelled, failed, expired or unreadable.
	 * For a cancel or a failure reported by the loader, the status is not changed and stays as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		LoadStatus st;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so that time spent reading the file is not
				// counted in the age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// the status is left as it is
					return playlist;
				}
				long age = currentTimeMillis - loader.timestamp;
				// With the one-day default, a file stamped two days ago gives an age of
				// 172,800,000 ms, which exceeds 86,400,000, so it is STALE. A negative age,
				// meaning a timestamp in the future, is also treated as expired.
				boolean expired = (maxAgeMillis > 0L)
						&& ((age < 0L) || (age > maxAgeMillis));

				if (expired) {
					setStatus(LoadStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				st = LoadStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				st = LoadStatus.ERROR_LOADING;
			}
			setStatus(st);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored.
	 * valueOf throws if the stored text is not a constant name.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus st = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			st = LoadStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					LoadStatus.UNKNOWN.name()));
		}
		return st;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a missing playlist fails at once with ERROR_SAVING and an
		// error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(LoadStatus st) {
		status = st;
		{
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(PREFS_KEY_STATUS, st.name());
					editor.commit();
				}
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status name, which tells them which operation failed and why.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus s = readStatus(context);
		return (s == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus s = readStatus(context);
		return (s == LoadStatus.LOADING) || (s == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus s = readStatus(context);
		return (s == LoadStatus.SAVING) || (s == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so the file is not left half-written; an
		// active expansion is always cancelled.
		if (status != LoadStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isAddingTracks())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// The default maximum age when the extra is absent is one day (86,400,000 ms).
				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60
						* 60 * 24);

				if ((filename == null) || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the null result because a cancelled load also
				// returns null. Checking it first reports CANCELLED_LOADING rather than
				// PLAYLIST_NOT_LOADED.
				if ((cancelled == true)
						|| ((loader != null) && (loader.isCancelled() == true))
						|| ((expander != null) && (expander.isCancelled() == true))) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name here is STALE, NOT_FOUND, ERROR_LOADING or the unchanged
					// LOADING, depending on how loadPlaylist ended.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist playlist = null;

				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;

				// The default of 0 names no resource, so callers must supply all four array ids or
				// getStringArray will throw.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. It then reaches savePlaylist, which rejects it
				// with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled == true) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {

						// The builder starts from the current playlist's id and name and copies
						// its description, genre, author and segment below. Only the tracks come
						// from the resource arrays.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.name);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);

							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							expander.description = currentPlaylist.description;

							expander.genre = currentPlaylist.genre;

							expander.author = currentPlaylist.author;
							expander.segment = currentPlaylist.segment;

							playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel sent through onStartCommand during addTracks is seen here, after build
				// returns.
				if ((expander != null) && (expander.isCancelled() == true)) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {

					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static current playlist before the
						// broadcast, so receivers calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs only after the EXPANDED broadcast, so receivers learn of the
					// expansion even when the save then fails.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {

					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the null checks in savePlaylist, so a rejected request
				// still moves through SAVING to ERROR_SAVING.
				setStatus(LoadStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {

		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is checked by onHandleIntent after a load and before an expansion.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

}
