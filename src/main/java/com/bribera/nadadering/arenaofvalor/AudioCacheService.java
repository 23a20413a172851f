/*
 * Keeps the in-memory audio cache map for one named cache file and drives downloading, loading and
 * saving by starting other services with intents, then reacting to the local broadcasts those
 * services send back. enqueueDownload marks a key QUEUED, starts FileDownloader, raises
 * activeDownloads and goes foreground. FileDownloaderReceiver updates the key's status, forwards
 * the event and, when the count reaches zero, saves if dirty and leaves foreground. startLoader
 * and startSaver record the file in flight in loadingFileName and savingFileName, and their
 * receivers act only on broadcasts naming that file. Dirty tracking compares lastChangeTime with
 * lastSaveTime, and the static audioCacheMaps registry holds maps by file name.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the CacheLoader handed out through onBind, so bound clients call the public final
 * methods directly on the service instance.
 */
public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * Callback for notifying external listeners of status change.
	 */
	private CacheLoader.StatusCallback externalListener;

	/**
	 * Keys whose end events must lower activeDownloads. Every removal sets the field back to null
	 * once the set is empty, so null means no pending keys, and isPending copes with null.
	 */
	private Set<String> pendingFiles;

	/**
	 * Static, so it outlives any one service instance and holds each map registered under a file
	 * name, including maps this service has already let go of. It is created lazily on the first
	 * registration, and getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * A null or empty filename is ignored. A null map removes the entry instead of storing it, so
	 * registerCacheMap("a", null) unregisters "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (audioCacheMaps == null)
				audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (audioCacheMaps != null) {
				if (map != null) {
					audioCacheMaps.put(filename, map);
				} else {
					audioCacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was ever registered, or when nothing
	 * is stored under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && audioCacheMaps != null)
			return audioCacheMaps.get(filename);
		return null;
	}

	/**
	 * Name of file where cache is being loaded from.
	 */
	private String loadingFileName;
	/**
	 * Name of file where cache is being saved to.
	 */
	private String savingFileName;
	/**
	 * Name of file that will be started loading from once saving the previous file is finished.
	 */
	private String nextFileName = "";

	/**
	 * Name of file where cache is currently mapped from.
	 */
	private String currentFileName = "";
	
	/**
	 * notifications handling
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads started through enqueueDownload. Receivers lower it and clamp it at zero.
	 * Reaching zero is what triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. A null field means that receiver is
	 * not registered, which lets onCreate skip re-registration.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Attached to every map this service adopts as current, so a deletion reported by whichever
	 * map is current becomes a DELETED broadcast, or an ERROR broadcast carrying the path on
	 * failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Current cache.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * When the last save of cacheMap that finished was started; later changes are not in it.
	 */
	private long lastSaveTime;
	/**
	 * When the save that is running was started.
	 */
	private long savingStartTime;
	/**
	 * Last timestamp of when cacheMap was patched.
	 */
	private long lastChangeTime;

	/**
	 * Local broadcasts for AudioCacheService.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Receiver for broadcasts from FileDownloader service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each action is acted on only when the broadcast's AUDIO_CACHE_FILENAME equals
		 * currentFileName, or when the current map already has an entry for the URI. The one
		 * exception is the DOWNLOADED hand-off to AudioCacheUpdater for a non-current cache file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME");
			// The file name comes from the extra that enqueueDownload and cancelDownload put in
			// the request. A download started while another cache file was current therefore fails
			// this test once the current file has changed.
			boolean isCurrent = filename != null && filename.equals(currentFileName);
			
			if ("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						String toPath = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH");
						// Update status.
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
						// Marks the key pending even when enqueueDownload did not start it, so the
						// later DOWNLOADED, CANCELLED or ERROR event passes the isPending test.
						// Adding a key that is already in the set changes nothing.
						addPending(fromUri);
						// Forward broadcast from FileDownloader.
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			
			if ("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						String toPath = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH");
						// Keep downloaded file.
						cacheMap.setPinned(fromUri, true);
						// Update status.
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
						// The PendingIntent from the original request rides along in the
						// downloader's broadcast. If it has been cancelled, send throws
						// CanceledException, which is ignored.
						boolean autoplay = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Reduce number of active downloads if necessary.
						boolean decr = isCurrent || isPending(fromUri);
						if (pendingFiles != null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()) pendingFiles = null;
						}
						
						// Forward broadcast from FileDownloader.
						broadcastDownloaded(fromUri, toPath);
						// Example: with two downloads active the count is 2. The first DOWNLOADED
						// leaves 1 and the service stays foreground. The second leaves 0, so
						// saveIfChanged starts a save if anything changed since the last one, and
						// stopForeground(true) also removes the notification. The clamp keeps
						// extra end events from driving the count below zero.
						if (decr) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}					
					// Runs whenever the file is not current, even when the branch above also ran
					// because the current map has the URI. The record update for the requesting
					// cache file goes to AudioCacheUpdater, which gets every original extra plus
					// KEY and PATH.
					if (!isCurrent) {
						// Update audio cache for downloaded file that is not current.
						String toPath = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.KEY", fromUri);
							updaterIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PATH", toPath);
							// ContextCompat uses startForegroundService on Android O and later and
							// startService before that, which lets the updater start while the app
							// is in the background.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// Progress changes only the shared notification. No status or counter is touched.
			if ("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						long progress = intent.getLongExtra("com.bribera.nadadering.arenaofvalor.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.bribera.nadadering.arenaofvalor.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH");
						String notificationText = "";
						if (toPath != null) {
							notificationText = toPath;
							// Shows only the last path segment: "/cache/a.mp3" gives "a.mp3",
							// "c:\x\a.mp3" falls back to the backslash and gives "a.mp3", and a
							// path with no separator is shown whole.
							int i = toPath.lastIndexOf('/');
							if (i < 0) i = toPath.lastIndexOf('\\');
							if (i >= 0) {
								notificationText = toPath.substring(i + 1);
							}
						}
						// Missing byte extras default to 0. Passing false as the last argument
						// gives a determinate bar.
						Notification notification = getNotificationBuilder().setContentText(notificationText).setProgress((int)total, (int)progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}					
				}
			}

			// Unlike DOWNLOADED, the key leaves pendingFiles here only when the count is also
			// lowered.
			if ("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						// Update status.
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
						// Reduce number of active downloads if necessary.
						boolean decr = isCurrent || isPending(fromUri);
						if (decr) {
							if (pendingFiles != null) {
								pendingFiles.remove(fromUri);
								if (pendingFiles.isEmpty()) pendingFiles = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			
			// A non-empty downloader message is forwarded with FILE set to the URI. Otherwise
			// broadcastError sends the generic error with an empty FILE.
			if ("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						// Update status.
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
						// Forward broadcast from FileDownloader.
						String errMsg = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE");
						if (errMsg != null && errMsg.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE", errMsg);
							error.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(error);
						} else {
							broadcastError();
						}
						// Reduce number of active downloads if necessary.
						boolean decr = isCurrent || isPending(fromUri);
						if (decr) {
							if (pendingFiles != null) {
								pendingFiles.remove(fromUri);
								if (pendingFiles.isEmpty()) pendingFiles = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheUpdater, started for downloads that finished for a
	 * non-current cache file. Counters change only for keys still pending in this service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.PATH");
					// Fire autoplay intent if needed.
					boolean autoplay = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", false);
					// Fires the autoplay PendingIntent that the updater intent copied from the
					// downloader's extras.
					if (autoplay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast in both branches. Only a pending key also lowers
					// activeDownloads and may end the foreground state.
					if (isPending(key)) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) pendingFiles = null;
						}
						// Notify.
						broadcastDownloaded(key, path);
						// Reduce number of active downloads if necessary.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Notify.
						broadcastDownloaded(key, path);
					}
				}
			}

			// A cancelled update only releases the pending key and its count. Nothing is forwarded
			// to listeners.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) pendingFiles = null;
						}
						// Reduce number of active downloads if necessary.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			
			// Handled the same way as CANCELLED: no broadcast, only the pending key and the
			// counter.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) pendingFiles = null;
						}
						// Reduce number of active downloads if necessary.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Receiver for broadcasts from AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Receives results from AudioCacheLoader. MERGE_AND_DELETE marks a load started by
		 * preload, while its absence means a load started by startLoader.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Set only by preload in this class. It selects the merge path, where the
					// loaded file is folded into the current cache and then removed.
					boolean mergeAndDelete = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean deleted = false;
						
						// Skipped for the current file, and also when the registry holds no map
						// under the loaded name. In that case nothing is merged and nothing is
						// broadcast.
						if (filename != null && filename.length() > 0
								&& ! filename.equals(currentFileName)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								if (map != null) {
									// The loaded map takes over the listeners so its later status
									// changes and deletions reach this service.
									map.deleteListener = deleteListener;
									map.statusCallback = statusListener;
									// Entries of the map that was current are merged into the
									// loaded map, which then becomes current. It is registered
									// again under currentFileName because the registry still
									// pointed at the old object.
									if (map != cacheMap && cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
									cacheMap = map;
									// Save merged cache to registry since cacheMap has now changed.
									registerCacheMap(currentFileName, cacheMap);
								}

								// getFileStreamPath resolves the name in the app's private files
								// directory. The delete runs asynchronously and its result is
								// ignored.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									task.execute(path);
								}
								// Flags the name so preload skips it from now on. Nothing in this
								// class clears the flag.
								markNotFound(AudioCacheService.this, filename);
								
								if (filename != null && filename.length() > 0) {
									if (audioCacheMaps != null) {
										audioCacheMaps.remove(filename);
									}
								}
							
								deleted = true;
							}
						}
						
						// Setting lastChangeTime makes isDirty true, so the next saveIfChanged
						// writes the merged content into the current file.
						if (deleted) {
							lastChangeTime = System.currentTimeMillis();
							// Forward broadcast from AudioCacheLoader.
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// The loaded name is already current, so this takes the map now registered
						// under it and, with fromCache true, merges the previous map into it.
						setCurrentCache(filename, true);
						// Clears a deferred load of the same file, because it has just been
						// loaded.
						if (filename.equals(nextFileName)) {
							nextFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						// Forward broadcast from AudioCacheLoader.
						broadcastLoaded(filename);
						// Clear state.
						loadingFileName = "";
					} else if (filename.equals(loadingFileName)) {
						// A file that is no longer current is dropped, and can be loaded again.
						loadingFileName = "";
					}
				}
			}

			// Ignored unless it names the load in flight, so a cancel reported for an older load
			// does not clear the state of a newer one.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// Forward broadcast from AudioCacheLoader.
					broadcastCancelled(filename);
					// Clear state.
					loadingFileName = "";
				}
			}
			
			// For a preload, the missing file is flagged so later preloads skip it. For a normal
			// load, it becomes an ERROR broadcast only when it matches loadingFileName.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						// Error loading. Notify broadcast.
						broadcastError();
						// Clear state.
						loadingFileName = "";
					}
				}
			}

			// Preload errors are dropped without setting the not-found flag, so a later preload of
			// the same name is still tried.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						// Error loading. Notify broadcast.
						broadcastError();
						// Clear state.
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
	 * preferences, which preload reads back. apply writes asynchronously, and a null or empty name
	 * writes nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts from AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Receives results from AudioCacheSaver, matched by savingFileName. All three outcomes
		 * clear savingFileName and then start the deferred load named in nextFileName, if any.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Uses the time the save started, not the time it ended. Example: a save
					// started at 100 and a change at 150 give lastSaveTime 100, below
					// lastChangeTime 150, so the cache stays dirty.
					lastSaveTime = savingStartTime;
					// Forward broadcast from AudioCacheSaver.
					broadcastSaved(filename);
					// Clear state.
					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoader(nextFileName);
						nextFileName = "";
					}
				}
			}

			// A cancelled save leaves lastSaveTime as it was, so the changes it held still count
			// as unsaved.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Forward broadcast from AudioCacheSaver.
					broadcastCancelled(filename);
					// Clear state.
					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoader(nextFileName);
						nextFileName = "";
					}
				}
			}

			// As with CANCELLED, lastSaveTime is not advanced, so a later saveIfChanged tries
			// again.
			if ("com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Error saving. Notify broadcast.
					broadcastError();
					// Clear state.
					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoader(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new binder wrapping this service. onUnbind returns true, so Android calls
	 * onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}

	/**
	 * These three setters only forward to the current map and do nothing once onDestroy has
	 * cleared cacheMap.
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
	
	public final void setStatus(String key, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(key, pinned);
		}
	}

	/**
	 * Installed on each map adopted as current. Every status change marks the cache dirty, sends a
	 * STATUS_CHANGE broadcast with the enum name and key, and then calls externalListener if one
	 * is set.
	 */
	private CacheLoader.StatusCallback statusListener = new CacheLoader.StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
			// Save last change.
			lastChangeTime = System.currentTimeMillis();
			// Notify status change to listeners.
			Intent intent = new Intent();
			intent.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.STATUS", status.name());
			intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			// Notify external listeners.
			if (externalListener != null) externalListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Sets up the broadcast manager, the notification channel and the four receivers. It must run
	 * before any receiver or broadcast helper, because they all use localBroadcastManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// used in getNotificationBuilder, and the channel is low importance, hidden on the lock
		// screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache"
		    		, getString(R.string.audio_manager_notification_channel)
		    		, NotificationManager.IMPORTANCE_LOW);
		    audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    audioCacheChannel.setShowBadge(false);
		    audioCacheChannel.enableLights(false);
		    audioCacheChannel.enableVibration(false);
		    notificationManager.createNotificationChannel(audioCacheChannel);
		} 

		// A missing map, or the shared EMPTY instance, is replaced by a private map so the status
		// callback is never attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusCallback = statusListener;

		// Register receivers.

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starts with an empty name rather than null, so no save counts as in flight.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, no load counts as in flight.
				loadingFileName = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no late broadcast changes state during teardown.
	 */
	@Override
	public void onDestroy() {
		// Unregister receivers.

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Must run before cacheMap is set to null. startSaver registers the map by file name, so
		// the saver can still reach it after this service drops its own reference.
		saveIfChanged();

		if (cacheMap != null) {
			// Detaches the callbacks so a map kept in the static registry stops calling into this
			// destroyed instance.
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Handles four actions, each tested separately. SAVE_CACHE and LOAD_CACHE fall back to
	 * currentFileName when FILENAME is missing or empty. START_NOT_STICKY means the system will
	 * not restart the service just to redeliver a command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.bribera.nadadering.arenaofvalor.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED true, the save runs only when isDirty. With it false or absent,
			// it always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isDirty()) {
				saveFile(filename);
			}
		}

		if (action.equals("com.bribera.nadadering.arenaofvalor.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			startLoader(filename);
		}

		// Calls the same path as download() but takes the overwrite flag, autoplay flag and
		// PendingIntent from the intent.
		if (action.equals("com.bribera.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT");

			enqueueDownload(fromUri, overwrite, autoplay, autoPlayIntent);
		}

		// The boolean result of deleteCachedFile is not passed back to the sender.
		if (action.equals("com.bribera.nadadering.arenaofvalor.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Triggers the AudioCacheSaver service to save cacheMap to filename.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Returns true if key has been downloaded.
	 */
	public final boolean isCached(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		return false;
	}

	/**
	 * Returns the cached local path of key, or an empty string if there is no cache.
	 */
	public final String getFilePath(String key) {
		if (cacheMap != null)
			return cacheMap.getPath(key);
		return "";
	}

	/**
	 * Enqueue key into FileDownloader to download it, without overwriting and without autoplay.
	 */
	public final boolean download(String key) {
		return enqueueDownload(key, false, false, null);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING keys. The status change and the counter decrement come
	 * later, from the downloader's CANCELLED broadcast. The current file name is sent so that
	 * broadcast matches isCurrent.
	 */
	public final void cancelDownload(final String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheItemStatus.QUEUED
					|| status == CacheItem.CacheItemStatus.DOWNLOADING) {

				Intent intent = new Intent("com.bribera.nadadering.arenaofvalor.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", key);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(intent);
			}
		}
	}

	/**
	 * Delete file associated with key in cacheMap from disk.
	 */
	public final boolean deleteCachedFile(final String key) {
		// Returns false for a null or empty key, after onDestroy, when ConnectionPolicy reports no
		// connection, or when the key is not cached.
		if (cacheMap != null && key != null && key.length() > 0
				&& ConnectionPolicy.isAvailable()) {
			if (cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				// Held here, as onDestroy drops cacheMap while a deletion may still be running.
				final AudioCacheMap map = cacheMap;
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// Runs asynchronously. On success the key is unpinned, set back to READY
						// and DELETED is broadcast. On failure an ERROR broadcast carries the
						// path.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									map.setPinned(key, false);
									map.setStatus(key, CacheItem.CacheItemStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
						return true;
					}
					// The file is already gone from disk, so the record is reset at once without a
					// DELETED broadcast.
					cacheMap.setPinned(key, false);
					cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() after onDestroy instead of returning null.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String key) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(key);
		}
		return false;
	}

	/**
	 * Loads filename in the background and merges it into the current cache. currentFileName is not modified.
	 */
	public final void preload(String filename) {
		// Skips names flagged by markNotFound and the current file itself. The load runs with
		// MERGE_AND_DELETE, so AudioCacheLoaderReceiver merges the result into the current cache
		// and deletes the file.
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME", filename);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The same name is a no-op. With no current name yet, the requested file is adopted with
	 * fromCache true, so entries gathered earlier carry over. Otherwise the old map is registered
	 * and saved under its own name, and then the switch happens without merging.
	 */
	public final void changeCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				} else {
					if (currentFileName == null || currentFileName.length() <= 0) {
						setCurrentCache(filename, true);
						return;
					}
					// Save the current cache before switching.
					registerCacheMap(currentFileName, cacheMap);
					saveFile(currentFileName);
				}				
			}
			// Also reached when cacheMap is null after onDestroy, which switches files without
			// saving.
			setCurrentCache(filename, false);							
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;    
	}

	/**
	 * On a registry miss, a fresh empty map becomes current and a load starts. When LOADED later
	 * arrives for this name, the receiver calls this again with fromCache true and uses whatever
	 * map the registry then holds.
	 */
	private void setCurrentCache(String filename, boolean fromCache) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusCallback = statusListener;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusCallback = statusListener;
			// Merging is requested only for loads and first adoption. A plain file switch keeps
			// the target map as it is.
			if (fromCache && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFileName = filename;
	}
	
	/**
	 * Both times start at 0, so a fresh service is clean. Example: a change at 200 after a save
	 * started at 100 makes it dirty.
	 */
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Always saves under currentFileName. startSaver ignores an empty name, so nothing happens
	 * before a file is current.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			long timestamp = System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}
	
	// Notifications handling

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so progress updates change the same builder. setOnlyAlertOnce
		// keeps repeated notify calls with the same id from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = 
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	            .setContentTitle(getString(R.string.status_downloading))
	            .setCategory(NotificationCompat.CATEGORY_SERVICE)
	            .setSmallIcon(android.R.drawable.stat_sys_download)
	            .setTicker("")
	            .setOnlyAlertOnce(true)
	            .setOngoing(true)
	            .setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Internals

	/**
	 * Start the AudioCacheSaver service to save the cache file.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		// Only one save per file name runs at a time. A second request for the name being saved is
		// dropped, and its changes stay dirty for a later saveIfChanged. Starting a save for
		// another name overwrites savingFileName, so the earlier save's result broadcast no longer
		// matches and is ignored.
		if (filename != null && filename.length() > 0
			&& cache != null) {
			if (filename.equals(savingFileName)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so it can be found under this file
			// name while the save runs.
			registerCacheMap(filename, cache);
			intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME", filename);
			savingFileName = filename;			
			// Becomes lastSaveTime only when SAVED arrives.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Start the AudioCacheLoader service to load the cache file.
	 */
	final void startLoader(String filename) {
		// A repeat request for the file already loading is dropped. loadingFileName is cleared
		// again by the loader receiver.
		if (filename != null && filename.length() > 0) {
			if (filename.equals(loadingFileName)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			// Clear nextFileName if was set.
			if (filename.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}

	/**
	 * "Queue" download if a connection is available.
	 * Returns true if download enqueued, already pending or already downloaded.
	 * Will broadcast ALREADY_IN_CACHE if already downloaded.
	 */
	public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A key already pending returns true with no change. Only a call that starts a download
		// raises activeDownloads and goes foreground; the calls that return early change neither.
		boolean enqueued = false;
		
		// Checked before key validation. isPending returns false for null, so a null key falls
		// through to the checks below.
		if (isPending(key)) {
			return true;
		}

		// Returns false after onDestroy, or for a null or empty key.
		if (cacheMap != null && key != null && key.length() > 0) {
			
			// Without overwrite, a cached key whose file still exists is reported as
			// ALREADY_IN_CACHE and returns true. If the file has vanished, the key is downloaded
			// again.
			if (!overwrite) {
				// If already downloaded, return path.
				if (cacheMap.isCached(key)) {
					String filePath = cacheMap.getPath(key);
					File file = new File(filePath);
					if (file.exists()) {
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
						// Notify that it's already downloaded.
						Intent downloaded = new Intent();
						downloaded.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.ALREADY_IN_CACHE");
						downloaded.addCategory(Intent.CATEGORY_DEFAULT);
						downloaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", key);
						downloaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", filePath);
						localBroadcastManager.sendBroadcast(downloaded);
						return true;
					}
				}
			}

			// If on air, queue download into FileDownloader.
			if (ConnectionPolicy.isAvailable()) {
				// Set before the downloader starts, so a cancelDownload call made right away
				// already sees QUEUED.
				cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
				
				// Download into cache.
				new File(cacheMap.getDirectory()).mkdirs();
				// The result of mkdirs is ignored. The map builds the target path, stores it, and
				// it is read back as TO_PATH.
				String filePath = cacheMap.buildFilePath(key);
				// Save the full path to local file in cacheMap.
				cacheMap.setPath(key, filePath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", key);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY", autoplay);
				// The receivers compare this name with currentFileName. If the current file
				// changes before the download ends, the result is routed to AudioCacheUpdater
				// instead.
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				intent.putExtra("com.bribera.nadadering.arenaofvalor.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimes = new ArrayList<String>();
				unacceptableMimes.add("text/html");
				intent.putStringArrayListExtra("com.bribera.nadadering.arenaofvalor.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
				// Listen to broadcasts from FileDownloader and forward them.
				startService(intent);
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Raised before startForeground. Each later call reuses the same notification id,
				// so there is one notification however many downloads run.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				// Added after the start so the isPending check at the top returns true for repeat
				// requests from now on.
				addPending(key);
				
				enqueued = true;
			}
		}
		return enqueued;
	}
	
	/**
	 * The set is created lazily and reset to null when emptied, matching the null checks in
	 * isPending and the receivers.
	 */
	private void addPending(String key) {
		if (pendingFiles == null) {
			pendingFiles = new ArraySet<String>();
		}
		pendingFiles.add(key);
	}

	final boolean isPending(String key) {
		return pendingFiles != null && key != null && pendingFiles.contains(key);
	}

	/**
	 * Send broadcast notifying that the cache file was saved.
	 */
	void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(saved);
	}
	
	/**
	 * Send broadcast notifying that the cache file was loaded.
	 */
	final void broadcastLoaded(String filename) {
		Intent loaded = new Intent();
		loaded.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(loaded);
	}
	
	/**
	 * Notify local broadcast listeners that a key is now deleted from the cache.
	 */
	final void broadcastDeleted(String key, String path) {
		Intent deleted = new Intent();
		deleted.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", key);
		deleted.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(deleted);
	}
	
	/**
	 * Sent both for downloads of the current file and after AudioCacheUpdater finishes for another
	 * file, with FROM_URI and TO_PATH in both cases.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", key);
		downloaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloaded);
	}
	
	/**
	 * Only forwards the DOWNLOADING event from FileDownloaderReceiver. The status change has
	 * already been made there.
	 */
	void broadcastDownloading(String key, String path) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.DOWNLOADING");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", key);
		downloaded.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloaded);
	}
	
	/**
	 * Broadcast error for file in cacheMap indexed by key.
	 */
	final void broadcastErrorMessage(String key, String errMsg) {
		Intent error = new Intent();
		error.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE", errMsg);
		error.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILE", key);
		localBroadcastManager.sendBroadcast(error);
	}
	
	/**
	 * Send broadcast notifying about an error loading download or download request.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILE", "");
		localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * Send broadcast notifying that loading or saving the cache file was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.bribera.nadadering.arenaofvalor.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.bribera.nadadering.arenaofvalor.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cancelled);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
