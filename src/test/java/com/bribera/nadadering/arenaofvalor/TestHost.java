package com.bribera.nadadering.arenaofvalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, as Android does it on a device: one process with the bound playback and cache
 * services, and every service the app starts run with the intent it was given.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    AudioCacheService cache;

    TestHost() throws Exception {
        resetBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** A new process has a new LocalBroadcastManager. */
    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs what the app started and what its tasks and broadcasts bring, until all is quiet. */
    void run() throws Exception {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            start(started);
        }
    }

    private void start(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audio.onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class) {
            // Robolectric lists binds among the starts; a bind to the cache carries no action.
            if (intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
        } else {
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
    }
}
