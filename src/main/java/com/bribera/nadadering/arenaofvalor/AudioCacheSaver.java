/*
 * Runs as a foreground service and writes one cache map to its file in the app's files folder. The
 * file name comes in AudioCacheLoader's EXTRA_FILENAME, and the map is looked up in
 * AudioCacheService, so a map must be registered under that name before the save is requested. The
 * reply goes through AudioCacheLoader.reply, which copies the request's extras onto it.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, then answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.bribera.nadadering.arenaofvalor.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    /** Started as a foreground service, it shows the cache's notification while it works. */
    static void showForeground(Service service) {
        // Uses the "audio_cache" channel id. AudioCacheUpdater calls this too, so both services
        // post under NOTIFICATION_ID 2, apart from the player's id 1.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or when the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.reply(this, BROADCAST + result, intent);
    }
}
