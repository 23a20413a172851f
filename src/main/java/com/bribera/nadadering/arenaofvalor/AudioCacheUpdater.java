/*
 * Marks one key as downloaded in a named cache file, whether or not that file's map is registered
 * with AudioCacheService. It takes the registered map if there is one, else loads the file, else
 * starts an empty map. It then sets path, pinned and status and writes the whole map back. It
 * shows the same foreground notification as AudioCacheSaver and replies SAVED or ERROR with the
 * request's extras.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED), then
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.bribera.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.bribera.nadadering.arenaofvalor.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file is not an error: the entry starts a new map, and save then
                // creates the file.
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setPinned(key, true);
            // setStatus notifies the map's statusCallback only when the status actually changes,
            // and a map loaded or created here has no callback.
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, BROADCAST + result, intent);
    }
}
