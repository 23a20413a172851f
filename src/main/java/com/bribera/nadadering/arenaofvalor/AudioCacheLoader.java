package com.bribera.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with AudioCacheService under the file's name, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.bribera.nadadering.arenaofvalor.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.bribera.nadadering.arenaofvalor.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(this, BROADCAST + result, intent);
    }

    /** Sends a reply that carries the request's extras. */
    static void reply(IntentService service, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }
}
